/*
 * Reads a WAD file and turns its contents into Build-engine data: maps into Doommap objects, and
 * wall textures, flats and sprites into PNG files or numbered TILESnnn.ART files. init and
 * start_conv both parse the 12-byte header and 16-byte directory into lumps; init then groups map
 * lumps under their markers so loadmap can read a map from binary lumps or a UDMF TEXTMAP.
 * start_conv runs initImages (game flags, PNAMES, PLAYPAL, patch images) before initTextures
 * (TEXTURE lumps, flats, sprites), because composing textures needs the patch images and Wadpal.
 * In ART mode, saveARTS and makeTex_list number tiles the same way, so the textures list matches
 * the ART files. Each lump read opens the WAD by path, seeks to the lump's pos and closes it
 * again.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

public class Wad {
	/**
	 * wad_path is reopened for every lump read; palettePath is read only when customPalette is
	 * true.
	 */
	String wad_path, indentif, palettePath;
	int numlumps, infotableofs;
	/**
	 * Lumps are kept in directory order, and Doommap stores map parts as indexes into this list.
	 */
	List < Lump> lumps = new ArrayList < Lump > ();
	/**
	 * Static, so every Wad shares it, and nothing in this class clears it; each loaded map
	 * receives this same list as map.textures.
	 */
	public static List < Doomtex > textures = new ArrayList < Doomtex > ();
	/**
	 * A texture's Patches.patch value is a position in this list of PNAMES names.
	 */
	List < String > patches = new ArrayList < String > ();
	List <Doommap> maps = new ArrayList <Doommap>();
	List <String> maps_name = new ArrayList <String>();
	IOStream io;
	List < Doomimg > flats = new ArrayList < Doomimg > ();
	/**
	 * Indexed like patches; an entry stays null when no lump carries that patch name.
	 */
	Doomimg[] images;
	Palette Wadpal;
	List < Doomimg > sprites = new ArrayList < Doomimg > ();
	
	/**
	 * These three arrays are indexed by thing type (0..16383) and filled by readThings; hangs
	 * holds the hang height already multiplied by 256.
	 */
	String[] things = new String[16384];
	boolean[] blocking = new boolean[16384];
	int[] hangs = new int[16384];
	/**
	 * First tile number and tiles per ART file. This class does not assign them, so they must be
	 * set before saveARTS or makeTex_list runs.
	 */
	public int STARTTILE,NUMTILES;
	/**
	 * Parallel lists: the name at index i belongs to the image at index i, and that index decides
	 * the tile number.
	 */
	List < BufferedImage > ARTTextures = new ArrayList < BufferedImage > ();
	List < String > ARTTexNames = new ArrayList < String > ();
	List < BufferedImage > ARTFlats = new ArrayList < BufferedImage > ();
	List < String > ARTFlNames = new ArrayList < String > ();
	List < BufferedImage > ARTSprites = new ArrayList < BufferedImage > ();
	List < String > ARTSprNames = new ArrayList < String > ();
	/**
	 * The indexed color model that savePic uses to turn RGB pixels into palette indexes.
	 */
	IndexColorModel paletteModel;
	boolean customPalette = false;
	boolean save_png = true;
	public static int format = -1;
	/**
	 * Set while lumps are scanned, by initImages, initTextures and loadmap; makeTex_list picks the
	 * game name from them.
	 */
	boolean doom = false;
	boolean doom2 = false;
	boolean hexen = false;
	boolean strife = false;

	public Wad() {
		io = new IOStream();
		
	}
	/**
	 * name is not used; the file at path is parsed right away.
	 */
	public Wad(String name, String path){
		wad_path=path;
		io=new IOStream();
		init(path);
	}
	/**
	 * name is the file path. Unlike start_conv, the header values are used without bounds checks.
	 * Returns 0 when the file closes and -1 otherwise.
	 */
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
		
		// Seeks to the directory's absolute offset, which is computed relative to the 12 bytes
		// already read.
		io.seek(handle,infotableofs);
		// Each directory entry is 16 bytes: data offset at 0, size at 4 and an 8-byte name at 8.
		byte dir[]= new byte[16];
		for (int i=0;i<numlumps;i++){
			io.read(handle,dir, dir.length);
			String lname = new String(dir,8,8);
			int pos=io.read_int(dir,0);  //pointer to data
			int size=io.read_int(dir,4); //size of data
			// Lump names keep all 8 raw bytes, padding included; initmaps strips them where it
			// needs to.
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
		// The handle is fresh, so the bytes available equal the whole file length.
		int size=io.size(handle);
		
		byte[] buf= new byte[size];
		io.read(handle, buf, buf.length);
		loadudmf(map,buf);
		io.close(handle);
		
		return map;
	}
	
	/**
	 * Walks the buffer one line at a time, fills one list per block kind, then copies each list
	 * into the map's arrays. Property keys are matched with startsWith on the untrimmed line, so a
	 * property is read only when its key begins that line.
	 */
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
				// The "}" check runs after the opening checks, so a line that holds both a block
				// word and "}" opens no block.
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
					// In a sector, special sets its type and id sets its tag.
					if (line.startsWith("special")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.type=(short) tmp;};
					if (line.startsWith("id")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); st.tag=(short) tmp;};
				}
				if (decode == 1){
					
					if (linedefs.size()==id) linedefs.add(new Linedef());
					
					Linedef ln = linedefs.get(id);
					// v1 and v2 are vertex indexes, narrowed to short like the other numbers.
					if (line.startsWith("v1")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.start_Vertex=(short) tmp;};
					if (line.startsWith("v2")&& line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.end_Vertex=(short) tmp;};
					if (line.startsWith("sidefront")  && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data);ln.right_Sidedef=(short) tmp;};
					if (line.startsWith("sideback")  && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.left_Sidedef=(short) tmp;};
					if (line.startsWith("special")   && line.contains("="))   {String data=getValue(line); double tmp=Double.parseDouble(data); ln.special_Type=(short) tmp;};
					// A linedef's id goes into sector_Tag.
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
					// The (int) cast truncates toward zero, so "-3.7" gives -3 and "3.7" gives 3.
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
					// angle and type are cast to int without the short wrap used for sectors and
					// linedefs.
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
		
		// The arrays are sized to the element counts, so a map with no things gets an empty array
		// rather than null.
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
	/**
	 * Matches the name exactly; if several maps share it, the last one wins. Returns null when no
	 * map matches.
	 */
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
			// A map with a TEXTMAP is parsed as UDMF only, and its binary lumps are not read.
			if (map.textmap!=-1){
				System.out.println("zdoom map format detected");
				Window.log+="zdoom map format detected\n";
				map.format = 7;
				
				int handle = io.open(wad_path);
				// The TEXTMAP lump is read whole into one buffer sized to the lump.
				int size=setLump(handle,map.textmap);
				byte[] buf= new byte[size];
				io.read(handle, buf, buf.length);
				loadudmf(map,buf);
				io.close(handle);
				return map;
			}
		
			// Every setLump seeks to an absolute offset, so the order the lumps are read in does
			// not affect positions.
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
					// Doom things use 10 bytes: x, y, angle, type and flags. They carry no z, so z
					// stays 0.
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
			// Each vertex uses 4 bytes: signed x and signed y shorts.
			map.vertexes=new Vertex[size/4];
			for (int i=0;i<map.vertexes.length;i++){
				byte[] buf= new byte[4];
				io.read(handle, buf, buf.length);
				map.vertexes[i]=new Vertex(io.read_short(buf, 0),io.read_short(buf, 2));
			}
			
			size=setLump(handle,map.sector);
			// Each sector uses 26 bytes: floor and ceiling heights at 0 and 2, flat names at 4 and
			// 12, then light, type and tag at 20, 22 and 24.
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
			// Doom linedefs use 14 bytes and are parsed by Linedef(buf); Hexen linedefs use 16 and
			// are parsed field by field below.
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
				    // Sidedef indexes are signed, so -1 stays -1.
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
			// Sidedefs use 30 bytes each, and Sidedef(buf) parses them.
			map.sidedefs=new Sidedef[size/30];
			for (int i=0;i<map.sidedefs.length;i++){
				byte[] buf= new byte[30];
				io.read(handle, buf, buf.length);
				map.sidedefs[i]=new Sidedef(buf);
				
			}
			io.close(handle);
			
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
			// Any lump name starting with MAP starts a new map named by its first five characters,
			// e.g. MAP01.
			if (lumpname.regionMatches(0, "MAP", 0, 3)) {//Doom 2	
				map = new Doommap(lumpname.substring(0, 5));
				map.format=1;
				maps.add(map);
			}
			// The name must have 'E' at position 0 and 'M' at position 2, as in E1M1.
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
		// For "x = 5" this returns " 5"; Double.parseDouble accepts that because it ignores
		// surrounding whitespace.
		out=source.substring(pos+1,source.length());
		return out;
	}
	/**
	 * Rebuilds lumps from the directory, checked against the file length, then loads images and
	 * textures and writes either PNGs or ART files with a palette and a textures list. Returns the
	 * close result.
	 */
	public int start_conv(JProgressBar progressBar) {
		//Read lumps	
		int result = -1;
		int handle = io.open(wad_path);
		long wadLength = new File(wad_path).length();
		byte[] header = new byte[12];
		io.read(handle, header, header.length);
		indentif = new String(header, 0, 4);
		numlumps = io.read_int(header, 4);
		infotableofs = io.read_int(header, 8);
		// A directory offset outside the file leaves no lumps. A negative count or a directory
		// that runs past the end keeps only the entries that fit: with a 1000-byte file, offset
		// 900 and count 10, 900+160 > 1000, so (1000-900)/16 = 6 entries.
		if (infotableofs < 0 || infotableofs > wadLength){
			numlumps = 0;
		} else if (numlumps < 0 || infotableofs + 16L * numlumps > wadLength){
			numlumps = (int)((wadLength - infotableofs) / 16);
		}
		io.seek(handle, infotableofs);
		byte[] dir = new byte[16];
		for (int i = 0; i < numlumps; i++){
			io.read(handle, dir, dir.length);
			String lname = new String(dir,8,8);
			int pos = io.read_int(dir, 0);
			int size = io.read_int(dir, 4);
			// An entry is skipped when its size is negative or its data runs past the end of the
			// file. Zero-size markers such as F_START are kept whatever their pos is.
			if (size < 0 || (size > 0 && (pos < 0 || (long) pos + size > wadLength))) continue;
			lumps.add(new Lump(lname, pos, size));
		}
		
		//process
		initImages();
		initTextures();
		if (!save_png){
			// The images are rendered to RGB here with the WAD palette. A custom palette loaded
			// below changes only how savePic maps them back to indexes.
			createTextures();
			createFlats();
			createSprite();
			if (!customPalette){
				// Writes the 256 PLAYPAL colors as 768 bytes with each channel divided by 4, so
				// 255 becomes 63.
				int pos = 0;
				byte[] bout = new byte[768];
				for (int i = 0; i < 256; i++){
					bout[pos] = (byte)(Wadpal.getRed(i)/4);
					bout[pos+1] = (byte)(Wadpal.getGreen(i)/4);
					bout[pos+2] = (byte)(Wadpal.getBlue(i)/4);
					pos+=3;
				}
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Main.filename +"_palette.dat"))) {
					out.write(bout);
					Main.log += "Saved palette from wad file to "+ new File(Main.filename+"_palette.dat").getAbsolutePath()+"\n";
				} catch(IOException e) {
					e.printStackTrace();
				}
			
			}
			else{
			 loadCustomPalette(palettePath);
			}
			// saveARTS needs paletteModel, which comes from PLAYPAL in initImages or from
			// loadCustomPalette just above.
			saveARTS(progressBar);
			makeTex_list();	
		}
		else{
			pngTexture(progressBar);
			pngFlats(progressBar);
			pngSprites(progressBar);
		}
		
		log("Done");	
		MemLog.log("Memory");
		result = io.close(handle);
		return result;
	}
	
	/**
	 * Writes Main.filename + ".ini" in the layout that Textures.loadTextureAssociation reads. Its
	 * tile numbers must follow the same rounding to whole ART files that saveARTS uses.
	 */
	public void makeTex_list(){
		
		PrintWriter out = null;
		String format = "TEXTURES: ";
		// strife is checked before hexen, hexen before doom and doom before doom2. If none is set,
		// the line names no game.
		if (strife){
			format += "STRIFE";
		}else if (hexen){
			format += "HEXEN";
		}else if (doom){
			format += "DOOM";
		}else if (doom2){
			format += "DOOM2";
		}
		try {
			out = new PrintWriter(new FileWriter(Main.filename+".ini"));
			out.println(format);
			out.println();
			out.println("WALL TEXTURES[]");
			out.println();
			for (int i = 0; i < ARTTexNames.size(); i++){
					out.println(ARTTexNames.get(i) + " " + (STARTTILE+i));
			}
			out.println();
			out.println("FLAT TEXTURES[]");
			out.println();
			// Flats start after the wall-texture files rounded up to whole files. With STARTTILE
			// 0, NUMTILES 256 and 300 textures, that is 2 files, so the first flat is tile 512.
			int offset = STARTTILE;
			int numfiles = (int)Math.ceil(ARTTextures.size()/(float)NUMTILES);
			offset+=numfiles*NUMTILES;
			for (int i = 0; i < ARTFlNames.size(); i++){
				out.println(ARTFlNames.get(i) + " " + (offset+i));
			}
			out.println();
			out.println("SPRITE TEXTURES[]");
			out.println();
			// Sprites likewise start after the flat files, rounded up to whole files.
			offset+=(int)Math.ceil(ARTFlats.size()/(float)NUMTILES)*NUMTILES;
			// Types are written in ascending order. Each type gets a line for every sprite whose
			// name equals things[type].
			for (int i = 0; i < things.length; i++){
				String thing = things[i];
				if (thing == null) continue;
				for (int j = 0; j < ARTSprNames.size(); j++){
					String name = ARTSprNames.get(j);
					if (thing.equals(name)){
						boolean block = blocking[i];
						String line = "type " + i + ": " + (offset+j);
						if (block) line += " cstat: 1";
						if (hangs[i] > 0) line += " z: " + hangs[i];
						// Type 11 alone gets lotag 1.
						if (i == 11) line += " lotag: 1";
						out.println(line);
					}
				}
			}
		} catch (IOException e) {
			// A write failure is logged in Main.log and not thrown.
			Main.log += "Couldn't save textures list " + Main.filename + ".ini\n";
		} finally {
			if (out != null) {
				out.close();
			}
		}     
	}
	/**
	 * Each script variable whose name is a number is a thing type: its sprite name goes to things,
	 * and blocking, hangs and height fill the other arrays. Values from the subvar_of parent's
	 * script act as defaults, and the variable's own values override them unless they read -1. The
	 * type must be below 16384, or the array store throws.
	 */
	public void readThings(String path){
		ScriptProcessor sp = new ScriptProcessor(new File(path));
		for (int i = 0; i < sp.variables.size(); i++){
			Variable var = sp.variables.get(i);
			Variable subvar = var.subvar_of;
			String name = var.name;
			if (sp.isNumber(name)){
				int id = Integer.parseInt(name);
				String script = sp.getScript(var);
				String thing = sp.getString(script, "sprite=");
				things[id] = thing;
				int block = 0; int height = 0; boolean bhangs = false;
				if (subvar != null){
					String subscript = sp.getScript(subvar);
					block = sp.getInt(subscript, "blocking=");
					if (sp.getInt(subscript, "hangs=")==1){
						bhangs = true;
						height = sp.getInt(subscript,"height=");
					}
					
				}
				int var_block = sp.getInt(script, "blocking=");
				if (var_block != -1) block = var_block;
				
				int var_height = sp.getInt(script, "height=");
				// The thing hangs if either its own script or its parent's script says hangs=1.
				// Its own height replaces the parent's only when it is not -1.
				if (sp.getInt(script, "hangs=")==1 || bhangs){
					bhangs = true;
					if (var_height != -1) height = var_height;
				}
				// A hanging thing with no height gets 4, which is stored below as 4*256 = 1024.
				if (bhangs && (height == 0 || height == -1)){
					height = 4;
				}
				
				if (block > 0) blocking[id] = true;
				if (height > 0) hangs[id] = height*256;
				
			}
		
		}
	}
	
	/**
	 * Writes three groups in order (wall textures, flats, sprites), each split into files of
	 * numtiles tiles. A file is named by its first tile divided by numtiles: with STARTTILE 0 and
	 * NUMTILES 256, 300 textures give TILES000 and TILES001, and the flats start at TILES002. The
	 * progress bar ends the groups at about 33, 66 and 99.
	 */
	public void saveARTS(JProgressBar progressBar){
		int numtiles = NUMTILES;
		int starttile = STARTTILE;	
		List < BufferedImage> arts = new ArrayList < BufferedImage > ();
		int numfiles = (int)Math.ceil(ARTTextures.size()/(float)numtiles);
		for (int fileIndex = 0 ; fileIndex < numfiles; fileIndex ++)
		{
			int offset = fileIndex * numtiles;
			starttile = STARTTILE + offset;
			String ARTnum = artDigit(starttile/numtiles);
			for (int i = offset; i < (offset+numtiles); i ++)
				{
					if ( i < ARTTextures.size())
						arts.add(ARTTextures.get(i));
				}
			byte[] data = savePic(progressBar, (int) ((fileIndex + 1) / (float) numfiles * 33), starttile, arts,numtiles);	
			// The name is relative, so the file lands in the working directory, and an existing
			// file of that name is overwritten.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"))) {
				out.write(data); // save data array
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
			} catch(IOException e) {
				Main.log += "Couldn't save ART file TILES" + ARTnum + ".ART \n";
			}
			// Clearing arts keeps each file to its own slice of at most numtiles images.
			arts.clear();
		}
		
		// The next group starts after the whole files just written, matching the offsets in
		// makeTex_list.
		starttile = STARTTILE + numfiles * numtiles;
		int STARTOFFSET = starttile;
		numfiles = (int)Math.ceil(ARTFlats.size()/(float)numtiles);
		for (int fileIndex = 0 ; fileIndex < numfiles; fileIndex ++)
		{
			int offset = fileIndex * numtiles;
			starttile = STARTOFFSET + offset;
			String ARTnum = artDigit(starttile/numtiles);
			for (int i = offset; i < (offset+numtiles); i ++)
				{
					if ( i < ARTFlats.size())
					arts.add(ARTFlats.get(i));
				}
			byte[] data = savePic(progressBar, (int)( 33 + ((fileIndex + 1) / (float) numfiles * 33)), starttile, arts,numtiles);	
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"))) {
				out.write(data); // save data array
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
			} catch(IOException e) {
				Main.log += "Couldn't save ART file TILES" + ARTnum + ".ART \n";
			}
			arts.clear();
		}
		starttile = STARTOFFSET + numfiles * numtiles;
		STARTOFFSET = starttile;
		numfiles = (int)Math.ceil(ARTSprites.size()/(float)numtiles);
		for (int fileIndex = 0 ; fileIndex < numfiles; fileIndex ++)
		{
			int offset = fileIndex * numtiles;
			starttile = STARTOFFSET + offset;
			String ARTnum = artDigit(starttile/numtiles);
			for (int i = offset; i < (offset+numtiles); i ++)
				{
					if ( i < ARTSprites.size())
						arts.add(ARTSprites.get(i));
				}
			byte[] data = savePic(progressBar, (int) (66 + ((fileIndex + 1) / (float) numfiles) * 33), starttile, arts,numtiles);	
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"))) {
				out.write(data); // save data array
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
			} catch(IOException e) {
				Main.log += "Couldn't save ART file TILES" + ARTnum + ".ART \n";
			}
			arts.clear();
		}
	}

  /**
   * Zero-pads to three digits, so 7 gives "007".
   */
  public String artDigit (int digit){
    return String.format("%03d",digit);
  }
	
	/**
	 * The first pass sets the game flags and reads PNAMES and PLAYPAL. The second loads each patch
	 * image whose lump name matches a PNAMES entry, ignoring case. If several lumps match one
	 * name, the later lump in the directory replaces the earlier one.
	 */
	public void initImages(){
		for (Lump lump: lumps){
			String lumpname = lump.name;
			if (lumpname.regionMatches(0,"MAP", 0, 3)) doom2 = true;
			if (lumpname.regionMatches(0,"E", 0, 1) && lumpname.regionMatches(2, "M", 0, 1)) doom = true;
			if (lumpname.regionMatches(0, "BEHAVIOR", 0, 7)) hexen = true;
			if (lumpname.equals("PNAMES")){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				byte[] buf = new byte[4];
				io.read(handle, buf, buf.length);
				int numpatches = io.read_int(buf, 0);
				// The count is clamped to the 8-byte names that fit after the 4-byte count: a
				// 100-byte lump claiming 50 names keeps (100-4)/8 = 12.
				if (numpatches < 0 || 8L * numpatches > lump.size - 4){
					numpatches = Math.max(0, (lump.size - 4) / 8);
				}
				for (int n = 0; n < numpatches; n++){
					buf = new byte[8];
					io.read(handle, buf, buf.length);
					String name = new String(buf);
					// Stripping characters outside [a-zA-Z0-9_] removes the padding of the 8-byte
					// name.
					name = name.replaceAll("[^a-zA-Z0-9_]", "");
					patches.add(name);
				}
				io.close(handle);
			}
			if (lumpname.equals("PLAYPAL")){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				byte[] buf = new byte[768];
				io.read(handle, buf, buf.length);
				int pos = 0;
				Wadpal = new Palette(256);
				for (int i = 0; i < 256; i++){
					// The alpha of every color is 255.
					Wadpal.createPalette(i, buf[pos]&0xff, buf[pos+1]&0xff, buf[pos+2]&0xff, 255);
					pos+=3;
				}
				paletteModel = new IndexColorModel(1,256, Wadpal.getReds(), Wadpal.getGreens(),Wadpal.getBlues(), 255);
				io.close(handle);
			}
		}
		images = new Doomimg[patches.size()];
		for (Lump lump: lumps){
			String lumpname = lump.name.toLowerCase();
			for (int i = 0; i < patches.size(); i++){
				String imgname = patches.get(i).toLowerCase();
				if (lumpname.equals(imgname)){
					int handle = io.open(wad_path);
					io.seek(handle,lump.pos);
					byte[] buf = new byte[lump.size];
					io.read(handle, buf,lump.size);
					images[i] = loadImage(buf);
					io.close(handle);
				}
			}
		}
	}
	/**
	 * Decodes a column-based picture: an 8-byte header (width, height, x and y offsets), then one
	 * 4-byte column offset per column, then posts. Each post is a start-row byte, a count byte,
	 * one skipped byte, the pixels and one more skipped byte, and a start-row byte of 255 ends the
	 * column. Pixels are stored column by column, so column i, row r is at i*height + r.
	 */
	public Doomimg loadImage(byte[] data ){
		Doomimg img = new Doomimg();
		int off = 8;
		if (data.length < off){
			img.pixeldata = new byte[0];
			return img;
		}
		short width = io.read_short(data, 0);
		short height = io.read_short(data, 2);
		// A negative size, or a column table that does not fit in the data, gives a 0×0 image
		// instead of reading out of range.
		if (width < 0 || height < 0 || off + 4L * width > data.length){
			width = 0;
			height = 0;
		}
		img.width = width;
		img.height = height;
		img.xoffset = io.read_short(data, 4);
		img.yoffset = io.read_short(data, 6);
		int[] column_array=new int[width];
		for (int i = 0; i < width; i++){
			column_array[i] = io.read_int(data, off);
			off+=4;
		}
		img.pixeldata = new byte[width*height];
		// Every pixel starts as -1 (byte 0xFF); posts overwrite only the rows they cover.
		for (int i = 0; i < img.pixeldata.length; i++) img.pixeldata[i] = -1;
		int rowstart;
		for (int i = 0; i < width; i++){
			rowstart = 0;
			off = column_array[i];
			if (off < 0) continue;
			// The off < data.length test ends a column whose posts run off the end of the data.
			while(rowstart != 255 && off < data.length){
				rowstart = data[off]&0xff;
				if (rowstart == 255) break;
				// A post needs at least its 3 header bytes left in the data.
				if (off + 3 > data.length) break;
				off+=1;
				int pixel_count = data[off++]&0xff;
				off+=1;
				int array_offset = i*height;
				for (int j = 0; j < pixel_count && off < data.length; j++){
					// Rows at or past height are read over but not stored. For example, a post
					// starting at row 62 with 4 pixels in a 64-high image stores rows 62 and 63.
					if (rowstart + j < height){
						img.pixeldata[array_offset + rowstart + j] = data[off];
					}
					off++;
				}
				off += 1;
			}	
		}
		return img;
	}
	/**
	 * Reads every lump whose name contains TEXTURE as a count, a table of offsets and then texture
	 * records. Flats are the lumps between F_START and F_END, and sprites are those between
	 * S_START and S_END.
	 */
	public void initTextures(){
		for (Lump lump: lumps){
			String lumpname = lump.name;
			lumpname = lumpname.replaceAll("[^a-zA-Z0-9_]", "");
			if (lumpname.contains("TEXTURE")){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				byte[] buf = new byte[4];
				io.read(handle, buf, buf.length);
				int numtextures = io.read_int(buf, 0);
				// A lump needs a positive count and a full 4-byte offset table, or it is skipped.
				if (numtextures <= 0 || 4L * numtextures > lump.size - 4){
					io.close(handle);
					continue;
				}
				buf = new byte[4*numtextures];
				io.read(handle, buf,buf.length);
				// The smallest gap between consecutive record offsets tells the layout: a
				// one-patch record is 22+10 = 32 bytes in the Doom layout and 18+6 = 24 in the
				// Strife one. With a single texture, size stays Integer.MAX_VALUE and the fallback
				// below decides.
				int size = Integer.MAX_VALUE;
				int[] pos = new int[numtextures];
				pos[0] = io.read_int(buf,0);
				for (int o = 1; o < pos.length; o++){
					pos[o] = io.read_int(buf, o*4);
					int gap = pos[o]-pos[o-1];
					if (size>gap) size = gap;
				}
				if (size != 32 && size != 24){
					// No one-patch texture to tell the layout by: the first texture takes 18 bytes and 6
					// a patch in the Strife layout, 22 and 10 a patch in the Doom one.
					int first = (numtextures > 1 ? pos[1] : lump.size) - pos[0];
					byte[] head = new byte[22];
					io.read(handle, head, head.length);
					// The probe reads the first record's first 22 bytes, then seeks back to the
					// start of the records. The patch count sits at 16 in the Strife layout and at
					// 20 in the Doom one.
					io.seek(handle, lump.pos + 4 + 4L * numtextures);
					if (first == 18 + 6 * io.read_short(head, 16)) size = 24;
					else if (first == 22 + 10 * io.read_short(head, 20)) size = 32;
				}
				// Records are read one after another from the end of the offset table; the offsets
				// serve only to pick the layout. If size is neither 32 nor 24, the lump's records
				// are not read.
				if (size == 32){
					for (int t = 0; t < numtextures; t++){
						buf = new byte[8];
						io.read(handle, buf, buf.length);
						String name = new String(buf);
						name = name.replaceAll("[^a-zA-Z0-9_]", "");
						buf = new byte[4];
						io.read(handle,buf,buf.length);
						int key = io.read_int(buf,0);
						boolean masked = false;
						// masked is true only when the 4-byte word equals 1.
						if (key == 1) masked = true;
						buf = new byte[2];
						io.read(handle,buf,buf.length);
						short width = io.read_short(buf, 0);
						io.read(handle,buf,buf.length);
						short height = io.read_short(buf, 0);
						buf = new byte[4];
						io.read(handle,buf,buf.length);
						int columndirectory = io.read_int(buf, 0);
						buf = new byte[2];
						io.read(handle,buf,buf.length);
						short patchcount = io.read_short(buf, 0);
						// A negative patch count is read as 0, which gives an empty patch array.
						if (patchcount < 0) patchcount = 0;
						buf = new byte [10*patchcount];
						io.read(handle,buf,buf.length);
						Patches[] patches = new Patches[patchcount];
						for (int p = 0; p < patchcount; p++){
							short originx = io.read_short(buf,0+(10*p));
							short originy = io.read_short(buf, 2+(10*p));
							short patch = io.read_short(buf,4+(10*p));
							short stepdir = io.read_short(buf,6+(10*p));
							short colormap = io.read_short(buf,8+(10*p));
							patches[p] = new Patches(originx,originy,patch,stepdir,colormap);
						}
						textures.add(new Doomtex(name, masked, width, height, columndirectory, patches));
					}
				}
				// The Strife layout has no column-directory word, and its patches carry only
				// origin and patch number, so stepdir and colormap are 0.
				if (size == 24){
				strife = true;
					for (int t = 0; t < numtextures; t++){
						buf = new byte[8];
						io.read(handle, buf, buf.length);
						String name = new String(buf);
						name = name.replaceAll("[^a-zA-Z0-9_]", "");
						buf = new byte[4];
						io.read(handle,buf,buf.length);
						int key = io.read_int(buf,0);
						boolean masked = false;
						if (key == 1) masked = true;
						buf = new byte[2];
						io.read(handle,buf,buf.length);
						short width = io.read_short(buf, 0);
						io.read(handle,buf,buf.length);
						short height = io.read_short(buf, 0);
						buf = new byte[2];
						io.read(handle,buf,buf.length);
						short patchcount = io.read_short(buf, 0);
						if (patchcount < 0) patchcount = 0;
						buf = new byte [6*patchcount];
						io.read(handle,buf,buf.length);
						Patches[] patches = new Patches[patchcount];
						for (int p = 0; p < patchcount; p++){
							short originx = io.read_short(buf,0+(6*p));
							short originy = io.read_short(buf, 2+(6*p));
							short patch = io.read_short(buf,4+(6*p));
							patches[p] = new Patches(originx,originy,patch,(short)0,(short)0);
						}
						textures.add(new Doomtex(name, masked, width, height, 0, patches));
					}
				}
				io.close(handle);
			}
		
		}
		// Only the first F_START..F_END range is read, because the loop breaks at F_END. Inner
		// markers whose names contain _START or _END are skipped.
		boolean foundFlats = false;
		for (Lump lump: lumps){
			String lumpname = lump.name;
			lumpname = lumpname.replaceAll("[^a-zA-Z0-9_]", "");
			if (lumpname.equals("F_START")){
				foundFlats = true;
			}
			if (lumpname.equals("F_END")) break;
			if (!lumpname.contains("_START") && !lumpname.contains("_END") && foundFlats){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				Doomimg flat = new Doomimg();
				// The side is the square root of the size, so 4096 bytes give 64. A non-square
				// size rounds down while all its bytes are kept.
				flat.width = (short)Math.sqrt(lump.size);
				flat.height = flat.width;
				flat.name = lumpname;
				flat.pixeldata = new byte[lump.size];
				io.read(handle, flat.pixeldata, lump.size);
				io.close(handle);
				flats.add(flat);
			}
		}
		// Sprites between S_START and S_END are decoded with loadImage like patches, and each
		// keeps its cleaned lump name.
		boolean foundSprites = false;
		for (Lump lump: lumps){
			String lumpname = lump.name;
			lumpname = lumpname.replaceAll("[^a-zA-Z0-9_]", "");
			if (lumpname.equals("S_START")){
				foundSprites = true;
			}
			if (lumpname.equals("S_END")) break;
			if (!lumpname.contains("_START") && !lumpname.contains("_END") && foundSprites){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				byte[] buf  = new byte[lump.size];
				io.read(handle, buf,lump.size);
				io.close(handle);
				Doomimg spr = loadImage(buf);
				spr.name = lumpname;
				sprites.add(spr);
			}
		}
	}	
	
	/**
	 * Renders each sprite to RGB with Wadpal, keeping its name at the same index for makeTex_list.
	 */
	public void createSprite(){
		for (int i = 0; i < sprites.size(); i++){
			Doomimg tex = sprites.get(i);
			BufferedImage spr = tex.makeImage(Wadpal, false);
			ARTSprites.add(spr);
			ARTSprNames.add(tex.name);
		}
	}
	
	
	/**
	 * Same as createSprite, but for flats, with true as makeImage's second argument.
	 */
	public void createFlats(){
		for (int i = 0; i < flats.size(); i++){
			Doomimg tex = flats.get(i);
			BufferedImage flat = tex.makeImage(Wadpal, true);
			ARTFlats.add(flat);
			ARTFlNames.add(tex.name);
		}
	}
	
	/**
	 * mkdir creates only the last directory, so the Main.filename directory must already exist;
	 * pngTexture creates it and runs first in start_conv. The integer progress goes 66 +
	 * 33*(i+1)/n, e.g. 77, 88 and 99 for three sprites.
	 */
	public void pngSprites(JProgressBar progressBar){
		File directory = new File(Main.filename+"/Sprites/");
		if (!directory.exists()) directory.mkdir();
		for (int i = 0; i < sprites.size(); i++){
			Doomimg tex = sprites.get(i);
			BufferedImage spr = tex.makeImage(Wadpal, false);
			try {
					ImageIO.write(spr, "png", new File(directory.getAbsolutePath()+"/"+tex.name+".png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			int percent = 66 + 33 * (i+1) / sprites.size() ;
			progressBar.setValue(percent);
		}
	}
	

	
	/**
	 * Writes each flat as Flats/<name>.png, with progress moving from 33 to 66.
	 */
	public void pngFlats(JProgressBar progressBar){
		File directory = new File(Main.filename+"/Flats/");
		if (!directory.exists()) directory.mkdir();
		for (int i = 0; i < flats.size(); i++){
			Doomimg tex = flats.get(i);
			BufferedImage flat = tex.makeImage(Wadpal, true);
			try {
					ImageIO.write(flat, "png", new File(directory.getAbsolutePath()+"/"+tex.name+".png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			int percent = 33 + 33 * (i+1) / flats.size() ;
			progressBar.setValue(percent);
		}
	}
	
	/**
	 * Composes each texture by drawing its patches at their origins in array order, so later
	 * patches cover earlier ones. Textures with zero size and patch numbers without a loaded image
	 * are skipped.
	 */
	public void pngTexture(JProgressBar progressBar){
		File directory = new File(Main.filename+"/");
		if (!directory.exists()) directory.mkdir();
		for (int i = 0; i < textures.size(); i++){
			Doomtex tex = textures.get(i);
			if (tex.width <= 0 || tex.height <= 0) continue;
			BufferedImage tex_image = new BufferedImage(tex.width, tex.height, BufferedImage.TYPE_INT_ARGB);
			for (int p = 0; p < tex.patches.length; p++){
				Patches pat = tex.patches[p];
				if (pat.patch < 0 || pat.patch >= images.length || images[pat.patch] == null) continue;
				Graphics2D g2d = (Graphics2D)tex_image.getGraphics();
				BufferedImage patch = images[pat.patch].makeImage(Wadpal,false);
				g2d.drawImage(patch, pat.originx, pat.originy, null);
			}
			try {
					ImageIO.write(tex_image, "png", new File(directory.getAbsolutePath()+"/"+tex.name+".png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			int percent = 33 * (i+1) / textures.size() ;
			progressBar.setValue(percent);
		}
	}
	
	/**
	 * Composes textures as pngTexture does, but keeps the images and names in memory for the ART
	 * files.
	 */
	public void createTextures(){
		for (int i = 0; i < textures.size(); i++){
			Doomtex tex = textures.get(i);
			if (tex.width <= 0 || tex.height <= 0) continue;
			BufferedImage tex_image = new BufferedImage(tex.width, tex.height, BufferedImage.TYPE_INT_ARGB);
			for (int p = 0; p < tex.patches.length; p++){
				Patches pat = tex.patches[p];
				if (pat.patch < 0 || pat.patch >= images.length || images[pat.patch] == null) continue;
				Graphics2D g2d = (Graphics2D)tex_image.getGraphics();
				BufferedImage patch = images[pat.patch].makeImage(Wadpal, false);
				g2d.drawImage(patch, pat.originx, pat.originy, null);
			}
			ARTTextures.add(tex_image);
			ARTTexNames.add(tex.name);
		}
	}

  /**
   * Builds one ART file in memory: four 4-byte little-endian words (version 1, numtiles, first
   * tile, last tile), numtiles 2-byte widths, numtiles 2-byte heights, numtiles zero animation
   * words, then the pixel indexes of each non-empty tile. With localtilestart 512 and numtiles
   * 256, the last tile is 767.
   */
  public byte[] savePic(JProgressBar progressBar, int percent, int localtilestart, List < BufferedImage > RGB_tex, int numtiles) // pic2art
  {
	List<Byte> buffer = new ArrayList<Byte>();
    int artversion;
    artversion = 1;

    for (int i = 0; i < 4; i++) {
        buffer.add(convertLongToByteArray(artversion)[i]);
    }
    for (int i = 0; i < 4; i++) {
        buffer.add(convertLongToByteArray(numtiles)[i]);
    }
    for (int i = 0; i < 4; i++) {
        buffer.add((byte)((localtilestart>>(i*8))&0xFF));
    }
    int localtileend = (localtilestart+(numtiles-1));
    for (int i = 0; i < 4; i++) {
        buffer.add((byte)((localtileend>>(i*8))&0xFF));
    }
   
    // WIDTHS
    for (int i = 0; i < numtiles; i++)
    {
        int width = 0;
				// Slots past the supplied images get width and height 0 and add no pixel bytes.
				if (i < RGB_tex.size())
					width = RGB_tex.get(i).getWidth();
        //is zero for non-existent tiles
        buffer.add((byte)(width%256));
    	buffer.add((byte)(Math.floor(width/256)));
    }
    // HEIGHTS
    for (int i = 0; i < numtiles; i++)
    {
        int height = 0;
				if (i < RGB_tex.size())
					height = RGB_tex.get(i).getHeight();
        //is zero for non-existent tiles
        buffer.add((byte)(height%256));
    	buffer.add((byte)(Math.floor(height/256)));
    }
    // ANIMATION DATA
    for (int i = 0; i < numtiles; i++)
    {
        int AnimData = 0; //I have no idea what this data is, until I do it can stay
        for (int j = 0; j < 4; j++) {
        	buffer.add(convertLongToByteArray(AnimData)[j]);
    	}
    }
    int currPercent = progressBar.getValue();
    int totalPercent = percent - currPercent;
    // IMAGE DATA
    for (int i = 0; i < numtiles; i++)
    {
        int width = 0;
	if (i < RGB_tex.size())
		width = RGB_tex.get(i).getWidth();

        int height = 0;
	if (i < RGB_tex.size())
		height = RGB_tex.get(i).getHeight();
        if ((width==0)||(height==0))
        {
            continue;
        }
	// Copying through setRGB lets paletteModel pick a palette index for each RGB value.
	BufferedImage tile = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED ,paletteModel);	
	for (int x = 0; x < width; x++)
	{
	 for (int y = 0; y < height; y++)
	 {
		int pix = RGB_tex.get(i).getRGB(x,y);
		tile.setRGB(x,y,pix);
	 }
	}

        for (int j = 0; j < (width*height); j++)
        {
            // j/height is the x coordinate and j%height the y, so pixels go out column by column:
            // for width 2 and height 3 the order is (0,0), (0,1), (0,2), (1,0) and so on.
            int row = (int)Math.floor((double)j/(double)height);
            int col = j % height;
    		int[] index = new int[1];
            tile.getRaster().getPixel(row,col,index);
        	buffer.add((byte)index[0]);
        }
	tile.flush();	
	// The bar moves from its value on entry toward the percent target as tiles are written.
	progressBar.setValue(currPercent+((i*totalPercent)/RGB_tex.size()));

    }
    byte[] bytes = new byte[buffer.size()];
    int i = 0;
    for (Byte b : buffer)
        bytes[i++] = b;

    return bytes;
  }

  /**
   * Writes 1 as 01 00 00 00 and 256 as 00 01 00 00.
   */
  public byte[] convertLongToByteArray(long l) {
        byte b[] = new byte[4];

        // ART files are little-endian on every machine.
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (l % 256);
            l /= 256;
        }
        return b;
    }

	/**
	 * Reads a 768-byte palette and multiplies each channel by 4, reversing the divide by 4 used
	 * when the WAD palette is saved, so 63 becomes 252.
	 */
	public void loadCustomPalette(String path){
		int handle = io.open(path);
		byte[] buf = new byte[768];
		io.read(handle, buf, buf.length);
		Wadpal = new Palette(256);
		int pos = 0;
		for (int i = 0; i < 256; i++){
			Wadpal.createPalette(i, (buf[pos]&0xff)*4, (buf[pos+1]&0xff)*4, (buf[pos+2]&0xff)*4, 0);
			pos+=3;
		}
		paletteModel = new IndexColorModel(1,256, Wadpal.getReds(), Wadpal.getGreens(),Wadpal.getBlues(), 255);
		io.close(handle);
	}
	
	/**
	 * Prints to standard output only; it does not add to Main.log or Window.log.
	 */
	public void log(Object txt){
		System.out.println(txt);
	}

}
