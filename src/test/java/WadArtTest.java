import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ART converter's Start, as Main drives Wad, on a wad with two wall textures of one patch, a
 * 64x64 flat and a sprite. First tile 4 and 4 tiles per file put the walls in TILES001.ART, the
 * flat in TILES002.ART and the sprite in TILES003.ART.
 */
class WadArtTest {

	@BeforeEach
	void reset() throws IOException {
		TestWad.clean();
		Wad.textures.clear();
		Main.filename = "art";
		Main.log = "";
	}

	static int flat(int x, int y) {
		return 4 * (1 + (x + y) % 60);
	}

	static File artWad() throws IOException {
		byte[] flat = new byte[64 * 64];
		for (int i = 0; i < flat.length; i++) flat[i] = (byte) flat(i % 64, i / 64);
		return new TestWad()
			.lump("PLAYPAL", TestWad.playpal())
			.lump("PNAMES", TestWad.ints(1), TestWad.name("PATCH1"))
			.lump("TEXTURE1", TestWad.texture1(TestWad.texture("TEX1", 8, 8, 0, 0), TestWad.texture("TEX2", 10, 8, 2, 0)))
			.lump("PATCH1", TestWad.picture(8, 8))
			.lump("F_START").lump("FLAT1", flat).lump("F_END")
			.lump("S_START").lump("SPRTA0", TestWad.picture(4, 6)).lump("S_END")
			.write(new File("art.wad"));
	}

	static Wad convert(boolean png, String palette, String cfg) throws IOException {
		return convert(artWad(), png, palette, cfg);
	}

	static Wad convert(File file, boolean png, String palette, String cfg) throws IOException {
		Wad wad = new Wad();
		wad.wad_path = file.getAbsolutePath();
		wad.save_png = png;
		wad.customPalette = palette != null;
		wad.palettePath = palette;
		wad.STARTTILE = 4;
		wad.NUMTILES = 4;
		if (cfg != null) wad.readThings(cfg);
		wad.start_conv(new JProgressBar());
		return wad;
	}

