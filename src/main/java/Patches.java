/**
 * One patch placed in a composite wall texture: its offset in the texture, its index in
 * PNAMES, and the stepdir and colormap words of the TEXTURE record.
 */
public class Patches {
	short originx, originy;
	short patch;
	short stepdir, colormap;

	public Patches(short originx, short originy, short patch, short stepdir, short colormap) {
		this.originx = originx;
		this.originy = originy;
		this.patch = patch;
		this.stepdir = stepdir;
		this.colormap = colormap;
	}
}
