/*
 * Holds one map sector's stored record (wall range, ceiling and floor heights, textures, shading,
 * tags) alongside per-sector working state such as line lists, flags and slope data; copy
 * duplicates the record part plus two working fields.
 */
import java.util.ArrayList;
import java.util.List;

class sectortype {
	/**
	 * Matches the record fields wallptr through extra: two ints (8 bytes), eleven shorts (22) and
	 * ten bytes (10) total 40.
	 */
	public static int sizeof=40;
	public int sectorid = -1;
	short wallptr=-1,wallnum=-1;
	int ceilingz=0,floorz=0;
	short ceilingstat=0,floorstat=0,ceilingpicnum=0,ceilingheinum=0;
	byte ceilingshade=0,ceilingpal=0,ceilingxpanning=0,ceilingypanning=0;
	short floorpicnum=0,floorheinum=0;
	byte floorshade=0,floorpal=0,floorxpanning=0,floorypanning=0;
	byte visibility=0,filler=0;
	short lotag=0,hitag=0,extra=-1;
	//----------
	boolean bad = false;
	boolean unclosed = false;
	List <Integer> lost_verts = new ArrayList <Integer>();
	List <Integer> lineind = new ArrayList <Integer>();//индексы стен линий в сектор 
	List <Integer> inner_lines = new ArrayList <Integer>();
	/**
	 * broken and nextline are fixed at MAXWALLS entries, so indices stored in them must stay below
	 * MAXWALLS.
	 */
	boolean broken[] = new boolean [Dukemap.MAXWALLS];
	
	boolean 	isDoor = false; 
	
	boolean isFloor = false;
	boolean isFloorUp = false;
	int oldz = 0;			// ceiling z for moved floors
	
	int doomsecnum=-1;
	
	int nextline[] = new int [Dukemap.MAXWALLS];
	
	boolean floorslope = false, ceilslope = false;
	short slopeline = -1;
	/**
	 * Returns a new sector with the record fields, lineind and doomsecnum set; sectorid, the
	 * flags, the other lists, broken, nextline and the slope fields keep their initial values.
	 */
	public sectortype copy(){
		sectortype out = new sectortype();
		out.wallptr=wallptr;
		out.wallnum=wallnum;
		out.ceilingz=ceilingz;
		out.floorz=floorz;
		out.ceilingstat=ceilingstat;
		out.floorstat=floorstat;
		out.ceilingpicnum=ceilingpicnum;
		out.ceilingheinum=ceilingheinum;
		out.ceilingshade=ceilingshade;
		out.ceilingpal=ceilingpal;
		out.ceilingxpanning=ceilingxpanning;
		out.ceilingypanning=ceilingypanning;
		out.floorpicnum=floorpicnum;
		out.floorheinum=floorheinum;
		out.floorshade=floorshade;
		out.floorpal=floorpal;
		out.floorxpanning=floorxpanning;
		out.floorypanning=floorypanning;
		out.visibility=visibility;
		out.filler=filler;
		out.lotag=lotag;
		out.hitag=hitag;
		out.extra=extra;
		// Assigns the same list, so line changes made through either sector show in both.
		out.lineind=lineind;
		out.doomsecnum=doomsecnum;
		
		return out;
	};
}
