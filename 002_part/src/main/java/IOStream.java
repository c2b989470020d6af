import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IOStream {
	
	List<FileInputStream> opened_files = new ArrayList<FileInputStream>();

	/**
	 * Handles are 1-based: the list size right after the add. Returns -1 if the file cannot be
	 * opened.
	 */
	public int open(String filename){
		int result=-1;
		try {
			opened_files.add(new FileInputStream(filename));
			result=opened_files.size();
		} catch (IOException e) { }
		return result;
	}

	public int close(int handle) {
		int result=-1;
		FileInputStream file = opened_files.get(handle-1);
		try {
			if (file!=null) {
				file.close();
				// Removing the entry shifts every later handle down by one, so handle 3 becomes
				// handle 2.
				opened_files.remove(handle-1);
				result=0;
			}
		} catch (IOException e) { e.printStackTrace(); }
		return result;
	}

	public int seek(int handle, long offset) {
		int result=-1;
		FileInputStream fis = opened_files.get(handle-1);
		try {
			long curr= fis.getChannel().position();
			// Skips forward from the current position, so offsets behind the position depend on
			// FileInputStream.skip.
			long f_s = offset-curr;
			fis.skip(f_s);
			result=(int) fis.getChannel().position();
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load file "+handle);
		}
	}

	public int read(int handle, byte[] buf, int len) {
		int result=-1;
		FileInputStream fis = opened_files.get(handle-1);
		try {
			fis.read(buf, 0, len);
			result=len;
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load file "+handle);
		}
		
	}

	public int size(int handle) {
		int result=-1;
		FileInputStream fis = opened_files.get(handle-1);
		try {
			// available() counts the bytes left from the current position, so this is the whole
			// size only before any read or seek.
			result=fis.available();
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load file "+handle);
		}
	}

	public int readLine(int handle, byte[] buf, int len) {
		int result=-1;
		FileInputStream fis = opened_files.get(handle-1);
		try {
			fis.read(buf, 0, len);
			result=len;
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load file "+handle);
		}
	}

	public int read_int(byte[] buf, int i) {
		// Reads four bytes at i, little-endian: 01 00 00 00 gives 1.
		byte[] buffer = Arrays.copyOfRange(buf, i, i+4);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}

	public short read_short(byte[] buf, int i) {
		// Two bytes at i, little-endian and signed: FF FF gives -1.
		byte[] buffer = Arrays.copyOfRange(buf, i, i+2);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getShort();
	}

}
