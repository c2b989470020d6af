import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Window's Convert on a map of two 128x128 rooms side by side, joined by a two-sided line from
 * (128,128) to (128,0): room 0 (floor 16, ceiling 128) on its right side, room 1 (floor 0,
 * ceiling 96) on its left. A player start stands in room 0, a thing of type 3001 in room 1.
 */
class MapConvertTest {

	static final int[][] VERTEXES = {{0, 0}, {128, 0}, {128, 128}, {0, 128}, {256, 0}, {256, 128}};
	// start, end, right, left sidedef
	static final int[][] LINES = {{0, 3, 0, -1}, {3, 2, 1, -1}, {2, 1, 2, 4}, {1, 0, 3, -1}, {2, 5, 5, -1}, {5, 4, 6, -1}, {4, 1, 7, -1}};
	// upper, lower, middle, sector
	static final String[][] SIDES = {{"-", "-", "WALL1", "0"}, {"-", "-", "WALL1", "0"}, {"UPPER1", "LOWER1", "MID1", "0"},
		{"-", "-", "WALL1", "0"}, {"BUPPER", "BLOWER", "-", "1"}, {"-", "-", "WALL1", "1"}, {"-", "-", "WALL1", "1"}, {"-", "-", "WALL1", "1"}};

	@BeforeEach
	void reset() throws IOException {
		TestWad.clean();
		Wad.textures.clear();
		Window.log = "";
	}

	static TestWad doomMap(TestWad wad, String name, boolean hexen) {
		return doomMap(wad, name, hexen, new int[LINES.length][2], 0, 0);
	}

	/** specials[i] is line i's special and tag in a Doom map; tag0 and tag1 are the rooms' tags. */
	static TestWad doomMap(TestWad wad, String name, boolean hexen, int[][] specials, int tag0, int tag1) {
		byte[] vertexes = new byte[0], lines = new byte[0], sides = new byte[0];
		for (int[] v : VERTEXES) vertexes = TestWad.concat(vertexes, TestWad.shorts(v[0], v[1]));
		for (int i = 0; i < LINES.length; i++) {
			int[] l = LINES[i];
			int flags = l[3] == -1 ? 1 : 4;
			lines = TestWad.concat(lines, hexen ? TestWad.concat(TestWad.shorts(l[0], l[1], flags), new byte[6], TestWad.shorts(l[2], l[3]))
				: TestWad.shorts(l[0], l[1], flags, specials[i][0], specials[i][1], l[2], l[3]));
		}
		for (String[] s : SIDES) {
			sides = TestWad.concat(sides, TestWad.shorts(0, 0), TestWad.name(s[0]), TestWad.name(s[1]), TestWad.name(s[2]), TestWad.shorts(Integer.parseInt(s[3])));
		}
		byte[] sectors = TestWad.concat(TestWad.shorts(16, 128), TestWad.name("FLOOR1"), TestWad.name("CEIL1"), TestWad.shorts(160, 0, tag0),
			TestWad.shorts(0, 96), TestWad.name("FLOOR1"), TestWad.name("CEIL1"), TestWad.shorts(160, 0, tag1));
		byte[] things = hexen ? TestWad.shorts(0, 64, 64, 0, 90, 1, 7, 0, 0, 0, 0, 192, 64, 0, 0, 3001, 7, 0, 0, 0)
			: TestWad.shorts(64, 64, 90, 1, 7, 192, 64, 0, 3001, 7);
		wad.lump(name).lump("THINGS", things).lump("LINEDEFS", lines).lump("SIDEDEFS", sides)
			.lump("VERTEXES", vertexes).lump("SECTORS", sectors);
		return hexen ? wad.lump("BEHAVIOR", new byte[16]) : wad;
	}

