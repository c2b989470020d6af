/**
 * Holds a sector's floor and ceiling heights, texture names and light level. The full constructor
 * cleans both names through Doommap.getTex_name, while the empty one leaves textures null and
 * light at 255.
 */
class Sector {

	short		floor_height;
	short		ceiling_height;
	String 		floor_tex;
	String 		ceiling_tex;
	short		light_level;
	short		type;			// special sector type (ignored)
	short		tag;			// special sector tag (ignored)
	
	public Sector(short floor_height, short ceiling_height, String floor_tex, String ceiling_tex, short light_level,
			short type, short tag) {
		super();
		this.floor_height = floor_height;
		this.ceiling_height = ceiling_height;
		this.floor_tex = Doommap.getTex_name(floor_tex);
		this.ceiling_tex = Doommap.getTex_name(ceiling_tex);
		this.light_level = light_level;
		this.type = type;
		this.tag = tag;
	}
	
	public Sector() {
		this.light_level=255;
	}	
	
}
