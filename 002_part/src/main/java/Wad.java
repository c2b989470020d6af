import java.util.ArrayList;
import java.util.List;

public class Wad {

	boolean hexen=false;
	String wad_path;
	String indentif;						// тип файла WAD (IWAD или PWAD)
	int numlumps;							// количество записей в каталоге
	int infotableofs;						// указатель на первую запись каталога
	List <Lump> lumps = new ArrayList <Lump>();
	List <Doommap> maps = new ArrayList <Doommap>();
	List <String> maps_name = new ArrayList <String>();
	/**
	 * Static, so every Wad and every loaded map share this one list; map.textures refers to it
	 * rather than a copy.
	 */
	public static List <Doomtex> textures = new ArrayList <Doomtex>();
	List <String> patches = new ArrayList <String>();
	
	IOStream io;
	
	public Wad(String name, String path){
		wad_path=path;
		io=new IOStream();
		init(path);
	}
	public Wad(){
		io=new IOStream();
	};
	public int init(String name){
		int result=-1;

		int handle = io.open(name);
		
		// The header is 12 bytes: a 4-byte type, the lump count at 4 and the directory offset at
		// 8.
		byte[] header=new byte[12];
		io.read(handle, header, header.length);
		indentif = new String(header,0,4);
		numlumps=io.read_int(header,4);
		infotableofs=io.read_int(header,8);
		
		io.seek(handle,infotableofs);
		// Each directory entry is 16 bytes: data offset at 0, size at 4 and an 8-byte name at 8.
		byte dir[]= new byte[16];
		for (int i=0;i<numlumps;i++){
			io.read(handle,dir, dir.length);
			String lname = new String(dir,8,8);
			int pos=io.read_int(dir,0);  //pointer to data
			int size=io.read_int(dir,4); //size of data
			lumps.add(new Lump(lname,pos,size));
		}
		// initmaps runs after the whole directory is in lumps, because it resolves map parts by
		// directory index.
		initmaps();
		
		result=io.close(handle);
		return result;
	};
	
	/**
	 * Treats the whole file at path as a single TEXTMAP; format 7 marks it as text-based like the
	 * in-WAD case.
	 */
	public Doommap readUdmf (String mapname, String path){
		
		Doommap map = new Doommap(mapname);
		map.textmap=1;
		map.format = 7;
		int handle = io.open(path);
		int size=io.size(handle);
		
		byte[] buf= new byte[size];
		io.read(handle, buf, buf.length);
		loadudmf(map,buf);
		io.close(handle);
		
		return map;
	}
	
