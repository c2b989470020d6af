import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

public class Wad {
	String wad_path, indentif, palettePath;
	int numlumps, infotableofs;
	List < Lump> lumps = new ArrayList < Lump > ();
	public static List < Doomtex > textures = new ArrayList < Doomtex > ();
	List < String > patches = new ArrayList < String > ();
	IOStream io;
	List < Doomimg > flats = new ArrayList < Doomimg > ();
	Doomimg[] images;
	Palette Wadpal;
	List < Doomimg > sprites = new ArrayList < Doomimg > ();
	
	String[] things = new String[16384];
	boolean[] blocking = new boolean[16384];
	int[] hangs = new int[16384];
	public int STARTTILE,NUMTILES;
	List < BufferedImage > ARTTextures = new ArrayList < BufferedImage > ();
	List < String > ARTTexNames = new ArrayList < String > ();
	List < BufferedImage > ARTFlats = new ArrayList < BufferedImage > ();
	List < String > ARTFlNames = new ArrayList < String > ();
	List < BufferedImage > ARTSprites = new ArrayList < BufferedImage > ();
	List < String > ARTSprNames = new ArrayList < String > ();
	IndexColorModel paletteModel;
	boolean customPalette = false;
	boolean save_png = true;
	public static int format = -1;
	boolean doom = false;
	boolean doom2 = false;
	boolean hexen = false;
	boolean strife = false;

