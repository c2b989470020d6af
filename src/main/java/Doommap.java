import java.util.List;

public class Doommap {

	public Doommap(String name) {
		super();
		this.name = name;
	}
	
	/*
	 * 	Fields
	 */

	public String name;				
	public int format = 0;
	/**
	 * Each of these stays -1 until it is assigned.
	 */
	public int things = -1;
	public int linedef = -1; 
	public int sidedef = -1;
	public int vertex = -1;
	public int segs = -1;
	public int ssectors = -1;
	public int nodes = -1;
	public int sector = -1;
	public int reject = -1; 
	public int blockmap = -1;
	public int scripts = -1;
	public int behaivor = -1;
	public int textmap = -1;
	
	public Sprite[] sprites;
	public Linedef[] linedefs;
	public Sidedef[] sidedefs;
	public Vertex[] vertexes;
	public List<Doomtex> textures;
	public Sector[] sectors;
	
	/**
	 * 	Cuts a texture name at its first null character, strips everything
	 *  except letters, digits and underscores, and upper-cases the result.
	 * */
	
	public static String getTex_name(String data){
		String name=null;
		int pos=0;
		// Scans to the first NUL or the end of the string; an empty string throws at charAt(0)
		// because the loop tests before it checks the length.
		while (data.charAt(pos)!=0) {
			pos++;
			if (pos>=data.length()) break;
		}
		name=data.substring(0, pos);
        name = name.replaceAll("[^a-zA-Z0-9_]", "");
        name=name.toUpperCase();
		return name;
	}
}
