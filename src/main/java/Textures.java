import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The textures list that the ART converter writes (Wad.makeTex_list): a "TEXTURES: <GAME>"
 * line, then "WALL TEXTURES[]" and "FLAT TEXTURES[]" with "NAME tile" lines, and "SPRITE
 * TEXTURES[]" with "type N: tile" lines, each optionally followed by "cstat: C", "z: Z" and
 * "lotag: L". Every name or type that is not listed gets tile 0.
 */
public class Textures {

	/**
	 * The game names in the order of Window's format radios.
	 */
	static final String[] GAMES = {"DOOM", "DOOM2", "PLUTONIA", "TNT", "HERETIC", "HEXEN", "STRIFE"};

	public static int format = 0;

	static String mapName = "";
	static Map<String, Integer> walls = new HashMap<String, Integer>();
	static Map<String, Integer> flats = new HashMap<String, Integer>();
	// tile, cstat, z and lotag of each thing type; -1 where the line gives no cstat or lotag.
	static Map<Integer, int[]> sprites = new HashMap<Integer, int[]>();

	/**
	 * Sets format from the list's game; a list that names no game gives 0.
	 */
	public static void getFormat(String path) {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			format = Math.max(readGame(in), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the association of a new map: until a list is loaded, every tile is 0.
	 */
	public static void setName(String name) {
		mapName = name;
		walls.clear();
		flats.clear();
		sprites.clear();
	}

	/**
	 * Throws when the file is not a textures list, or when its game does not fit the map: an
	 * ExMy map takes a DOOM or HERETIC list, a MAPxx map one of the others.
	 */
	public static void loadTextureAssociation(String path) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			int game = readGame(in);
			boolean episode = game == 0 || game == 4;
			if (game >= 0 && (mapName.matches("E\\dM\\d") && !episode || mapName.startsWith("MAP") && episode))
				throw new IOException("Wrong texture format " + GAMES[game] + " for " + mapName);
			int part = 0;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				if (line.startsWith("WALL TEXTURES")) part = 1;
				else if (line.startsWith("FLAT TEXTURES")) part = 2;
				else if (line.startsWith("SPRITE TEXTURES")) part = 3;
				else {
					String[] f = line.split("\\s+");
					if (part == 1) walls.put(f[0].toUpperCase(), Integer.parseInt(f[1]));
					if (part == 2) flats.put(f[0].toUpperCase(), Integer.parseInt(f[1]));
					if (part == 3) {
						int[] spr = {Integer.parseInt(f[2]), -1, 0, -1};
						for (int i = 3; i + 1 < f.length; i += 2) {
							int key = Arrays.asList("cstat:", "z:", "lotag:").indexOf(f[i]);
							if (key >= 0) spr[key + 1] = Integer.parseInt(f[i + 1]);
						}
						sprites.put(Integer.parseInt(f[1].replace(":", "")), spr);
					}
				}
			}
		}
	}

	/**
	 * Reads up to the "TEXTURES:" line and returns the position of its game in GAMES, -1 for
	 * none.
	 */
	static int readGame(BufferedReader in) throws IOException {
		String line = in.readLine();
		while (line != null && line.trim().isEmpty()) line = in.readLine();
		if (line == null || !line.startsWith("TEXTURES:")) throw new IOException("Not a textures list");
		return Arrays.asList(GAMES).indexOf(line.substring(9).trim().toUpperCase());
	}

	public static int getWalls_tex(String name) {
		Integer tile = walls.get(name.toUpperCase());
		return tile == null ? 0 : tile;
	}

	public static int getFlat_tex(String name) {
		Integer tile = flats.get(name.toUpperCase());
		return tile == null ? 0 : tile;
	}

	/**
	 * A hanging thing's z is its height below its sector's ceiling.
	 */
	public static void getSprite(spritetype spr, int type, sectortype[] sectors) {
		int[] s = sprites.get(type);
		spr.picnum = (short) (s == null ? 0 : s[0]);
		if (s == null) return;
		if (s[1] != -1) spr.cstat = (short) s[1];
		if (s[2] != 0) spr.z = sectors[spr.sectnum].ceilingz + s[2];
		if (s[3] != -1) spr.lotag = (short) s[3];
	}
}