	public Wad() {
		io = new IOStream();
		
	}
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
			if (size < 0 || (size > 0 && (pos < 0 || (long) pos + size > wadLength))) continue;
			lumps.add(new Lump(lname, pos, size));
		}
		
		//process
		initImages();
		initTextures();
		if (!save_png){
			createTextures();
			createFlats();
			createSprite();
			if (!customPalette){
				DataOutputStream out = null;
				int pos = 0;
				byte[] bout = new byte[768];
				for (int i = 0; i < 256; i++){
					bout[pos] = (byte)(Wadpal.getRed(i)/4);
					bout[pos+1] = (byte)(Wadpal.getGreen(i)/4);
					bout[pos+2] = (byte)(Wadpal.getBlue(i)/4);
					pos+=3;
				}
				try {
					out = new DataOutputStream(new FileOutputStream(Main.filename +"_palette.dat"));
					out.write(bout);
					out.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
				Main.log += "Saved palette from wad file to "+ new File(Main.filename+"_palette.dat").getAbsolutePath()+"\n";
			
			}
			else{
			 loadCustomPalette(palettePath);
			}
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
	
	public void makeTex_list(){
		
		PrintWriter out = null;
		String format = "TEXTURES: ";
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
			int offset = STARTTILE;
			int numfiles = (int)Math.ceil(ARTTextures.size()/(float)NUMTILES);
			offset+=numfiles*NUMTILES;
			for (int i = 0; i < ARTFlNames.size(); i++){
				out.println(ARTFlNames.get(i) + " " + (offset+i));
			}
			out.println();
			out.println("SPRITE TEXTURES[]");
			out.println();
			offset+=(int)Math.ceil(ARTFlats.size()/(float)NUMTILES)*NUMTILES;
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
						if (i == 11) line += " lotag: 1";
						out.println(line);
					}
				}
			}
		} catch (IOException e) {
    
		} finally {
			if (out != null) {
				out.close();
			}
		}     
	}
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
				if (sp.getInt(script, "hangs=")==1 || bhangs){
					bhangs = true;
					height = var_height;
				}
				if (bhangs && (height == 0 || height == -1)){
					height = 4;
				}
				
				if (block > 0) blocking[id] = true;
				if (height > 0) hangs[id] = height*256;
				
			}
		
		}
	}
	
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
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"));
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
				out.write(data); // save data array
				out.close();
			} catch(IOException e) {
			}
			arts.clear();
		}
		
		starttile += numtiles;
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
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"));
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
				out.write(data); // save data array
				out.close();
			} catch(IOException e) {
			}
			arts.clear();
		}
		starttile += numtiles;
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
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new FileOutputStream("TILES" + ARTnum + ".ART"));
				Main.log += "Saved ART file TILES" + ARTnum + ".ART \n";
				out.write(data); // save data array
				out.close();
			} catch(IOException e) {
			}
			arts.clear();
		}
	}

  public String artDigit (int digit){
    return String.format("%03d",digit);
  }
	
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
				if (numpatches < 0 || 8L * numpatches > lump.size - 4){
					numpatches = Math.max(0, (lump.size - 4) / 8);
				}
				for (int n = 0; n < numpatches; n++){
					buf = new byte[8];
					io.read(handle, buf, buf.length);
					String name = new String(buf);
					name = name.replaceAll("[^a-zA-Z0-9_]", "");
					patches.add(name);
				}
			}
			if (lumpname.equals("PLAYPAL")){
				int handle = io.open(wad_path);
				io.seek(handle, lump.pos);
				byte[] buf = new byte[768];
				io.read(handle, buf, buf.length);
				int pos = 0;
				Wadpal = new Palette(256);
				for (int i = 0; i < 256; i++){
					Wadpal.createPalette(i, buf[pos]&0xff, buf[pos+1]&0xff, buf[pos+2]&0xff, 255);
					pos+=3;
				}
				paletteModel = new IndexColorModel(1,256, Wadpal.getReds(), Wadpal.getGreens(),Wadpal.getBlues(), 255);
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
				}
			}
		}
	}
	public Doomimg loadImage(byte[] data ){
		Doomimg img = new Doomimg();
		int off = 8;
		if (data.length < off){
			img.pixeldata = new byte[0];
			return img;
		}
		short width = io.read_short(data, 0);
		short height = io.read_short(data, 2);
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
		for (int i = 0; i < img.pixeldata.length; i++) img.pixeldata[i] = -1;
		int rowstart;
		for (int i = 0; i < width; i++){
			rowstart = 0;
			off = column_array[i];
			if (off < 0) continue;
			while(rowstart != 255 && off < data.length){
				rowstart = data[off]&0xff;
				if (rowstart == 255) break;
				if (off + 3 > data.length) break;
				off+=1;
				int pixel_count = data[off++]&0xff;
				off+=1;
				int array_offset = i*height;
				for (int j = 0; j < pixel_count && off < data.length; j++){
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
				if (numtextures <= 0 || 4L * numtextures > lump.size - 4) continue;
				buf = new byte[4*numtextures];
				io.read(handle, buf,buf.length);
				int size = Integer.MAX_VALUE;
				int[] pos = new int[numtextures];
				pos[0] = io.read_int(buf,0);
				for (int o = 1; o < pos.length; o++){
					pos[o] = io.read_int(buf, o*4);
					int gap = pos[o]-pos[o-1];
					if (size>gap) size = gap;
				}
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
			}
		
		}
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
				flat.width = (short)Math.sqrt(lump.size);
				flat.height = flat.width;
				flat.name = lumpname;
				flat.pixeldata = new byte[lump.size];
				io.read(handle, flat.pixeldata, lump.size);
				flats.add(flat);
			}
		}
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
				Doomimg spr = loadImage(buf);
				spr.name = lumpname;
				sprites.add(spr);
			}
		}
	}	
	
	public void createSprite(){
		for (int i = 0; i < sprites.size(); i++){
			Doomimg tex = sprites.get(i);
			BufferedImage spr = tex.makeImage(Wadpal, false);
			ARTSprites.add(spr);
			ARTSprNames.add(tex.name);
		}
	}
	
	
	public void createFlats(){
		for (int i = 0; i < flats.size(); i++){
			Doomimg tex = flats.get(i);
			BufferedImage flat = tex.makeImage(Wadpal, true);
			ARTFlats.add(flat);
			ARTFlNames.add(tex.name);
		}
	}
	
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
            int row = (int)Math.floor((double)j/(double)height);
            int col = j % height;
    		int[] index = new int[1];
            tile.getRaster().getPixel(row,col,index);
        	buffer.add((byte)index[0]);
        }
	tile.flush();	
	progressBar.setValue(currPercent+((i*totalPercent)/RGB_tex.size()));

    }
    byte[] bytes = new byte[buffer.size()];
    int i = 0;
    for (Byte b : buffer)
        bytes[i++] = b;

    return bytes;
  }

  public byte[] convertLongToByteArray(long l) {
        byte b[] = new byte[4];

        if (ByteOrder.nativeOrder() ==  ByteOrder.LITTLE_ENDIAN)
  {
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (l % 256);
            l /= 256;
        }
  }
  else
  {
        for (int i = b.length-1; i >= 0; i--) {
            b[i] = (byte) (l % 256);
            l /= 256;
        }
  }
        return b;
    }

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
	
	public void log(Object txt){
		System.out.println(txt);
	}

}