	static ByteBuffer read(String name) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(new File(name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Checks an ART file's header and tile sizes; returns where its pixels start. */
	static int artHeader(ByteBuffer art, int first, int[] widths, int[] heights) {
		assertArrayEquals(new int[] {1, 4, first, first + 3}, new int[] {art.getInt(0), art.getInt(4), art.getInt(8), art.getInt(12)});
		for (int i = 0; i < 4; i++) {
			assertEquals(widths[i], art.getShort(16 + 2 * i));
			assertEquals(heights[i], art.getShort(24 + 2 * i));
		}
		return 48;
	}

	@Test
	void convertsToArtWithPaletteAndTexturesList() throws IOException {
		Wad wad = convert(false, null, null);
		assertEquals(0, wad.io.opened_files.size());

		ByteBuffer walls = read("TILES001.ART");
		int at = artHeader(walls, 4, new int[] {8, 10, 0, 0}, new int[] {8, 8, 0, 0});
		assertEquals(TestWad.pixel(3, 5), walls.get(at + 3 * 8 + 5));
		at += 64;
		// TEX2 puts the patch at x = 2: its first columns stay transparent, index 255.
		assertEquals((byte) 255, walls.get(at + 1 * 8 + 4));
		assertEquals(TestWad.pixel(1, 4), walls.get(at + 3 * 8 + 4));

		ByteBuffer flats = read("TILES002.ART");
		at = artHeader(flats, 8, new int[] {64, 0, 0, 0}, new int[] {64, 0, 0, 0});
		assertEquals((byte) flat(10, 3), flats.get(at + 10 * 64 + 3));

		ByteBuffer sprites = read("TILES003.ART");
		at = artHeader(sprites, 12, new int[] {4, 0, 0, 0}, new int[] {6, 0, 0, 0});
		assertEquals(TestWad.pixel(2, 1), sprites.get(at + 2 * 6 + 1));

		byte[] palette = Files.readAllBytes(new File("art_palette.dat").toPath());
		assertEquals(768, palette.length);
		assertEquals(200 / 4, palette[3 * 200 + 1]);

		List<String> ini = Files.readAllLines(new File("art.ini").toPath());
		assertEquals("TEXTURES: ", ini.get(0));
		assertEquals(List.of("WALL TEXTURES[]", "", "TEX1 4", "TEX2 5"), ini.subList(2, 6));
		assertEquals(List.of("FLAT TEXTURES[]", "", "FLAT1 8"), ini.subList(7, 10));
	}

	@Test
	void configurationGivesTheSpriteList() throws IOException {
		File cfg = new File("things.cfg");
		Files.writeString(cfg.toPath(), "thingtypes\n{\n\tdecoration\n\t{\n\t\tblocking = 1;\n"
			+ "\t\t3001\n\t\t{\n\t\t\ttitle = \"Hanging lamp\";\n\t\t\tsprite = \"SPRTA0\";\n\t\t\thangs = 1;\n\t\t}\n"
			+ "\t\t3002\n\t\t{\n\t\t\tsprite = \"SPRTA0\";\n\t\t\tblocking = 0;\n\t\t}\n\t}\n"
			+ "\tstarts\n\t{\n\t\thangs = 1;\n\t\theight = 56;\n\t\t11\n\t\t{\n\t\t\tsprite = \"SPRTA0\";\n\t\t}\n"
			+ "\t\t12\n\t\t{\n\t\t\tsprite = \"NONE\";\n\t\t}\n\t}\n"
			+ "\tempty\n\t{\n\t}\n"
			+ "\tmonsters\n\t{\n\t\t3004\n\t\t{\n\t\t\tsprite = \"SPRTA0\";\n\t\t}\n\t\tblocking = 1;\n\t}\n"
			+ "\tlamps\n\t{\n\t\thangs = 1;\n\t\theight = 20;\n\t\t3005\n\t\t{\n\t\t\tsprite = \"SPRTA0\";\n"
			+ "\t\t\tlight\n\t\t\t{\n\t\t\t\tcolor\n\t\t\t\t{\n\t\t\t\t\tred = 1;\n\t\t\t\t}\n\t\t\t\theight = 99;\n\t\t\t}\n\t\t}\n\t}\n}\n");
		convert(false, null, cfg.getPath());

		List<String> ini = Files.readAllLines(new File("art.ini").toPath());
		int at = ini.indexOf("SPRITE TEXTURES[]") + 2;
		// A hanging thing without its own height hangs 4 units down; the thing's blocking = 0
		// overrides its block's. A thing first in its block is named alone, an empty block is
		// skipped, and a setting in a block nested in a thing is not the thing's.
		assertEquals(List.of("type 11: 12 z: 14336 lotag: 1", "type 3001: 12 cstat: 1 z: 1024", "type 3002: 12",
			"type 3004: 12 cstat: 1", "type 3005: 12 z: 5120"), ini.subList(at, ini.size()));
	}

	@Test
	void savesPngImagesInstead() throws IOException {
		convert(true, null, null);

		BufferedImage tex = ImageIO.read(new File("art/TEX2.png"));
		assertEquals(10, tex.getWidth());
		assertEquals(0, tex.getRGB(1, 4) >>> 24);
		int grey = TestWad.pixel(1, 4);
		assertEquals(0xff000000 | grey << 16 | grey << 8 | grey, tex.getRGB(3, 4));
		assertEquals(flat(10, 3), ImageIO.read(new File("art/Flats/FLAT1.png")).getRGB(10, 3) & 0xff);
		assertEquals(TestWad.pixel(2, 1), ImageIO.read(new File("art/Sprites/SPRTA0.png")).getRGB(2, 1) & 0xff);
		assertTrue(!new File("TILES001.ART").exists());
	}

	@Test
	void mapsTilesToACustomPalette() throws IOException {
		// Entry k is grey 252 - 4k, so the wad's grey 4m becomes entry 63 - m.
		byte[] dat = new byte[768];
		for (int k = 0; k < 64; k++) dat[3 * k] = dat[3 * k + 1] = dat[3 * k + 2] = (byte) (63 - k);
		File palette = new File("custom.dat");
		Files.write(palette.toPath(), dat);
		convert(false, palette.getAbsolutePath(), null);

		ByteBuffer walls = read("TILES001.ART");
		assertEquals(63 - TestWad.pixel(3, 5) / 4, walls.get(48 + 3 * 8 + 5));
		assertTrue(!new File("art_palette.dat").exists());
	}

	/** A Doom TEXTURE1 entry with two copies of patch 0, side by side. */
	static byte[] twoPatches(String name) {
		return TestWad.concat(TestWad.name(name), TestWad.ints(0), TestWad.shorts(16, 8), TestWad.ints(0),
			TestWad.shorts(2, 0, 0, 0, 1, 0, 8, 0, 0, 1, 0));
	}

	@Test
	void readsTextureLumpsWithoutAOnePatchTexture() throws IOException {
		// TEXTURE1 holds a single texture, and every texture of TEXTURE2 has two patches.
		File wad = new TestWad()
			.lump("PLAYPAL", TestWad.playpal())
			.lump("PNAMES", TestWad.ints(1), TestWad.name("PATCH1"))
			.lump("TEXTURE1", TestWad.texture1(TestWad.texture("TEX1", 8, 8, 0, 0)))
			.lump("TEXTURE2", TestWad.texture1(twoPatches("TEX2"), twoPatches("TEX3")))
			.lump("PATCH1", TestWad.picture(8, 8))
			.write(new File("art.wad"));
		convert(wad, false, null, null);

		ByteBuffer walls = read("TILES001.ART");
		int at = artHeader(walls, 4, new int[] {8, 16, 16, 0}, new int[] {8, 8, 8, 0});
		assertEquals(TestWad.pixel(1, 2), walls.get(at + 64 + 9 * 8 + 2));
		List<String> ini = Files.readAllLines(new File("art.ini").toPath());
		assertEquals(List.of("TEX1 4", "TEX2 5", "TEX3 6"), ini.subList(4, 7));
	}

	@Test
	void partsWithoutTilesTakeNoArtFile() throws IOException {
		File cfg = new File("things.cfg");
		Files.writeString(cfg.toPath(), "decoration\n{\n\tblocking = 1;\n\t3001\n\t{\n\t\tsprite = \"SPRTA0\";\n\t}\n}\n");
		File wad = new TestWad()
			.lump("PLAYPAL", TestWad.playpal())
			.lump("F_START").lump("FLAT1", new byte[64 * 64]).lump("F_END")
			.lump("S_START").lump("SPRTA0", TestWad.picture(4, 6)).lump("S_END")
			.write(new File("art.wad"));
		convert(wad, false, null, cfg.getPath());

		// No wall textures: the flat's tile is the first tile, the sprite's the next file's first.
		artHeader(read("TILES001.ART"), 4, new int[] {64, 0, 0, 0}, new int[] {64, 0, 0, 0});
		artHeader(read("TILES002.ART"), 8, new int[] {4, 0, 0, 0}, new int[] {6, 0, 0, 0});
		assertTrue(!new File("TILES003.ART").exists());
		List<String> ini = Files.readAllLines(new File("art.ini").toPath());
		assertTrue(ini.contains("FLAT1 4"));
		assertEquals("type 3001: 8 cstat: 1", ini.get(ini.size() - 1));
	}
}