	/** Window's Convert for one map: load it, set the textures, convert (for Duke Nukem 3D when duke) and save. */
	static Map convert(Wad wad, String mapname, File list, int format, boolean duke) throws Exception {
		Doommap map = wad.wad_path == null ? wad.readUdmf(mapname, new File("map.txt").getAbsolutePath()) : wad.loadmap(mapname);
		Textures.setName(map.name);
		if (list != null) Textures.loadTextureAssociation(list.getAbsolutePath());
		map.format = format;
		Dukemap build = new Dukemap(7, true, true, true, duke);
		build.convert(map);
		build.save(new File("map_" + mapname.toLowerCase() + ".map").getAbsolutePath(), new JProgressBar(), 1);
		return new Map(new File("map_" + mapname.toLowerCase() + ".map"));
	}

	/** A saved Build map, read back. */
	static class Map {
		final ByteBuffer bb;
		final int sectors = 22, walls, sprites;

		Map(File file) throws IOException {
			bb = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			walls = sectors + 40 * bb.getShort(20) + 2;
			sprites = walls + 32 * bb.getShort(walls - 2) + 2;
		}

		int[] counts() {
			return new int[] {bb.getShort(sectors - 2), bb.getShort(walls - 2), bb.getShort(sprites - 2)};
		}

		short sector(int s, int field) {
			return bb.getShort(sectors + 40 * s + field);
		}

		int wall(int w, int field) {
			return field < 8 ? bb.getInt(walls + 32 * w + field) : field < 20 || field > 25 ? bb.getShort(walls + 32 * w + field) : bb.get(walls + 32 * w + field);
		}

		/** The wall that starts at (x, y) and runs to (x2, y2), in the wad's units. */
		int wall(int x, int y, int x2, int y2) {
			for (int w = 0; w < counts()[1]; w++) {
				int p = wall(w, 8);
				if (wall(w, 0) == x << 4 && wall(w, 4) == -y << 4 && wall(p, 0) == x2 << 4 && wall(p, 4) == -y2 << 4) return w;
			}
			return -1;
		}

		int sprite(int s, int field) {
			return field < 12 ? bb.getInt(sprites + 44 * s + field) : field >= 16 && field < 24 ? bb.get(sprites + 44 * s + field) : bb.getShort(sprites + 44 * s + field);
		}
	}

	/** Sector count, the joined walls' links, and the player start in room 0. */
	static void checkRooms(Map map) {
		assertArrayEquals(new int[] {2, 8, 2}, map.counts());
		int front = map.wall(128, 128, 128, 0), back = map.wall(128, 0, 128, 128);
		assertArrayEquals(new int[] {back, 1, front, 0}, new int[] {map.wall(front, 10), map.wall(front, 12), map.wall(back, 10), map.wall(back, 12)});
		assertEquals(-1, map.wall(map.wall(0, 0, 0, 128), 10));
		assertArrayEquals(new int[] {64 << 4, -64 << 4}, new int[] {map.bb.getInt(4), map.bb.getInt(8)});
		assertEquals(0, map.bb.getShort(18));
		assertEquals(1, map.sprite(1, 24));
	}

	@Test
	void convertsADoomMapWithoutAList() throws Exception {
		Wad wad = new Wad("map.wad", doomMap(new TestWad(), "E1M1", false).write(new File("map.wad")).getAbsolutePath());
		assertEquals(java.util.List.of("E1M1"), wad.maps_name);
		Map map = convert(wad, "E1M1", null, 0, false);

		checkRooms(map);
		assertArrayEquals(new int[] {7, -16 << 8, -128 << 8}, new int[] {map.bb.getInt(0), map.sector(0, 8), map.sector(0, 4)});
		// Skipped list: every tile is 0; a thing's sprite keeps the usual size.
		for (int w = 0; w < 8; w++) assertEquals(0, map.wall(w, 16));
		assertEquals(0, map.sprite(1, 14));
		assertArrayEquals(new int[] {64, 64}, new int[] {map.sprite(1, 20), map.sprite(1, 21)});
		// Walls of 128 units take one 128-texel repeat: xrepeat 16, yrepeat 4.
		int side = map.wall(0, 0, 0, 128);
		assertArrayEquals(new int[] {1, 16, 4}, new int[] {map.wall(side, 14), map.wall(side, 22), map.wall(side, 23)});
	}

