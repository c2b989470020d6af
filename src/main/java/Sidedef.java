/*
 * Decodes a 30-byte little-endian sidedef record: x/y offsets, three 8-byte texture names at
 * offsets 4, 12 and 20, each cleaned by Doommap.getTex_name, and the sector index at 28.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Sidedef {

	public short	xoffset;
	public short	yoffset;
	public String	upper_tex;
	public String	lower_tex;
	public String	middle_tex;
	public short	sector;

	public Sidedef(byte[] buf){
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		this.xoffset=bb.getShort(0);
		this.yoffset=bb.getShort(2);
		this.upper_tex=new String(buf,4,8);
		this.upper_tex=Doommap.getTex_name(this.upper_tex);
		this.lower_tex=new String(buf,12,8);
		this.lower_tex=Doommap.getTex_name(this.lower_tex);
		this.middle_tex=new String(buf,20,8);
		this.middle_tex=Doommap.getTex_name(this.middle_tex);
		this.sector=bb.getShort(28);
	}

	/**
	 * Textures start as empty strings, not null.
	 */
	public Sidedef(){
		this.upper_tex="";
		this.lower_tex="";
		this.middle_tex="";	
	}


	
	
}
