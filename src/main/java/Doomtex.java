/**
 * A composite wall texture from TEXTURE1/TEXTURE2, drawn from its patches.
 */
public class Doomtex {
	String name;
	boolean masked;
	short width, height;
	int columndirectory;
	Patches[] patches;

	public Doomtex(String name, boolean masked, short width, short height, int columndirectory, Patches[] patches) {
		this.name = name;
		this.masked = masked;
		this.width = width;
		this.height = height;
		this.columndirectory = columndirectory;
		this.patches = patches;
	}
}