	public void loadudmf(Doommap map,byte[] buf){
		List <Linedef> linedefs = new  ArrayList <Linedef>();
		List <Vertex> vertexes = new  ArrayList <Vertex>();
		List <Sidedef> sidedefs = new  ArrayList <Sidedef>();
		List <Sprite> sprites = new  ArrayList <Sprite>();
		List <Sector> sectors = new  ArrayList <Sector>();
		
		final int NEXTLINE=10;
		final int ENDOFLINE=';';
		int offset;
		// current block: 1 linedef, 2 vertex, 3 sidedef, 4 thing, 5 sector
		byte decode = -1;
		int id=0;
		for (int i=0;i<buf.length;i++){
			offset=0;
			// A line ends at a newline or at ';', so "x = 5;" and a line holding only ';' both
			// split cleanly. i+=offset below, plus the loop's i++, then skips the delimiter. The
			// break stops at the end of buf when the last line has no terminator.
			while (buf[i+offset]!=NEXTLINE && buf[i+offset]!=ENDOFLINE){
				offset++;
				if (i+offset>=buf.length) break;
			}
			String line= new String(buf,i,offset);
			if (!line.isEmpty()){
				// A block starts only while decode is -1. Inside a block, property lines such as
				// "sector = 3" or "id = 1" cannot switch to another kind, and only a line with "}"
				// ends it. id is the current list size, so the first property line of each block
				// appends one new element.
				if (line.contains("linedef") && decode==-1) {decode=1;id=linedefs.size();};
				if (line.contains("vertex") && decode==-1)  {decode=2;id=vertexes.size();};
				if (line.contains("sidedef") && decode==-1) {decode=3;id=sidedefs.size();};
				if (line.contains("thing") && decode==-1)   {decode=4;id=sprites.size();};
				if (line.contains("sector")&& decode==-1)   {decode=5;id=sectors.size();};
				if (line.contains("}")){decode=-1;}
				
				if (decode == 5){
					if (sectors.size()==id) sectors.add(new Sector());
					
					Sector st = sectors.get(id);
					if (line.startsWith("texturefloor") && line.contains("="))   {String data=getValue(line); data=Doommap.getTex_name(data); st.floor_tex=data;};
					if (line.startsWith("textureceiling") && line.contains("="))   {String data=getValue(line); data=Doommap.getTex_name(data); st.ceiling_tex=data;};
					// Numbers are parsed as double and narrowed. "64.9" becomes 64, and values
					// past the short range wrap, e.g. 40000 becomes -25536.
					if (line.startsWith("heightfloor")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.floor_height=(short) tmp;};
					if (line.startsWith("heightceiling")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.ceiling_height=(short) tmp;};
					if (line.startsWith("lightlevel")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.light_level=(short) tmp;};
					if (line.startsWith("special")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.type=(short) tmp;};
					if (line.startsWith("id")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.tag=(short) tmp;};
				}
				if (decode == 1){
					
					if (linedefs.size()==id) linedefs.add(new Linedef());
					
					Linedef ln = linedefs.get(id);
					if (line.startsWith("v1")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.start_Vertex=(short) tmp;};
					if (line.startsWith("v2")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.end_Vertex=(short) tmp;};
					if (line.startsWith("sidefront")  && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);ln.right_Sidedef=(short) tmp;};
					if (line.startsWith("sideback")  && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.left_Sidedef=(short) tmp;};
					if (line.startsWith("special")   && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.special_Type=(short) tmp;};
					if (line.startsWith("id")   && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.sector_Tag=(short) tmp;};
					if (line.startsWith("arg0")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.action1=(short) tmp;};
					if (line.startsWith("arg1")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.action2=(short) tmp;};
					if (line.startsWith("arg2")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.action3=(short) tmp;};
					if (line.startsWith("arg3")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.action4=(short) tmp;};
					if (line.startsWith("arg4")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.action5=(short) tmp;};
				}
				
				if (decode == 2){
					
					if (vertexes.size()==id) vertexes.add(new Vertex());
					
					Vertex vr = vertexes.get(id);
					if (line.startsWith("x")&& line.contains("="))   {String data=getValue(line); double x=Double.parseDouble(data);vr.x=(int) x;};
					if (line.startsWith("y")&& line.contains("="))   {String data=getValue(line); double y=Double.parseDouble(data);vr.y=(int) y;};
					
				}
				if (decode == 3){
					
					if (sidedefs.size()==id) sidedefs.add(new Sidedef());
					
					Sidedef sd = sidedefs.get(id);
					if (line.startsWith("sector")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);sd.sector=(short) tmp;};
					if (line.startsWith("offsetx")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);sd.xoffset=(short) tmp;};
					if (line.startsWith("offsety")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);sd.yoffset=(short) tmp;};
					if (line.startsWith("texturetop") && line.contains("="))   {String data=getValue(line);data=Doommap.getTex_name(data);sd.upper_tex=data;};
					if (line.startsWith("texturemiddle") && line.contains("=")){String data=getValue(line);data=Doommap.getTex_name(data);sd.middle_tex=data;};
					if (line.startsWith("texturebottom") && line.contains("=")){String data=getValue(line);data=Doommap.getTex_name(data);sd.lower_tex=data;};
					
				}
				if (decode == 4){
					
					if (sprites.size()==id) sprites.add(new Sprite());
					
					Sprite spr = sprites.get(id);
					if (line.startsWith("x")&& line.contains("="))   {String data=getValue(line); double x=Double.parseDouble(data);spr.x=(int) x;};
					if (line.startsWith("y")&& line.contains("="))   {String data=getValue(line); double y=Double.parseDouble(data);spr.y=(int) y;};
					if (line.startsWith("angle") && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);spr.ang=(int) tmp;};
					if (line.startsWith("type") && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);spr.type=(int) tmp;};
					// Skill and mode keys are turned into spawn bits: skill1→2, skill2→4,
					// skill3→16, single→1<<16, coop and dm both→1. Any value containing "true"
					// counts as set.
					if (line.startsWith("skill1") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=2;};
					if (line.startsWith("skill2") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=4;};
					if (line.startsWith("skill3") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=16;};
					if (line.startsWith("single") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=(1<<16);};
					if (line.startsWith("coop") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=(1);};
					if (line.startsWith("dm") && line.contains("="))   {String data=getValue(line); if (data.contains("true")) spr.spawn|=(1);};
				}
			}
			i+=offset;
		}
		
		map.linedefs=new Linedef[linedefs.size()];
		linedefs.toArray(map.linedefs);
		
		map.vertexes=new Vertex[vertexes.size()];
		vertexes.toArray(map.vertexes);
		
		map.sidedefs=new Sidedef[sidedefs.size()];
		sidedefs.toArray(map.sidedefs);
		
		map.sprites=new Sprite[sprites.size()];
		sprites.toArray(map.sprites);
		
		map.sectors=new Sector[sectors.size()];
		sectors.toArray(map.sectors);
		
		map.textures=textures;
	}
	public Doommap loadmap(String mapname){
		Doommap map=null;
		for (int i=0;i<maps.size();i++){
			if (maps.get(i).name.equals(mapname)) map=maps.get(i);
		}
		if (map!=null){
			System.out.println(map.name);
			Window.log+=map.name+"\n";
			// hexen is only ever set to true here, so once one Hexen map loads, every later binary
			// load on this Wad uses the Hexen record sizes.
			if (map.behaivor!=-1){
				System.out.println("hexen map format detected");
				Window.log+="hexen map format detected\n";
				hexen = true;
				map.format = 5;
			}
			if (map.textmap!=-1){
				System.out.println("zdoom map format detected");
				Window.log+="zdoom map format detected\n";
				map.format = 7;
				
				int handle = io.open(wad_path);
				int size=setLump(handle,map.textmap);
				byte[] buf= new byte[size];
				io.read(handle, buf, buf.length);
				loadudmf(map,buf);
				return map;
			}
		
			int handle = io.open(wad_path);
			int size=setLump(handle,map.things);
			// Record count is lump size / record size, and a partial trailing record is dropped. A
			// 100-byte THINGS lump gives 10 things, or 5 with 20-byte Hexen records.
			int sizeof = 10;
			if (hexen) sizeof = 20;
			map.sprites=new Sprite[size/sizeof];
			for (int i=0;i<map.sprites.length;i++){
				byte[] buf= new byte[sizeof];
				io.read(handle, buf, buf.length);
				int x=0;
				int y=0;
				int z=0;
				int ang=0;
				int type=0;
				int spawn=0;
				if (hexen){
					// Hexen things read x, y, z, angle, type and flags from offsets 2..12. Bytes
					// 0..1 and 14..19 are not read.
					x=io.read_short(buf, 2);
					y=io.read_short(buf, 4);
					z=io.read_short(buf, 6);
					// Masking with 0xFFFF keeps angle, type and flags unsigned, 0..65535.
					ang=io.read_short(buf, 8) & 0xFFFF;
					type=io.read_short(buf, 10) & 0xFFFF;
					spawn=io.read_short(buf, 12) & 0xFFFF;
				} else
				{
					x=io.read_short(buf, 0);
					y=io.read_short(buf, 2);
					ang=io.read_short(buf, 4) & 0xFFFF;
					type=io.read_short(buf, 6) & 0xFFFF;
					spawn=io.read_short(buf, 8) & 0xFFFF;
				}
				Sprite spr= new Sprite(x,y,z,ang,type,spawn);
				map.sprites[i]= spr;
			}
			
			size=setLump(handle,map.vertex);
			map.vertexes=new Vertex[size/4];
			for (int i=0;i<map.vertexes.length;i++){
				byte[] buf= new byte[4];
				io.read(handle, buf, buf.length);
				map.vertexes[i]=new Vertex(io.read_short(buf, 0),io.read_short(buf, 2));
			}
			
			size=setLump(handle,map.sector);
			map.sectors=new Sector[size/26];
			for (int i=0;i<map.sectors.length;i++){
				byte[] buf= new byte[26];
				io.read(handle, buf, buf.length);
				short fh=io.read_short(buf, 0);
				short ch=io.read_short(buf, 2);
				// Flat names are raw 8-byte fields and may keep their padding bytes.
				String fn=new String(buf, 4, 8);
				String cn=new String(buf, 12, 8);
				short llev=io.read_short(buf, 20);
				short type=io.read_short(buf, 22);
				short tag=io.read_short(buf, 24);
				map.sectors[i]=new Sector(fh, ch, fn, cn, llev, type, tag);
			}
			
			size=setLump(handle,map.linedef);
			sizeof = 14;
			if (hexen) sizeof = 16;
			map.linedefs=new Linedef[size/sizeof];
			for (int i=0;i<map.linedefs.length;i++){
				byte[] buf= new byte[sizeof];
				io.read(handle, buf, buf.length);
				if (hexen){
					short start_Vertex	=io.read_short(buf, 0);//short (xxxx)
				    short end_Vertex	=io.read_short(buf, 2);//short (xxxx)
				    short flags			=io.read_short(buf, 4);//short
				    // In Hexen linedefs, the special and the five args are single unsigned bytes,
				    // 0..255.
				    short special_Type	=(short)(buf[6] & 0xFF);//byte
				    int action1			=(buf[7] & 0xFF);//byte
				    int action2			=(buf[8] & 0xFF);//byte
				    int action3			=(buf[9] & 0xFF);//byte
				    int action4			=(buf[10] & 0xFF);//byte
				    int action5			=(buf[11] & 0xFF);//byte
				    short right_Sidedef	=io.read_short(buf, 12);//short (xxxx or -1)
				    short left_Sidedef	=io.read_short(buf, 14);//(xxxx or -1)
				    Linedef ln = new Linedef();
				    ln.start_Vertex			=start_Vertex;
				    ln.end_Vertex			=end_Vertex;
				    ln.flags				=flags;
				    ln.special_Type			=special_Type;
				    ln.right_Sidedef		=right_Sidedef;
				    ln.left_Sidedef			=left_Sidedef;
				    ln.action1				=(short) action1;
				    ln.action2				=(short) action2;
				    ln.action3				=(short) action3;
				    ln.action4				=(short) action4;
				    ln.action5				=(short) action5;
				    
				    map.linedefs[i]=ln;
				}else
				{
					map.linedefs[i]=new Linedef(buf);
				}
				
			}
			
			size=setLump(handle,map.sidedef);
			map.sidedefs=new Sidedef[size/30];
			for (int i=0;i<map.sidedefs.length;i++){
				byte[] buf= new byte[30];
				io.read(handle, buf, buf.length);
				map.sidedefs[i]=new Sidedef(buf);
				
			}
			
			map.textures=textures;
		}else{ 
			System.out.println("map not found");
			Window.log+="map not found\n";
		}
		return map;
	}
	
	/**
	 * Leaves the handle positioned at the lump's data and returns its size in bytes. num is a
	 * directory index, so a lump index of -1 makes lumps.get throw.
	 */
	public int setLump(int handle,int num){
		Lump lump=lumps.get(num);
		io.seek(handle, lump.pos);
		return lump.size;
	}
	public void initmaps(){
		Doommap map=null;
		for (int i=0;i<lumps.size();i++){
			Lump lump=lumps.get(i);
			String lumpname=lump.name;
			if (lumpname.regionMatches(0, "MAP", 0, 3)) {//Doom 2	
				map = new Doommap(lumpname.substring(0, 5));
				map.format=1;
				maps.add(map);
			}
			if (lumpname.regionMatches(0, "E", 0, 1)&&lumpname.regionMatches(2, "M", 0, 1)) {//Doom 1
				// The 8-byte directory name may carry padding bytes, so every character outside
				// [a-zA-Z0-9_] is stripped before the name is used.
				lumpname=lumpname.replaceAll("[^a-zA-Z0-9_]", "");
				map = new Doommap(lumpname);
				map.format=0;
				maps.add(map);
			} 
			// Every lump after a map marker belongs to the most recent marker, until the next one.
			// Lumps before the first marker are ignored. The -1 checks keep only the first lump of
			// each kind per map.
			if (map!=null){
				if (lumpname.regionMatches(0, "TEXTMAP", 0, 6) && map.textmap==-1)   map.textmap=i;
				if (lumpname.regionMatches(0, "THINGS", 0, 6) && map.things==-1)   map.things=i;
				if (lumpname.regionMatches(0, "LINEDEFS", 0, 8)&& map.linedef==-1)  map.linedef=i;
				if (lumpname.regionMatches(0, "SIDEDEFS", 0, 8)&& map.sidedef==-1)  map.sidedef=i;
				if (lumpname.regionMatches(0, "VERTEXES", 0, 8)&& map.vertex==-1)   map.vertex=i;
				if (lumpname.regionMatches(0, "SEGS", 0, 4)&& map.segs==-1)   map.segs=i;
				if (lumpname.regionMatches(0, "SSECTORS", 0, 8)&& map.ssectors==-1)   map.ssectors=i;
				if (lumpname.regionMatches(0, "NODES", 0, 5)&& map.nodes==-1)   map.nodes=i;
				if (lumpname.regionMatches(0, "SECTORS", 0, 7)&& map.sector==-1)   map.sector=i;
				if (lumpname.regionMatches(0, "REJECT", 0, 6)&& map.reject==-1)   map.reject=i;
				if (lumpname.regionMatches(0, "BLOCKMAP", 0, 8)&& map.blockmap==-1)   map.blockmap=i;
				if (lumpname.regionMatches(0, "SCRIPTS", 0, 7)&& map.scripts==-1)   map.scripts=i;
				if (lumpname.regionMatches(0, "BEHAVIOR", 0, 7)&& map.behaivor==-1)   map.behaivor=i;
			}
		}
		// Only maps with a LINEDEFS or TEXTMAP lump are listed in maps_name; the rest stay in maps
		// alone.
		for (Doommap m:maps){
			if(m.linedef!=-1 || m.textmap!=-1) maps_name.add(m.name);
		}
	}
	
	/**
	 * Returns everything after the first '=', including any spaces. Callers check contains("=")
	 * first. Without an '=' the substring start would pass the end and throw.
	 */
	public String getValue (String source){
		String out=null;
		int pos=0;
		while (source.charAt(pos)!='=' ){
			pos++;
			if (pos>=source.length()) break;
		}
		out=source.substring(pos+1,source.length());
		return out;
	}
}
