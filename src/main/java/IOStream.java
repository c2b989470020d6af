/*
 * Keeps open FileInputStreams in a list and hands out handles for them; every handle-taking method
 * looks up the stream at handle minus 1. A caller opens a file to get a handle, then seeks, reads
 * or sizes it, and closes it at the end. open and close print a failure and return -1, while seek,
 * read, size and readLine wrap an IOException in a RuntimeException. The two decoding helpers use
 * no stream and read little-endian values out of a byte array.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
Raw byte input from files opened by handle (list index + 1), with little-endian helpers
*/
public class IOStream {

    List<FileInputStream> opened_files = new ArrayList<>();

    public int open(String filename) {
        int result = -1;
        try {
            opened_files.add(new FileInputStream(filename));
            // The handle is the list size after adding, so the first file opened gets 1.
            result = opened_files.size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int close(int handle) {
        int result = -1;
        FileInputStream file = opened_files.get(handle-1);
        try {
            if (file != null) {
                file.close();
                opened_files.remove(handle-1);
                result = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int seek(int handle, long offset) {
        int result = -1;
        FileInputStream fis = opened_files.get(handle-1);
        try {
            long curr = fis.getChannel().position();
            long delta = offset - curr;
            // Moves by the gap between target and current position; at position 100 a seek to 160
            // skips 60, and the return value is the position actually reached, cast to int.
            fis.skip(delta);
            result = (int) (fis.getChannel().position());
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load file " + handle);
        }
    }
    
    public int read(int handle, byte[] buf, int len) {
        int result = -1;
        FileInputStream fis = opened_files.get(handle-1);
        try {
            result = fis.read(buf, 0, len);
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load file " + handle);
        }
    }
    
    public int size(int handle) {
        int result = -1;
        FileInputStream fis = opened_files.get(handle-1);
        try {
            // available() gives the bytes left from the current position, so this equals the file
            // length only before any read or seek.
            result = fis.available();
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load file " + handle);
        }
    }
    
    public int readLine(int handle, byte[] buf, int len) {
        int result = -1;
        FileInputStream fis = opened_files.get(handle-1);
        try {
            // Reads up to len bytes like read; there is no check for line breaks.
            result = fis.read(buf, 0, len);
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load file " + handle);
        }
    }
    
    public int read_int(byte[] buf, int start) {
        // copyOfRange pads with zeros when start + 4 runs past the array, so a value cut off at
        // the end reads its missing high bytes as 0.
        byte[] buffer = Arrays.copyOfRange(buf, start, start + 4);
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 01 00 00 00 give 1, because the first byte is the lowest.
        return bb.getInt();
    }
    
    public short read_short(byte[] buf, int start) {
        byte[] buffer = Arrays.copyOfRange(buf, start, start + 2);
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The result is signed: bytes FF FF give -1, not 65535.
        return bb.getShort();
    }
}
