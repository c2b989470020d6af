import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes small wads for the tests: the lumps' data in order, then the directory.
 */
class TestWad {
	private final List<String> names = new ArrayList<>();
	private final List<byte[]> data = new ArrayList<>();

	TestWad lump(String name, byte[]... parts) {
		names.add(name);
		data.add(concat(parts));
		return this;
	}

	File write(File file) throws IOException {
		int size = 12;
		for (byte[] d : data) size += d.length;
		ByteBuffer bb = ByteBuffer.allocate(size + 16 * names.size()).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("PWAD".getBytes()).putInt(names.size()).putInt(size);
		for (byte[] d : data) bb.put(d);
		int pos = 12;
		for (int i = 0; i < names.size(); i++) {
			bb.putInt(pos).putInt(data.get(i).length).put(name(names.get(i)));
			pos += data.get(i).length;
		}
		Files.write(file.toPath(), bb.array());
		return file;
	}

	/** Empties the working folder, where the converters write. */
	static void clean() throws IOException {
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(".").toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	/** Little-endian shorts. */
	static byte[] shorts(int... values) {
		ByteBuffer bb = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) bb.putShort((short) v);
		return bb.array();
	}

	static byte[] ints(int... values) {
		ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) bb.putInt(v);
		return bb.array();
	}

	/** An 8-byte name field, padded with zeros. */
	static byte[] name(String name) {
		return Arrays.copyOf(name.getBytes(), 8);
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer bb = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) bb.put(p);
		return bb.array();
	}

	/** A picture in the column format, one post per column; pixel (x, y) is index 4 * (1 + x + 2 * y). */
	static byte[] picture(int width, int height) {
		ByteBuffer bb = ByteBuffer.allocate(8 + width * (4 + height + 5)).order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort((short) width).putShort((short) height).putInt(0);
		for (int x = 0; x < width; x++) bb.putInt(8 + 4 * width + x * (height + 5));
		for (int x = 0; x < width; x++) {
			bb.put((byte) 0).put((byte) height).put((byte) 0);
			for (int y = 0; y < height; y++) bb.put((byte) pixel(x, y));
			bb.put((byte) 0).put((byte) 0xff);
		}
		return bb.array();
	}

	static int pixel(int x, int y) {
		return 4 * (1 + x + 2 * y);
	}

	/** A grey palette: entry i is (i, i, i), so every index has its own colour. */
	static byte[] playpal() {
		byte[] pal = new byte[768];
		for (int i = 0; i < 768; i++) pal[i] = (byte) (i / 3);
		return pal;
	}

	/** A Doom TEXTURE1 entry with one patch. */
	static byte[] texture(String name, int width, int height, int originx, int patch) {
		return concat(name(name), ints(0), shorts(width, height), ints(0), shorts(1, originx, 0, patch, 1, 0));
	}

	/** A TEXTURE1 lump of the given entries. */
	static byte[] texture1(byte[]... textures) {
		int[] head = new int[textures.length + 1];
		head[0] = textures.length;
		int pos = 4 + 4 * textures.length;
		for (int i = 0; i < textures.length; i++) {
			head[i + 1] = pos;
			pos += textures[i].length;
		}
		return concat(ints(head), concat(textures));
	}
}
