/*
 * Checks the texture list that the ART converter writes and the map converter reads. The first
 * test runs Wad over a wad holding a Doom map, then converts that map against the written both.ini
 * and checks which tile numbers the sectors, walls and a sprite get. The second test checks that
 * getFormat reads the list's game header and that loadTextureAssociation rejects a list that does
 * not fit the map name set just before. It also expects setName to drop the loaded names.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The textures list between the two converters, read in Window's order: getFormat when the list
 * is chosen, then setName and loadTextureAssociation for each map.
 */
class TexturesTest {

	@BeforeEach
	void reset() throws IOException {
		// Deletes the working folder's files and resets the static texture table and log, so no
		// test sees another's output.
		TestWad.clean();
		Wad.textures.clear();
		Window.log = "";
	}

	@Test
	void mapTakesTheTilesOfTheListTheArtConverterWrote() throws Exception {
		byte[][] textures = new byte[6][];
		String[] names = {"WALL1", "UPPER1", "LOWER1", "MID1", "BUPPER", "BLOWER"};
		for (int i = 0; i < 6; i++) textures[i] = TestWad.texture(names[i], 8, 8, 0, 0);
		TestWad wad = new TestWad()
			.lump("PLAYPAL", TestWad.playpal())
			.lump("PNAMES", TestWad.ints(1), TestWad.name("PATCH1"))
			.lump("TEXTURE1", TestWad.texture1(textures))
			.lump("PATCH1", TestWad.picture(8, 8))
			.lump("F_START").lump("FLOOR1", new byte[4096]).lump("CEIL1", new byte[4096]).lump("F_END")
			.lump("S_START").lump("SPRTA0", TestWad.picture(4, 6)).lump("S_END");
		File file = MapConvertTest.doomMap(wad, "E1M1", false).write(new File("both.wad"));
		File cfg = new File("things.cfg");
		Files.writeString(cfg.toPath(), "3001\n{\nsprite = \"SPRTA0\";\nblocking = 1;\nhangs = 1;\nheight = 16;\n}\n");

		// Names the converter's outputs, so the list it writes is both.ini.
		Main.filename = "both";
		Wad art = new Wad();
		art.wad_path = file.getAbsolutePath();
		art.save_png = false;
		// With 8 tiles per file from tile 8, the six walls take 8 to 13, the flats start the next
		// file at 16 and 17, and the sprite the one after at 24.
		art.STARTTILE = 8;
		art.NUMTILES = 8;
		art.readThings(cfg.getPath());
		art.start_conv(new JProgressBar());

		File list = new File("both.ini");
		Textures.getFormat(list.getAbsolutePath());
		// A list written with the blank "TEXTURES: " header reads as format 0.
		assertEquals(0, Textures.format);
		MapConvertTest.Map map = MapConvertTest.convert(new Wad("both.wad", file.getAbsolutePath()), "E1M1", list, Textures.format, false);

		assertArrayEquals(new int[] {16, 17}, new int[] {map.sector(1, 24), map.sector(1, 16)});
		assertEquals(8, map.wall(map.wall(0, 0, 0, 128), 16));
		// Room 0 sees room 1's lower ceiling, room 1 sees room 0's higher floor; the back wall
		// takes the left sidedef's tiles.
		int front = map.wall(128, 128, 128, 0), back = map.wall(128, 0, 128, 128);
		// Tiles follow the list's order: UPPER1 is 9, MID1 11 and BLOWER 13.
		assertArrayEquals(new int[] {9, 11, 16}, new int[] {map.wall(front, 16), map.wall(front, 18), map.wall(front, 14) & 16});
		assertArrayEquals(new int[] {13, 0, 0}, new int[] {map.wall(back, 16), map.wall(back, 18), map.wall(back, 14) & 16});
		// The hanging thing hangs 16 units below room 1's ceiling; its lotag holds the skills.
		assertArrayEquals(new int[] {24, 1, (-96 + 16) << 8, 63},
			new int[] {map.sprite(1, 14), map.sprite(1, 12), map.sprite(1, 8), map.sprite(1, 38)});
	}

	@Test
	void listMustBeOneThatFitsTheMap() throws IOException {
		File doom2 = new File("doom2.ini"), none = new File("none.ini"), other = new File("other.ini");
		Files.writeString(doom2.toPath(), "TEXTURES: DOOM2\n\nWALL TEXTURES[]\n\nWALL1 8\n");
		Files.writeString(none.toPath(), "TEXTURES: \n\nWALL TEXTURES[]\n\nWALL1 8\n");
		Files.writeString(other.toPath(), "[textures]\nWALL1=8\n");

		Textures.getFormat(doom2.getAbsolutePath());
		// The DOOM2 header gives format 1, which does not fit E1M1.
		assertEquals(1, Textures.format);
		Textures.setName("E1M1");
		assertThrows(IOException.class, () -> Textures.loadTextureAssociation(doom2.getAbsolutePath()));
		assertThrows(IOException.class, () -> Textures.loadTextureAssociation(other.getAbsolutePath()));
		Textures.setName("MAP01");
		assertDoesNotThrow(() -> Textures.loadTextureAssociation(none.getAbsolutePath()));
		// The lookup ignores case: "wall1" finds WALL1.
		assertEquals(8, Textures.getWalls_tex("wall1"));
		Textures.setName("MAP02");
		assertEquals(0, Textures.getWalls_tex("WALL1"));
	}
}
