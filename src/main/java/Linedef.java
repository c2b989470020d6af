/*
 * Decodes a 14-byte little-endian linedef record into vertex, flag, special, tag and sidedef
 * fields. It finds the sector on a side by using the stored sidedef index to look up the map's
 * sidedefs array.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Linedef {
	
	public short	start_Vertex;
	public short	end_Vertex;
	public short	flags;
	public short	special_Type;
	public short	sector_Tag;
	public short	right_Sidedef;
	public short	left_Sidedef;
	
	public short	action1;
	public short	action2;
	public short	action3;
	public short	action4;
	public short	action5;
	
	public static final int SIDE_RIGHT=1;
	public static final int SIDE_LEFT=-1;
	 
	
	/**
	 * Reads absolute offsets 0 through 12, so buf needs at least 14 bytes or getShort throws
	 * IndexOutOfBoundsException; the -1 defaults are overwritten by the record.
	 */
	public Linedef(byte[] buf){
		right_Sidedef = -1;
		left_Sidedef = -1;
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		this.start_Vertex=bb.getShort(0);
		this.end_Vertex=bb.getShort(2);
		this.flags=bb.getShort(4);
		this.special_Type=bb.getShort(6);
		this.sector_Tag=bb.getShort(8);
		this.right_Sidedef=bb.getShort(10);
		this.left_Sidedef=bb.getShort(12);
	}	
	
	public Linedef(){
		right_Sidedef = -1;
		left_Sidedef = -1;
	}

	public boolean touchesSector(Doommap map, int sec_num){
		if(this.right_Sidedef >= 0 && map.sidedefs[this.right_Sidedef].sector==sec_num) return true;
		if(this.left_Sidedef >= 0 && map.sidedefs[this.left_Sidedef].sector==sec_num) return true;
		return false;
	}
	
	/**
	 * Returns -1 when the requested side has no sidedef (-1) or when side is neither SIDE_LEFT nor
	 * SIDE_RIGHT.
	 */
	public int whatSector(Doommap map, int side){
		int out = -1;
		switch (side) {
			case SIDE_LEFT:
				if (this.left_Sidedef !=-1)
						out = map.sidedefs[this.left_Sidedef].sector;
			    break;
			case SIDE_RIGHT:
			    if (this.right_Sidedef !=-1)
			    		out = map.sidedefs[this.right_Sidedef].sector;
			    break;
			default:
				System.out.println("bad side "+side);
				out=-1;
		}
		return out;
	}
	
	
}