	@Test
	void makesDukeExitsAndMovers() throws Exception {
		int[][] specials = new int[LINES.length][2];
		specials[0] = new int[] {51, 0};
		specials[1] = new int[] {11, 0};
		// Raises room 0's ceiling, though room 1's is the lower.
		specials[3] = new int[] {40, 1};
		// A donut: room 1 the pillar, room 0 the ring around it.
		specials[5] = new int[] {9, 2};
		Wad wad = new Wad("duke.wad", doomMap(new TestWad(), "E1M1", false, specials, 1, 2).write(new File("duke.wad")).getAbsolutePath());
		Map map = convert(wad, "E1M1", null, 0, true);

		assertEquals(-128 << 8, map.sector(0, 4));
		int exit = -1, secret = -1, ring = -1, pillar = -1;
		for (int s = 0; s < map.counts()[2]; s++) {
			if (map.sprite(s, 14) == 142 && map.sprite(s, 17) == 15) secret = s;
			else if (map.sprite(s, 14) == 142) exit = s;
			if (map.sprite(s, 14) == 1 && map.sprite(s, 38) == 31 && map.sprite(s, 24) == 0) ring = s;
			if (map.sprite(s, 14) == 1 && map.sprite(s, 38) == 31 && map.sprite(s, 24) == 1) pillar = s;
		}
		assertArrayEquals(new int[] {31, -1}, new int[] {map.sprite(secret, 38), map.sprite(exit, 38)});
		// The ring's effector takes pal 30, and the pillar moves to the ring's height.
		assertArrayEquals(new int[] {30, map.sprite(ring, 8)}, new int[] {map.sprite(ring, 17), map.sprite(pillar, 8)});
	}

	@Test
	void readsHexenThingsAndLines() throws Exception {
		Wad wad = new Wad("hexen.wad", doomMap(new TestWad(), "MAP01", true).write(new File("hexen.wad")).getAbsolutePath());
		checkRooms(convert(wad, "MAP01", null, 5, false));
	}

	@Test
	void readsAUdmfTextFileAsTxt01() throws Exception {
		StringBuilder udmf = new StringBuilder("namespace = \"zdoom\";\n");
		for (int[] v : VERTEXES) udmf.append("vertex\n{\nx = " + v[0] + ".0;\ny = " + v[1] + ".0;\n}\n");
		for (int[] l : LINES) {
			udmf.append("linedef\n{\nv1 = " + l[0] + ";\nv2 = " + l[1] + ";\nsidefront = " + l[2] + ";\n" + (l[3] == -1 ? "blocking = true;\n" : "sideback = " + l[3] + ";\ntwosided = true;\n") + "}\n");
		}
		for (String[] s : SIDES) {
			udmf.append("sidedef\n{\nsector = " + s[3] + ";\ntexturetop = \"" + s[0] + "\";\ntexturebottom = \"" + s[1] + "\";\ntexturemiddle = \"" + s[2] + "\";\n}\n");
		}
		udmf.append("sector\n{\nheightfloor = 16;\nheightceiling = 128;\ntexturefloor = \"FLOOR1\";\ntextureceiling = \"CEIL1\";\nlightlevel = 160;\n}\n");
		udmf.append("sector\n{\nheightfloor = 0;\nheightceiling = 96;\ntexturefloor = \"FLOOR1\";\ntextureceiling = \"CEIL1\";\nlightlevel = 160;\n}\n");
		udmf.append("thing\n{\nx = 64.0;\ny = 64.0;\nangle = 90;\ntype = 1;\nskill1 = true;\n}\n");
		udmf.append("thing\n{\nx = 192.0;\ny = 64.0;\ntype = 3001;\n}\n");
		Files.writeString(new File("map.txt").toPath(), udmf);

		Map map = convert(new Wad(), "TXT01", null, 1, false);
		checkRooms(map);
		assertEquals(-16 << 8, map.sector(0, 8));
	}
}
