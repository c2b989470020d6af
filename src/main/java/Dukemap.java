/*
 * Converts a Doommap (the source map) into an output map of sectors, walls and sprites, and writes
 * that map as little-endian binary. save writes what convert built, so convert runs first. convert
 * creates one sectortype per source sector and gathers each sector's linedefs. It then walks those
 * lines into closed loops (check_inner, check_bad, optionally fix_bad) and lays the loops out as
 * consecutive walls through build_sector and splitsector. After that it links walls to their
 * neighbours and turns source things and, if enabled, line and sector specials into sprites. All
 * steps share the walls pool, sectors_list, sprites_list and tagcount, and several of them change
 * the Doommap itself (sidedef sectors, linedef vertices, sector tags). Coordinates are rescaled on
 * the way: x and y by 16 with y negated, heights by 256 and negated, so a smaller z is higher.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Instances are single-use: convert appends to sectors_list and sprites_list, which nothing
 * clears, so a second convert on the same object would add to the lists of the first run.
 */
public class Dukemap {
	
	/**
	 * Enables linedef_types and the sector-type codes in build_sector and convert; both of those
	 * places also require map.format below 4.
	 */
	boolean mechanics_handler = false;
	/**
	 * When true, convert calls fix_bad to repair sectors that check_bad marked bad; otherwise bad
	 * sectors are simply skipped when walls are built.
	 */
	boolean error_fix = false;
	/**
	 * Selects the sprite scheme. When true, the mechanics emit effector, activator, speed and
	 * sound sprites plus buttons, and some source thing types get replacement picnums. When false,
	 * a single sprite from insertDoorMover (picnum 20) carries each mechanism.
	 */
	boolean dukeres = false;
	/**
	 * When true, build_sector passes a sector's inner lines to splitsector; when false those lines
	 * are dropped and the sector keeps only its boundary loops.
	 */
	boolean inner_handler = false;
	/**
	 * Passed to the two-argument log so detailed tracing prints only when set.
	 */
	boolean debug = false;
	/**
	 * Lets the mover helpers add wall button sprites; the constructor turns it on whenever dukeres
	 * is on.
	 */
	boolean insertButtons = false;
	
	/**
	 * Capacity of the walls pool and size of the scratch arrays indexed by linedef or vertex
	 * number (handled, points, nextline in build_sector, indexCount's counter). Linedef and vertex
	 * numbers, and the total wall count including split pieces and setfirstwall's scratch slots,
	 * must all stay below 8192.
	 */
	static final int MAXWALLS = 8192;	
	/**
	 * Written verbatim as the first header field by save.
	 */
	int mapversion;
	/**
	 * Start position and angle for the header; convert copies them from a source thing of type 1,
	 * and they stay 0 if there is none.
	 */
	int posx;
	int posy;
	int posz;
	int ang;
	/**
	 * Start sector for the header. Many methods declare a parameter or local also named sectnum
	 * (often a sectortype), which hides this field inside them.
	 */
	int sectnum;
	/**
	 * Counts written before each block by save; they must equal the filled lengths of sectors,
	 * walls and sprites, which convert takes from sectors_list, the final wallcount and
	 * sprites_list.
	 */
	int numsectors;
	int numwalls;
	int numsprites;
	/**
	 * Indexed by source sector number while loops are checked and walls are built. convert then
	 * replaces it with the output sectors from sectors_list, so any index used afterwards is an
	 * output number, and doomsecnum leads back to the source sector.
	 */
	sectortype[] sectors;
	/**
	 * Wall pool of MAXWALLS slots. Each output sector owns the range wallptr to wallptr + wallnum
	 * - 1, and point2 links each wall to the next corner of its loop.
	 */
	walltype[] walls;
	spritetype[] sprites;
	/**
	 * After convert's first pass this is the highest source sector_Tag plus one; the mechanics
	 * hand out fresh tags from here and increment it.
	 */
	int tagcount = 0;
	/**
	 * Output sectors in the order they are accepted; a sector's position in this list becomes its
	 * final number.
	 */
	List<sectortype> sectors_list = new ArrayList<sectortype>();
	/**
	 * Every sprite for the output: converted things first, then those the mechanics helpers add.
	 */
	List<spritetype> sprites_list = new ArrayList<spritetype>();
	/**
	 * Set by save and used by write_short, write_int and write; while it is still null those
	 * helpers throw NullPointerException.
	 */
	DataOutputStream out = null;
	
	
	/**
	 * Only stores options; insertButtons is derived from duke, so button sprites come with the
	 * dukeres scheme.
	 */
	public Dukemap(int mapversion, boolean mech, boolean inner_handler, boolean fix, boolean duke) {
		this.mapversion = mapversion;
		mechanics_handler = mech;
		error_fix = fix;
		dukeres = duke;
		this.inner_handler = inner_handler;
		if(dukeres) insertButtons = true;
	}
	
	/**
	 * Writes the header, then the sector, wall and sprite blocks, each preceded by its count as 16
	 * bits, with every field in the fixed order and width below. The file layout is exactly this
	 * sequence, so reordering or resizing a field changes the format. An IOException is printed,
	 * and the method returns without logging success.
	 */
	public void save(String name, JProgressBar progressBar, int size) {
		
		try {
			out = new DataOutputStream(new FileOutputStream(name));
			
			int currProcess = progressBar.getValue();
			// Share of the bar for this map; size must not be 0, since it is a divisor. With size
			// 3 the share is 33, and the four steps add 8, 16, 24 and 33 (k * 33 / 4 with integer
			// division).
			int mapnum = 100/size;
			// Four progress steps: one after the header and one after each block.
			int mapsize = 4;
			
			
			int i;
			// Header: version and x, y, z as 32-bit values, then angle and start sector as 16-bit
			// values.
			write_int(mapversion);
			write_int(posx);
			write_int(posy);
			write_int(posz);
			write_short(ang);
			write_short(sectnum);
			
			progressBar.setValue(currProcess + 1*mapnum/mapsize);
			
			write_short(numsectors);
			for (i = 0; i < numsectors; i++) {
				write_short(sectors[i].wallptr);
				write_short(sectors[i].wallnum);
				
				write_int(sectors[i].ceilingz);
				write_int(sectors[i].floorz);
				
				write_short(sectors[i].ceilingstat);
				write_short(sectors[i].floorstat);				
				
				write_short(sectors[i].ceilingpicnum);
				write_short(sectors[i].ceilingheinum);
				// Shade, pal, panning and the other one-byte fields go through write, which keeps
				// only the low 8 bits.
				write(sectors[i].ceilingshade);
				write(sectors[i].ceilingpal);
				write(sectors[i].ceilingxpanning);
				write(sectors[i].ceilingypanning);
				
				write_short(sectors[i].floorpicnum);
				write_short(sectors[i].floorheinum);
				write(sectors[i].floorshade);
				write(sectors[i].floorpal);
				write(sectors[i].floorxpanning);
				write(sectors[i].floorypanning);
				
				write(sectors[i].visibility);
				write(sectors[i].filler);
				
				write_short(sectors[i].lotag);
				write_short(sectors[i].hitag);
				write_short(sectors[i].extra);
			}
			
			progressBar.setValue(currProcess + 2*mapnum/mapsize);
			
			write_short(numwalls);
			// point2, nextwall and nextsector are absolute indices into the wall and sector
			// blocks, so the order that convert built is also the order in the file.
			for (i = 0; i < numwalls; i++) {
				write_int(walls[i].x);
				write_int(walls[i].y);
				
				write_short(walls[i].point2);
				write_short(walls[i].nextwall);
				write_short(walls[i].nextsector);
				
				write_short(walls[i].cstat);
				
				write_short(walls[i].picnum);
				write_short(walls[i].overpicnum);
				
				write(walls[i].shade);
				write(walls[i].pal);
				write(walls[i].xrepeat);
				write(walls[i].yrepeat);
				write(walls[i].xpanning);
				write(walls[i].ypanning);
				
				write_short(walls[i].lotag);
				write_short(walls[i].hitag);
				write_short(walls[i].extra);
			}
			
			progressBar.setValue(currProcess + 3*mapnum/mapsize);
			
			write_short(numsprites);
			// Each sprite's sectnum indexes the sector block written above, using the numbering
			// from sectors_list.
			for (i = 0; i < numsprites; i++) {
				write_int(sprites[i].x);
				write_int(sprites[i].y);
				write_int(sprites[i].z);
				
				write_short(sprites[i].cstat);
				
				write_short(sprites[i].picnum);
				
				write(sprites[i].shade);
				write(sprites[i].pal);
				write(sprites[i].clipdist);
				write(sprites[i].filler);
				
				write(sprites[i].xrepeat);
				write(sprites[i].yrepeat);
				write(sprites[i].xoffset);
				write(sprites[i].yoffset);
				
				write_short(sprites[i].sectnum);
				write_short(sprites[i].statnum);
				
				write_short(sprites[i].ang);
				write_short(sprites[i].owner);
				write_short(sprites[i].xvel);
				write_short(sprites[i].yvel);
				write_short(sprites[i].zvel);
				
				write_short(sprites[i].lotag);
				write_short(sprites[i].hitag);
				write_short(sprites[i].extra);			
			}
			
			progressBar.setValue(currProcess + 4*mapnum/mapsize);
			// Reached only when every write succeeded; it releases the file.
			out.close();
			
			log("saved to " + name);	
		} catch (IOException e) {
				e.printStackTrace();
			}
		return;
	}
	
	/**
	 * Writes the low 16 bits, low byte first: 0x1234 becomes 0x34 then 0x12, and -1 becomes 0xFF
	 * 0xFF. Higher bits are discarded, so values outside 16 bits wrap.
	 */
	public void write_short(int value) throws IOException {
		out.writeByte(value & 0xff);
		out.writeByte((value >> 8) & 0xff);
	}
		
	/**
	 * Lowest byte first, so 0x01020304 is written as 04 03 02 01. DataOutputStream.writeInt uses
	 * the opposite order, which is why the bytes are written one at a time.
	 */
	public void write_int(int value) throws IOException {
		out.writeByte(value & 0xff);
		out.writeByte((value >> 8) & 0xff);
		out.writeByte((value >> 16) & 0xff);
		out.writeByte((value >> 24) & 0xff);
		
	}	
	
	/**
	 * One byte holding the low 8 bits of value, so a byte field of -3 is written as 0xFD.
	 */
	public void write(int value) throws IOException {
		out.write(value & 0xff);
	}
	
	/**
	 * Tries to repair every source sector that check_bad marked bad, in two passes over the
	 * source-indexed sectors. The first pass handles closed sectors: lines that
	 * sectors_FindMismatches flags are removed and the wall walk is retried with checkFixed. The
	 * second pass handles unclosed sectors with more than two walls, trying findLost_atbad,
	 * findLoops_atbad and closing_unclosed in turn and stopping at the first after which
	 * checkFixed succeeds. Sectors that stay bad are reported through Errlog and get no walls
	 * later.
	 */
	public void fix_bad(Doommap map) {
		
		for (int l = 0; l < map.sectors.length; l++) {
			sectortype sectnum = sectors[l];
			if(sectnum.bad) {
				// Also fills the sector's lost_verts, which findLost_atbad and closing_unclosed
				// use in the second pass.
				sectnum.unclosed = sectors_FindUnclosed(map, l);
				if(!sectnum.unclosed) {
				// Mismatches are collected first and removed afterwards, so lineind is not changed
				// while it is being scanned.
				List<Integer> mismatched = new ArrayList<Integer>();
					for (int p = 0; p < sectnum.lineind.size(); p++) {
						int line = sectnum.lineind.get(p);
						boolean mismatch = sectors_FindMismatches(map, line);
						if (mismatch) {
							log("Mismatched line " +line + " " +l, debug);
							mismatched.add(line);
						}
					}
					for (int j = 0; j < mismatched.size(); j++) {
						int mismatch = mismatched.get(j);
						// Removing at i shifts the later entries left, so j is set to -1 to
						// restart from the first mismatched line. The scan ends only when no
						// mismatched line is left in lineind, which also removes duplicate copies
						// of a line.
						for (int i = 0; i < sectnum.lineind.size(); i++) {
							int index = sectnum.lineind.get(i);
							if (index == mismatch) {
								// A side in a bad sector is detached by setting its sector to -1;
								// findLost_atbad may later hand such an unowned side to a sector.
								// Sides that belong to good sectors are kept.
								if(map.linedefs[index].right_Sidedef >= 0 && sectors[map.sidedefs[map.linedefs[index].right_Sidedef].sector].bad) {
									map.sidedefs[map.linedefs[index].right_Sidedef].sector = -1;
								}
								if(map.linedefs[index].left_Sidedef >= 0 && sectors[map.sidedefs[map.linedefs[index].left_Sidedef].sector].bad) {
									map.sidedefs[map.linedefs[index].left_Sidedef].sector = -1;
								}
								sectnum.lineind.remove(i);
								j = -1;
							}
						}
					}
					// wallnum must follow lineind, because checkFixed and build_sector walk
					// lineind while later wall ranges use wallnum.
					sectnum.wallnum = (short) sectnum.lineind.size();
					checkFixed(map, l);
				} else {
					// Sectors with two walls or fewer are not reported, because build_sector skips
					// them anyway.
					if (sectnum.wallnum > 2) log("Unclosed sector " +l);
				}
				
			}
		}
		
		// Runs only after every closed bad sector was handled, so the sides detached in the first
		// pass are already unowned here.
		for (int l = 0; l < map.sectors.length; l++) {
			sectortype sectnum = sectors[l];
			if(sectnum.bad) {
				if(sectnum.unclosed) {
					if(sectnum.wallnum > 2) {
						// Each repair step changes the sector or the map. checkFixed then rebuilds
						// nextline, and the last successful rebuild is what build_sector follows.
						findLost_atbad(map, l);
						if (!checkFixed(map, l)) {
							findLoops_atbad(map, l);
							if (!checkFixed(map, l)) {
								closing_unclosed(map, l);
								if (!checkFixed(map, l)) {
									Errlog("Can't fix sector " +l);
								}
							}
						}
					}				
				} 
			
			}
		}		
	}
	
	
	/**
	 * Builds the output map in a fixed order: sectors and their line lists, loop checks and
	 * optional repair, walls, wall links, wall textures and tags, slopes, 3D floor logging, things
	 * to sprites, and finally the mechanics. Later steps rely on earlier ones: linking needs every
	 * wall in place, sprite placement needs the final sector array, and the mechanics read
	 * nextsector and oldz.
	 */
	public void convert(Doommap map) {
	// setting sectors	
		sectors = new sectortype[map.sectors.length];	
		
		for(int i = 0; i < map.sectors.length; i++) {
			sectors[i] = new sectortype();
			sectors[i].sectorid = i;
			// Heights become z at 256 units per source unit with the sign flipped, so a
			// floor_height of 64 gives floorz -16384, and a higher floor has a smaller z.
			sectors[i].floorz = -(map.sectors[i].floor_height << 8);	
			sectors[i].ceilingz = -(map.sectors[i].ceiling_height << 8);
			sectors[i].doomsecnum = i;
			
			int ceiling_tex = Textures.getFlat_tex(map.sectors[i].ceiling_tex);
			sectors[i].ceilingpicnum = (short) ceiling_tex;
			// The F_SKY1 flat sets the 1 bit of ceilingstat, and the shade step below leaves
			// planes with that bit unshaded.
			if(map.sectors[i].ceiling_tex.equals("F_SKY1")) sectors[i].ceilingstat |= 1;
			
			int floor_tex = Textures.getFlat_tex(map.sectors[i].floor_tex);
			sectors[i].floorpicnum = (short) floor_tex;
			if(map.sectors[i].floor_tex.equals("F_SKY1")) sectors[i].floorstat |= 1;

			
			// Shade falls as light rises: a light_level of 160 gives 28 - 20 = 8, and 255 gives 28
			// - 31 = -3, stored as a byte.
			int shade = 28-(map.sectors[i].light_level >> 3);
			if ((sectors[i].ceilingstat & 1) == 0) sectors[i].ceilingshade = (byte) shade;	
			if ((sectors[i].floorstat & 1) == 0) sectors[i].floorshade = (byte) shade;
		}	
		
		// getting tag count
		for(int s = 0; s < map.sidedefs.length; s++) {
			// For each sidedef s, every linedef is scanned. A line joins its right sidedef's
			// sector when s reaches that sidedef and its left sidedef's sector when s reaches that
			// one. A line with both sides in the same sector therefore appears twice in that
			// sector's lineind, which is what check_inner detects.
			for(int l = 0; l < map.linedefs.length; l++) {
				
				if(tagcount < map.linedefs[l].sector_Tag) tagcount = map.linedefs[l].sector_Tag;
				// getting sector lines
				if(s == map.linedefs[l].right_Sidedef) {
					// right_Sidedef is used as an index without a -1 test, so every linedef is
					// expected to have a right side.
					sectors[map.sidedefs[map.linedefs[l].right_Sidedef].sector].lineind.add(l);
				}
				if(map.linedefs[l].left_Sidedef != -1) {
					if(s == map.linedefs[l].left_Sidedef) {
						sectors[map.sidedefs[map.linedefs[l].left_Sidedef].sector].lineind.add(l);
					}
				}
			}
		}	
		// Fresh tags start above every source tag: with a highest sector_Tag of 12, the first
		// fresh tag is 13.
		tagcount++;
		
		// checking sectors integrity
		check_inner(map);	
		// Must come after check_inner, because it walks lineind with the inner lines gone; the
		// nextline links it fills are what build_sector follows.
		check_bad(map);
		
		// Runs before walls are built, so sectors it repairs lose their bad flag and get walls.
		if(error_fix) fix_bad(map);
		
		// building sectors
		int wallcount = 0;
		// Walls are laid out sector by sector in source order, and bad sectors get none.
		// build_sector returns the next free slot, which becomes numwalls.
		walls = new walltype[MAXWALLS];
		for(int s = 0; s < map.sectors.length; s++) {
			if(!sectors[s].bad) wallcount = build_sector(map, s, wallcount);
			numwalls = wallcount;
		}
		
		// From here on, sectors holds the output sectors, including pieces from splitsector.
		numsectors = sectors_list.size();
		sectors = new sectortype[numsectors];
		
		for(int s = 0; s < numsectors; s++) {
			sectors[s] = sectors_list.get(s);
			
			// oldz keeps the floor as built, before slopes or mechanics move floorz, so the
			// helpers can refer to the original level.
			sectors[s].oldz = sectors[s].floorz;
		}	
		
		//setting wall connections
		for(int i = 0; i < numsectors; i++) {
			int startwall = sectors[i].wallptr;
			int endwall = startwall + sectors[i].wallnum - 1;
			
			// Each wall is linked to the wall of another sector that runs between the same two
			// points in the opposite direction; i is the output sector number.
			for (int j = startwall; j <= endwall; j++){	
				walls[j].sectorid = i;
				updatesectors((short) j, (short) i);
			}
		}
		
		// setting textures and tags
		for (int i = 0; i < numwalls; i++) {
			walls[i].addTextures(this, map);
			// A line with a special type but no tag acts on the sector behind it. If there is no
			// sector behind it, or that sector has no source tag, the wall gets a fresh tag. When
			// there is a sector, the source sector stores that tag so later walls into it reuse
			// it. Example: with tagcount 13, two such walls into an untagged sector both get lotag
			// 13 and tagcount becomes 14; walls with nothing behind them each take a new tag.
			if(walls[i].hitag > 0 && walls[i].lotag == 0) {
				int sect = walls[i].nextsector;
				if(sect == -1 || (sect >= 0 && map.sectors[sectors[sect].doomsecnum].tag == 0)) {
					walls[i].lotag = (short) tagcount;
					if(sect >= 0) map.sectors[sectors[sect].doomsecnum].tag = (short) tagcount;
					tagcount++;
				} else {
					if(sect >= 0) walls[i].lotag = map.sectors[sectors[sect].doomsecnum].tag;
				}					
			}				
		}		
		
		// making slopes
		for (int s = 0; s < numsectors; s++) {
			sectortype sectnum = sectors[s];
			// build_sector flagged the sector; this loop picks the slope wall again. A wall of its
			// own with hitag 181 keeps front at 1, while a wall whose partner has hitag 181 sets
			// front to -1. The last match wins, and if none matches, the slopeline from
			// build_sector is kept.
			if(sectnum.floorslope) {
				int startwall = sectnum.wallptr;
				int endwall = startwall + sectnum.wallnum - 1;
				int front = 1;	
				for (int j = startwall; j <= endwall; j++) {	
					if (walls[j].hitag == 181) sectnum.slopeline = (short) j;
					if (walls[j].nextwall != -1) {
						if (walls[walls[j].nextwall].hitag == 181){
							sectnum.slopeline = (short) j;
							front = -1;
						}
					}
				}
			// The floor takes the z of the neighbour across the slope wall, and the 2 bit of
			// floorstat is set. heinum is the height difference divided by 16, or, when front is
			// -1, the source floor_height times -32. Example: floorz -16384 against a neighbour at
			// -8192 gives (-16384 + 8192) / 16 = -512.
			int z = sectors[walls[sectnum.slopeline].nextsector].floorz;
			int heinum = sectnum.floorz;
			if(front == -1) heinum = map.sectors[sectnum.doomsecnum].floor_height;
			sectnum.floorz = z;
			sectnum.floorstat |= 2;
			if(front == -1) sectnum.floorheinum = (short) (heinum * -32);
			else sectnum.floorheinum = (short) ((heinum - z) / 16);
			log("Making floor slope sector " + s);
			// Rotates the sector's walls so the slope wall comes first; walls from numwalls upward
			// serve as scratch space.
			setfirstwall(s, sectnum.slopeline);
			}
			// Mirrors the floor branch. The slope wall is looked up again because the floor branch
			// may already have rotated the walls.
			if(sectnum.ceilslope) {
				int startwall = sectnum.wallptr;
				int endwall = startwall + sectnum.wallnum - 1;
				int front = 1;	
				for (int j = startwall; j <= endwall; j++) {	
					if (walls[j].hitag == 181) sectnum.slopeline = (short) j;
					if (walls[j].nextwall != -1) {
						if (walls[walls[j].nextwall].hitag == 181){
							sectnum.slopeline = (short) j;
							front = -1;
						}
					}
				}
			
			int z = sectors[walls[sectnum.slopeline].nextsector].ceilingz;
			int heinum = sectnum.ceilingz;
			if(front == -1) heinum = map.sectors[sectnum.doomsecnum].ceiling_height;
			sectnum.ceilingz = z;
			sectnum.ceilingstat |= 2;
			if(front == -1) sectnum.ceilingheinum = (short) (heinum * -32);
			else sectnum.ceilingheinum = (short) ((heinum - z) / 16);
			log("Making ceiling slope sector " + s);
			setfirstwall(s, sectnum.slopeline);
			}
		}
		
		// logging 3d floors
		for (int i = 0; i < map.linedefs.length; i++) {
			// Only logs. For each output sector whose hitag equals the line's action1, it reports
			// the thickness of the line's right-side source sector and the bits set in action2; no
			// sector or wall changes.
			if(map.linedefs[i].special_Type == 160) {
				for (int s = 0; s < numsectors; s++) {
					sectortype sectnum = sectors[s];
					if(map.linedefs[i].action1 > 0) {
						if(sectnum.hitag == map.linedefs[i].action1) {
							int optSector = map.sidedefs[map.linedefs[i].right_Sidedef].sector;
							int thickness = map.sectors[optSector].ceiling_height - map.sectors[optSector].floor_height;
							log("Found sector 3D floor " + s + " septum thickness " + thickness);
							int type = map.linedefs[i].action2;
							if((type & 1) > 0) log("3D floor type solid");
							if((type & 2) > 0) log("3D floor type swimmable");
							if((type & 4) > 0) log("3D floor type non-solid");
							if((type & 8) > 0) log("3D floor type render inside");
							if((type & 16) > 0) log("3D floor type inverted visibility rules");
							if((type & 32) > 0) log("3D floor type inverted shootability rules");
						}
					}
				}
			}
		}
	
		//placing sprites
		for (int i = 0; i < map.sprites.length; i++) {
			Sprite sprite = map.sprites[i];
			
			// The first three spawn bits count when set, while the 0x10, 0x20 and 0x40 bits are
			// inverted: sp, dm and cp are true when their bit is clear.
			boolean easy = (sprite.spawn & 0x0001) == 1;
			boolean med = (sprite.spawn & 0x0002) >> 1 == 1;
			boolean hard = (sprite.spawn & 0x0004) >> 2 == 1;
			boolean sp = (sprite.spawn & 0x0010) >> 4 == 0;
			boolean dm = (sprite.spawn & 0x0020) >> 5 == 0;
			boolean cp = (sprite.spawn & 0x0040) >> 6 == 0;
			
			spritetype duke_spr = new spritetype();
			
			// Same scaling as walls, x * 16 and y * -16, so a source y of 10 becomes -160.
			duke_spr.x = sprite.x << 4;
			duke_spr.y = -sprite.y << 4;
			
			// Turns degrees into 2048 units per turn, with the direction reversed by negating the
			// sine. 90 gives atan2(-1, 0) = -90 degrees, which is -512, then +2048 = 1536; 0 stays
			// 0, and 180 comes out as 1024.
			double ax = Math.cos(Math.toRadians(map.sprites[i].ang));
			double ay = -Math.sin(Math.toRadians(map.sprites[i].ang));			
			double deg = Math.toDegrees(Math.atan2(ay,ax));	
			short ang = (short) (deg * 2048 / 360);
			if(ang < 0)	ang += 2048;
			duke_spr.ang = ang;
			
			// Every sector is tested and nothing breaks the loop, so where sectors overlap, the
			// last one containing the point wins. If none contains it, sectnum keeps the value
			// spritetype starts with.
			for (int s = 0; s < sectors_list.size(); s++) {
				if(sectors[s].wallptr != -1) {
					if(inside(duke_spr.x, duke_spr.y,(short) s) == 1) {
						duke_spr.sectnum = (short) s;
					}
				}
			}
			
			// A non-zero source z is only negated, not scaled like floorz; a zero z puts the
			// sprite on its sector's floor.
			if(sprite.z != 0) {
				duke_spr.z = -sprite.z;
			} else duke_spr.z = sectors[duke_spr.sectnum].floorz;
			
			// A thing of type 1 supplies the header start position, angle and sector; if several
			// exist, the last one wins.
			if(sprite.type == 1) {
				posx = duke_spr.x;
				posy = duke_spr.y;
				posz = duke_spr.z;
				this.ang = duke_spr.ang;
				sectnum = duke_spr.sectnum;
			}
			
			// Textures.getSprite fills the sprite's picture fields from the type; the steps below
			// override some of its results.
			Textures.getSprite(duke_spr, sprite.type, sectors);	
			
			// adding lotag for doomed sprites
			if(sprite.type == 14 && sectors[duke_spr.sectnum].hitag > 0) {
				if(dukeres) {
					duke_spr.picnum = 1;
					duke_spr.lotag = 7;
				}
				duke_spr.hitag = sectors[duke_spr.sectnum].hitag;
			}
			// replacing with DukeOldRes
			if(dukeres) {
				if (sprite.type == 6 || sprite.type == 39) {
					duke_spr.picnum = 60;
					duke_spr.pal = 23;
				}			
				if (sprite.type == 5 || sprite.type == 40) {
					duke_spr.picnum = 60;
				}	
				if (sprite.type == 13	|| sprite.type == 38) {
					duke_spr.picnum = 60;
					duke_spr.pal = 21;
				}
			}
			
			// adding skill info
			int skill = 0;
			// Skill bits in output order are easy 1, med 2, hard 4, sp 8, cp 16, dm 32, so cp and
			// dm trade places compared with the spawn flags. Spawn 0x0007 sets all six bits (63);
			// spawn 0x0027 clears dm and gives 31.
			if(easy) skill |= 1;
			if(med) skill |= 2;
			if(hard) skill |= 4;
			if(sp) skill |= 8;
			if(cp) skill |= 16;
			if(dm) skill |= 32;
			
			// skill goes to lotag, except for picnum 1405 and 1 sprites
			if(duke_spr.picnum != 1405 && duke_spr.picnum != 1) duke_spr.lotag = (short) skill;
			
			sprites_list.add(duke_spr);			
		}
		
		//adding mechanics from sector types
		if(mechanics_handler && map.format < 4) {
			for (int i = 0; i < numwalls; i++) {
				// Each wall's hitag still holds the source line special copied in build_sector,
				// and linedef_types dispatches on it.
				linedef_types(map, i);
			}

			for(int i = 0; i< numsectors; i++) {
				// ceilingpal temporarily carries a code that build_sector writes from the source
				// sector type, and only when dukeres is off. Each code becomes an insertLE sprite
				// with zvel 1 to 5, or a sector_door call, and is reset to 0 so no code reaches
				// the file. Codes 2 and 4 share zvel 2, codes 3 and 12 share zvel 3, and 13 also
				// gives 2.
				if (sectors[i].ceilingpal == 1) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					// The sprite stands on the sector's floor at the point getPoint finds inside
					// the sector.
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 1));
					sectors[i].ceilingpal = 0;
				}
				if ((sectors[i].ceilingpal == 2 || sectors[i].ceilingpal == 4)) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 2));
					sectors[i].ceilingpal = 0;
				}
				if (sectors[i].ceilingpal == 3) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 3));
					sectors[i].ceilingpal = 0;
				}
				if (sectors[i].ceilingpal == 8) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 4));
					sectors[i].ceilingpal = 0;
				}			
				if (sectors[i].ceilingpal == 12) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 3));
					sectors[i].ceilingpal = 0;
				}	
				if (sectors[i].ceilingpal == 13) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 2));
					sectors[i].ceilingpal = 0;
				}
				if (sectors[i].ceilingpal == 17) {
					Point2D c = getPoint(i);
					int x = (int) c.x;
					int y =  (int) c.y;
					sprites_list.add(insertLE(x, y, sectors[i].floorz, i, 0, 0, 5));
					sectors[i].ceilingpal = 0;
				}
				if (sectors[i].ceilingpal == 10) {
					// Codes 10 and 14 become sector doors; the second argument matters only when
					// the sector is already a door, where it becomes zvel.
					sector_door(i, 1);
					sectors[i].ceilingpal = 0;
				}
				if (sectors[i].ceilingpal == 14) {
					sector_door(i, 2);
					sectors[i].ceilingpal = 0;
				}
				
			}
		}
		
		// Sprites are copied in insertion order: converted things first, then mechanics sprites.
		numsprites = sprites_list.size();
		sprites = new spritetype[numsprites];
		
		for(int s = 0; s < numsprites; s++) {
			sprites[s] = sprites_list.get(s);
		}		
	}	
	
	/**
	 * Turns one source sector's linked lines into output walls, starting at slot wallcount, and
	 * returns the next free slot. Each closed chain from nextline gets consecutive slots, so a
	 * loop's walls are contiguous, each point2 is the following slot, and the last wall points
	 * back to the first. A sector with two walls or fewer becomes null and gets no walls. With
	 * inner lines and inner_handler set, the sector may be replaced by the pieces splitsector
	 * makes; otherwise it is added to sectors_list as it is.
	 */
	public int build_sector(Doommap map, int num, int wallcount) {		
		
		
		int wallptr = wallcount;
		int startwallptr = wallptr;
		sectortype sectnum = sectors[num];
		
		if(sectnum.wallnum > 2) {
			int numwalls = MAXWALLS;
			int[] nextline = new int[numwalls];
			for( int i = 0; i < nextline.length; i++) nextline[i] = -1;
			// These arrays are indexed by linedef number, not by position in lineind.
			Vertex wallCoord[] = new Vertex[numwalls];
			int sortWall[] = new int[numwalls];
			
			int count = 0;
			for(int w = 0; w < sectnum.lineind.size(); w++) {
				int lin = sectnum.lineind.get(w);
				while(nextline[lin] == -1) {
					int startP = map.linedefs[lin].start_Vertex;
					// A wall starts where its line enters this sector: at start_Vertex when the
					// right side is this sector, otherwise at end_Vertex.
					if(map.sidedefs[map.linedefs[lin].right_Sidedef].sector != num) startP = map.linedefs[lin].end_Vertex;
					
					sortWall[lin] = count;
					wallCoord[lin] = new Vertex(map.vertexes[startP].x, map.vertexes[startP].y);
					nextline[lin] = sectnum.nextline[lin];
					lin = sectnum.nextline[lin];
					count++;
				}			
			}
			
		// preparing slope walls
			for (int w = 0; w < sectnum.lineind.size(); w++) {
				int line = sectnum.lineind.get(w);
				if (map.linedefs[line].special_Type == 181)
				{
					if(map.sidedefs[map.linedefs[line].right_Sidedef].sector == num) 
					{
						if (map.linedefs[line].action1 == 1) {
							sectnum.floorslope = true;
							sectnum.slopeline = (short) (wallptr + sortWall[line]);
						}
						if(map.linedefs[line].action2 == 1) {
							sectnum.ceilslope = true;
							sectnum.slopeline = (short) (wallptr + sortWall[line]);}
					} else {
					
						if (map.linedefs[line].action1 == 2) {
							sectnum.floorslope = true;
							sectnum.slopeline = (short) (wallptr + sortWall[line]); }
						if(map.linedefs[line].action2 == 2) {
							sectnum.ceilslope = true;
							sectnum.slopeline = (short) (wallptr + sortWall[line]);	}							
					}
				}
				int wallid = wallptr + sortWall[line];
				// point2 takes the successor's number from nextline, so each loop closes back on
				// its own first wall.
				int point2 = wallptr + sortWall[nextline[line]];					
				Vertex coord = wallCoord[line];
//			making walls
				walls[wallid] = new walltype();
				walls[wallid].wallid = wallid;
				// Same 16x scale and flipped y as sprites, so vertex (10, 20) becomes (160, -320).
				walls[wallid].x = coord.x << 4;
				walls[wallid].y = -coord.y << 4;				
				walls[wallid].point2 = (short) point2;
				walls[wallid].shade = sectnum.floorshade;
				walls[wallid].line = line;
				// Panning always comes from the right sidedef. The y offset is doubled and both
				// values are cut to a byte, so a yoffset of 100 gives 200, stored as the byte -56
				// and written back out as 200.
				walls[wallid].xpanning = (byte) (map.sidedefs[map.linedefs[line].right_Sidedef].xoffset & 0xff);
				walls[wallid].ypanning = (byte) ((map.sidedefs[map.linedefs[line].right_Sidedef].yoffset << 1)& 0xff);
				// Textures, lotag and hitag are set here only when the line's right side faces
				// this sector; a wall on a line's left side gets none of them at this point.
				if(num == map.sidedefs[map.linedefs[line].right_Sidedef].sector) {
					walls[wallid].prepareTextures(map, line);
					walls[wallid].lotag = map.linedefs[line].sector_Tag;
					walls[wallid].hitag = map.linedefs[line].special_Type;
				}
				// Linedef flag 1 becomes the 1 bit of cstat.
				if((map.linedefs[line].flags & 1) == 1) walls[wallid].cstat |= 1;
				
				// Source sector types map to a lotag, a floorpal or a temporary ceilingpal code
				// that convert later turns into sprites; the block repeats for every wall with the
				// same result.
				if(!dukeres && mechanics_handler && map.format < 4) {
					if(map.sectors[num].type == 9) sectnum.lotag = 32767;
					if(map.sectors[num].type == 5) sectnum.floorpal = 51;
					if(map.sectors[num].type == 7) sectnum.floorpal = 50;
					if(map.sectors[num].type == 11) sectnum.lotag = 11;
					if(map.sectors[num].type == 16) sectnum.floorpal = 52;
					if(map.sectors[num].type == 4) {
						sectnum.floorpal = 52;
						sectnum.ceilingpal = 4;
					}
					if(map.sectors[num].type == 1) sectnum.ceilingpal = 1;
					if(map.sectors[num].type == 2) sectnum.ceilingpal = 2;
					if(map.sectors[num].type == 3) sectnum.ceilingpal = 3;
					if(map.sectors[num].type == 8) sectnum.ceilingpal = 8;
					if(map.sectors[num].type == 12) sectnum.ceilingpal = 12;
					if(map.sectors[num].type == 13) sectnum.ceilingpal = 13;
					if(map.sectors[num].type == 17) sectnum.ceilingpal = 17;
					if(map.sectors[num].type == 10) sectnum.ceilingpal = 10;
					if(map.sectors[num].type == 14) sectnum.ceilingpal = 14;
				}
				
				// The sector's source tag becomes its hitag, which the mechanics helpers compare
				// with wall lotags.
				sectors[num].hitag = map.sectors[num].tag;	// set tag to sector	
				wallcount++;
			}
			wallptr = wallcount;
			// wallptr is set after the loop: the walls fill wallcount - wallnum up to wallcount -
			// 1, so 6 lines starting at slot 100 leave wallcount at 106 and wallptr at 100.
			sectnum.wallptr = (short) (wallptr - sectnum.wallnum);
			
			// inner lines list from sector	
			if(sectnum.inner_lines.size() > 0 && inner_handler) {
				// Inner lines are split off one chain at a time. After the first split, the target
				// is the piece whose walls contain the midpoint of the next inner line, tested
				// with the sectortype form of inside.
				int wallnum = wallcount;
				List<sectortype> outsectors = new ArrayList<sectortype>();
				List<Integer> inner_lines = sectnum.inner_lines;
				// Each splitsector call must remove at least one entry from inner_lines, or this
				// loop does not end.
				while(inner_lines.size() > 0){
					sectortype s = null;
					if (outsectors.size() > 0){
						int inner = inner_lines.get(0);
						int start = map.linedefs[inner].start_Vertex;
						int end = map.linedefs[inner].end_Vertex;
						for (int i = 0; i < outsectors.size(); i++){
							sectortype sect = outsectors.get(i);
							int cx = (map.vertexes[start].x + map.vertexes[end].x) / 2;
							int cy = (map.vertexes[start].y + map.vertexes[end].y) / 2;
							if (inside(cx << 4, -cy << 4, sect) == 1) {
								s = sect;
								break;
							}
						}
					} else s = sectnum;
					splitsector(map, s, wallnum, 0, outsectors, inner_lines);
					if (outsectors.size() > 0) {
						// The next free slot is recomputed as this source sector's first wall plus
						// the walls of all pieces, assuming the pieces lie back to back from
						// startwallptr.
						wallnum = startwallptr;
						for (sectortype i : outsectors)
							{
							wallnum += i.wallnum;
							}
					}
				}		
				if (outsectors.size() > 0) {
					wallnum = startwallptr;
					for (sectortype i : outsectors)
					{
						sectors_list.add(i);
						wallnum += i.wallnum;
					}
					// The pieces replace the original sector, and wallcount moves past their
					// walls.
					wallcount = wallnum;
					}
				else sectors_list.add(sectnum);
			} else {
				sectors_list.add(sectnum); // adding new sector without inner lines		
			}
		} else {
			// The slot becomes null and nothing is added to sectors_list, so this source sector
			// has no output number.
			sectors[num] = null;
			log("skipped sector " + num);
		}
		return wallcount;
	}
	
	/**
	 * Moves every line listed more than once in a sector's lineind (both sides in that sector)
	 * into inner_lines, removes all its copies from lineind, then resets wallnum to the remaining
	 * count. indexCount's counter has MAXWALLS entries, so every line number must be below that.
	 */
	public void check_inner(Doommap map) {
		for (int s = 0; s < map.sectors.length; s++) {
			sectortype sectnum = sectors[s];
			int[] count = indexCount(sectnum.lineind, MAXWALLS);
			for (int i = 0; i < MAXWALLS; i++) {
				if (count[i] > 1) {
					sectnum.inner_lines.add(i);
					log("found inner line " + i + " in sector " + s , debug);
				
				}
			}
			for(int j = 0; j < sectnum.inner_lines.size(); j++) {
				int inner = sectnum.inner_lines.get(j);
				// Removing at i shifts the list, so j goes back to -1 and the scan repeats until
				// no inner line is left in lineind.
				for(int i = 0; i < sectnum.lineind.size(); i++) {
					int index = sectnum.lineind.get(i);
					if(index == inner) {
						sectnum.lineind.remove(i); //remove all inner lines from sector
						j = -1;
					}
				}
			}
			sectnum.wallnum = (short) sectnum.lineind.size();
		}		
	}
	
	/**
	 * For each source sector, links every line to the line that continues its boundary. A line's
	 * end (its start when its right side is another sector) must equal the candidate's start (end
	 * in the same case), and the candidate must be unvisited or the chain's first line, which
	 * closes the loop. A line for which two full scans of lineind find no successor gets nextline
	 * -2 and is marked broken, the sector is marked bad, and its walk stops. In a closed sector
	 * every line ends with a successor.
	 */
	public void check_bad(Doommap map) {
		
		for(int l = 0; l < map.sectors.length; l++) {
			sectortype sectnum = sectors[l];
			// nextline is reset for each sector so a rerun starts clean; broken is not reset here,
			// but checkFixed resets it.
			for(int i = 0; i < MAXWALLS; i++) sectnum.nextline[i] = -1;		
			boolean[] handled = new boolean[MAXWALLS];
			int cycle = 0;
			for(int w = 0; w < sectnum.lineind.size(); w++) {
				int line = sectnum.lineind.get(w);
				int startline = line;
				if(!sectnum.broken[line]) {
					if(!handled[line]) {
						// cycle counts full scans of lineind that found no successor and goes back
						// to 0 after each link.
						while(sectnum.nextline[line] == -1) {
								int p = map.linedefs[line].end_Vertex;
								if(map.sidedefs[map.linedefs[line].right_Sidedef].sector != l) p = map.linedefs[line].start_Vertex;															
							
								for(int w2 = 0; w2 < sectnum.lineind.size(); w2++) {
									int line2 = sectnum.lineind.get(w2);
									if(!sectnum.broken[line2]) {										
										int p2 = map.linedefs[line2].start_Vertex;
										if(map.sidedefs[map.linedefs[line2].right_Sidedef].sector != l) p2 = map.linedefs[line2].end_Vertex;
										// The test sits inside the scan, so it fires at the first
										// usable candidate of the third scan, after two scans
										// found nothing.
										if(cycle > 1) {
											log("Bad sector " +l + " " + line+ " - " + line2);
											sectnum.broken[line] = true;
											sectnum.nextline[line] = -2;
											sectnum.bad = true;
											// Moving w past the end stops the outer loop, so the
											// sector's walk ends at its first dead end.
											w = sectnum.lineind.size();
											break;
										} else if(line != line2) {
											// A handled line may only be taken when it is the
											// chain's first line, which closes the loop; this
											// keeps a vertex shared by three or more lines from
											// leading back into an already linked path.
											if(p == p2 && (!handled[line2] || (handled[line2] && line2 == startline))) {
												sectnum.nextline[line] = line2;
												handled[line] = true;
												line = line2;
												cycle = 0;
												break;
											}
										}
									}			
								}
							cycle++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Repeats check_bad's walk for one sector after clearing nextline and broken. It returns false
	 * at the first dead end, leaving the sector bad, and true, with bad cleared, when every line
	 * found a successor. The nextline it leaves behind is what build_sector follows.
	 */
	public boolean checkFixed(Doommap map, int l) {

		sectortype sectnum = sectors[l];
		for(int i = 0; i < MAXWALLS; i++) {
			sectnum.nextline[i] = -1;
			sectnum.broken[i] = false;
		}
		boolean[] handled = new boolean[MAXWALLS];
		int cycle = 0;
		for(int w = 0; w < sectnum.lineind.size(); w++) {
			int line = sectnum.lineind.get(w);
			int startline = line;
			if(!sectnum.broken[line]) {
				if(!handled[line]) {
					while(sectnum.nextline[line] == -1) {
						int p = map.linedefs[line].end_Vertex;
						if(map.sidedefs[map.linedefs[line].right_Sidedef].sector != l) p = map.linedefs[line].start_Vertex;																									
						for(int w2 = 0; w2 < sectnum.lineind.size(); w2++) {
							int line2 = sectnum.lineind.get(w2);
							if(!sectnum.broken[line2]) {																	
								int p2 = map.linedefs[line2].start_Vertex;
								if(map.sidedefs[map.linedefs[line2].right_Sidedef].sector != l) p2 = map.linedefs[line2].end_Vertex;
								if(cycle > 1) {
									sectnum.broken[line] = true;
									sectnum.nextline[line] = -2;
									sectnum.bad = true;
									w = sectnum.lineind.size();
									return false;
								} else if(line != line2) {
									if(p == p2 && (!handled[line2] || (handled[line2] && line2 == startline))) {
										sectnum.nextline[line] = line2;
										handled[line] = true;
										line = line2;
										cycle = 0;
										break;
									}
								}
							}				
						}
						cycle++;
					}
				}
			}
		}
		log("Sector fixed " + l);
		sectnum.bad = false;
		return true;
	}
	
	/**
	 * Keeps only the lines that form closed loops and drops dead-end branches. It walks backwards,
	 * with each step taking a line whose end meets the current line's start, and remembers the
	 * last branch point as a place to back up to. When a walk returns to its first line, that loop
	 * is recorded in rightWay. If no recorded loop has clockdir 0, the sector is left unchanged;
	 * otherwise lineind becomes rightWay and the dropped lines are logged.
	 */
	public void findLoops_atbad(Doommap map, int num) {
		sectortype sectnum = sectors[num];
		boolean[] handled = new boolean[MAXWALLS];	
		int[] points = new int[MAXWALLS];
		int[] nextline = new int[MAXWALLS];
		for(int w = 0; w < sectnum.lineind.size(); w++) {
			int line = sectnum.lineind.get(w);
			int p1 = map.linedefs[line].start_Vertex;
			int p2 = map.linedefs[line].end_Vertex;
			// Counts how many of the sector's lines touch each vertex, so a count above 2 marks a
			// branch point; vertex numbers must be below MAXWALLS.
			points[p1]++;
			points[p2]++;
		}

		List<Integer> way = new ArrayList<Integer>();
		List<Integer> rightWay = new ArrayList<Integer>();
		List<Integer> contour = new ArrayList<Integer>();
		boolean main = false;
		for(int l0 = 0; l0 < sectnum.lineind.size(); l0++) {
			int line = sectnum.lineind.get(l0);
			int prev_line = line;
			if(!handled[line]) {
				boolean loop = false;
				int cyclecount = 0;
				while(!loop) {									
					for(int l = 0; l < sectnum.lineind.size(); l++) {
						int line2 = sectnum.lineind.get(l);
						int p = map.linedefs[line].start_Vertex;
						if(map.sidedefs[map.linedefs[line].right_Sidedef].sector != num) {
							p = map.linedefs[line].end_Vertex;
						}
						int p2 = map.linedefs[line2].end_Vertex;
						if(map.sidedefs[map.linedefs[line2].right_Sidedef].sector != num) {
							p2 = map.linedefs[line2].start_Vertex;
						}
						if(p == p2 && (!handled[line2] || (handled[line2] && line2 == sectnum.lineind.get(l0)))){
							// At a branch, the path walked so far is committed to rightWay and
							// contour, and prev_line becomes the line to return to if the walk
							// later runs into a dead end.
							if (points[p] > 2) {								
								prev_line = line;
								contour.addAll(way);
								rightWay.addAll(way);
								way.clear();
							} 
							handled[line] = true;
							nextline[line] = line2;
							line = line2;
							way.add(line);
							// Back at the first line, the loop is closed; clockdir over its lines
							// decides whether it counts as the main contour (result 0).
							if(line2 == sectnum.lineind.get(l0)) {
								contour.addAll(way);
								int clock = clockdir(map, nextline, contour);
								if (clock == 0) main = true;
								log("loop  " + (clock != 1), debug);
								loop = true;
								rightWay.addAll(way);
								way.clear();
								contour.clear();
								break;
							} else {
								handled[line2] = true;
							}
						} else {
							// Once cyclecount exceeds wallnum, the current line is given up. The
							// walk returns to prev_line, or, if it is already there, this start is
							// abandoned and l0 = -1 restarts the outer scan, where handled lines
							// are skipped.
							if(cyclecount > (sectnum.wallnum)) { // escape way
								handled[line] = true;
								if(line != prev_line) {
									line = prev_line;
									cyclecount = 0;
								} else {
									log("no way from " +line + " at sector " +num, debug);
									loop = true;
									l0 = -1;
								}
								way.clear();
								break;
							}
						}
					}
					cyclecount++;
				}
			}
		}
		
		if(!main) {
			log("No sector contour, skipping");
			return;
		}
		if(rightWay.size() > 0) {
			// del_list becomes lineind minus every line in rightWay and is used only for logging;
			// the j = -1 restart removes every copy.
			List<Integer> del_list = new ArrayList<Integer>();
			del_list.addAll(sectnum.lineind);
			for(int j = 0; j < rightWay.size(); j++) {
				int deleting = rightWay.get(j);
				for(int i = 0; i < del_list.size(); i++) {
					int index = del_list.get(i);
					if(index == deleting) {
						del_list.remove(i);
						j = -1;
					}
				}				
			}
			for(int line : del_list) {
				log("Removed line " + line + " at bad sector " + num);
			}
			// lineind now refers to the rightWay list itself.
			sectnum.lineind = rightWay;
			sectnum.wallnum = (short) sectnum.lineind.size();
		}
	}
	

	
	/**
	 * Last repair step. It walks the sector's lines like check_bad; where a line finds no
	 * successor in two scans and the sector's lotag is not yet 666, it moves the line's dangling
	 * endpoint onto the sector's lost vertices, sets lotag 666 and logs it. After a third failed
	 * scan the line gets nextline -2 and the walk moves on. This rewrites map.linedefs, so the
	 * source geometry changes.
	 */
	public void closing_unclosed(Doommap map, int l) {
		sectortype sectnum = sectors[l];
		boolean[] handled = new boolean[MAXWALLS];	

		for(int w = 0; w < sectnum.lineind.size(); w++) {
			int line = sectnum.lineind.get(w);
			sectnum.nextline[line] = -1;
		}
		int cycle = 0;
		for(int w = 0; w < sectnum.lineind.size(); w++) {
			int line = sectnum.lineind.get(w);
			int startline = line;
			if(!handled[line]) {
				while(sectnum.nextline[line] == -1) {
					int p = map.linedefs[line].end_Vertex;
					if(map.sidedefs[map.linedefs[line].right_Sidedef].sector != l) p = map.linedefs[line].start_Vertex;
					for(int w2 = 0; w2 < sectnum.lineind.size(); w2++) {
						int line2 = sectnum.lineind.get(w2);
						int p2 = map.linedefs[line2].start_Vertex;
						if(map.sidedefs[map.linedefs[line2].right_Sidedef].sector != l) p2 = map.linedefs[line2].end_Vertex;
						if(line != line2) {
							if(p == p2 && (!handled[line2] || (handled[line2] && line2 == startline))) {
								sectnum.nextline[line] = line2;
								handled[line] = true;
								line = line2;
								cycle = 0;
								break;
							} 
						}
						// lotag 666 makes this relinking happen at most once per sector, and the
						// value stays in the sector's lotag as the marker the log message names.
						if(cycle > 1 && sectnum.lotag != 666) {
							for(int l0 = 0; l0 < sectnum.lost_verts.size(); l0++) {
								int lp = sectnum.lost_verts.get(l0);
								if (p != lp) {
									// p is the line's far end as seen from this sector; whichever
									// stored endpoint equals it is rewritten, otherwise
									// start_Vertex is. Each lost vertex other than p is written in
									// turn.
									if(p == map.linedefs[line].end_Vertex) {
										map.linedefs[line].end_Vertex = (short) lp;
									} else {
										map.linedefs[line].start_Vertex = (short) lp;
									}
								}
							}
							log("Linked lost vertices at sector " +l + ". Check this sector with lotag 666");
							sectnum.lotag = 666;
						}				
						if(cycle > 2) {
						//mark line as a dead end
							sectnum.nextline[line] = -2;
							handled[line] = true;
							cycle = 0;
							break;
						}
					}
					cycle++;
				}
			}
		}
		
	}
	
	/**
	 * Repairs a sector with open ends using the lost vertices from sectors_FindUnclosed. A linedef
	 * that joins two lost vertices is flipped if its right side already belongs to this sector.
	 * Otherwise it is added to lineind and, when its right side has no sector or a bad one,
	 * assigned to this sector. Both vertices then leave lost_verts. The loop ends when lost_verts
	 * is empty or after repeated rounds that find nothing.
	 */
	public void findLost_atbad(Doommap map, int l) {
		sectortype sectnum = sectors[l];
		List<Integer> delete_verts = new ArrayList<Integer>(); 
		int cycle = 0;
		while(sectnum.lost_verts.size() > 0) {
			int v1 = sectnum.lost_verts.get(0);
			for(int l0 = 0; l0 < map.linedefs.length; l0++) {
				int line = l0;
				int p1 = map.linedefs[line].start_Vertex;
				int p2 = map.linedefs[line].end_Vertex;
				if(p1 == v1 || p2 == v1) {
					for(int v = 0; v < sectnum.lost_verts.size(); v++) {
						int v2 = sectnum.lost_verts.get(v);
						if(v2 != v1) {
							if (v2 == p1 || v2 == p2) {
								if(map.sidedefs[map.linedefs[line].right_Sidedef].sector == l) {
									log("Found undirected line " +line);
									//flip line direction
									short tmp = map.linedefs[line].start_Vertex;
									map.linedefs[line].start_Vertex = map.linedefs[line].end_Vertex;
									map.linedefs[line].end_Vertex = tmp;
								} else {
									log("Found lost line " + line);
									//adding to bad sector
									if(map.sidedefs[map.linedefs[line].right_Sidedef].sector == -1 || sectors[map.sidedefs[map.linedefs[line].right_Sidedef].sector].bad) {
										map.sidedefs[map.linedefs[line].right_Sidedef].sector = (short) l;
									}
									sectnum.lineind.add(line);
									sectnum.wallnum = (short) sectnum.lineind.size();
								}
								// Both ends are queued and removed after the linedef scan, so
								// lost_verts is not changed while it is being iterated.
								delete_verts.add(v1);
								delete_verts.add(v2);							
								cycle = 0;
							}
						}
					}
				}
			}
	
			for(int j = 0; j < delete_verts.size(); j++) {
				int deleting = delete_verts.get(j);
				for(int i = 0; i < sectnum.lost_verts.size(); i++) {
					int index = sectnum.lost_verts.get(i);
					if(index == deleting) {
						sectnum.lost_verts.remove(i);
						j = -1;
					}
				}				
			}
			delete_verts.clear();
			// cycle goes back to 0 on any match and otherwise counts rounds without one. A
			// fruitless round leaves lost_verts unchanged, so the same v1 is retried until cycle
			// exceeds 1 and the method returns with vertices left.
			if (cycle > 1) return;
			cycle++;
		}
	}
	
	/**
	 * Takes the loop line whose start vertex has the smallest x and uses that start plus the
	 * starts of the next two lines through nextline as three consecutive corners. The winding is
	 * read from the y order of those corners or, failing that, from the sign of the cross product,
	 * where negative gives 0. nextline must close the loop, because the two successors are looked
	 * up through it.
	 */
	public int clockdir(Doommap map, int[] nextline, List<Integer> way) {
		// find clockwise direction of contour (contour must be closed)
		long minx = Integer.MAX_VALUE;
		int themin = -1;
		for(int i = 0; i < way.size(); i++) {
			int line = way.get(i);
			Vertex v = map.vertexes[map.linedefs[line].start_Vertex];
			// A strict < keeps the first line on ties.
			if(v.x < minx)
			{
				minx = v.x;
				themin = line;
			}
		}
		int line = themin;
		int line2 = nextline[line];
		int line3 = nextline[line2];
		
		long x0 = map.vertexes[map.linedefs[line].start_Vertex].x;
		long y0 = map.vertexes[map.linedefs[line].start_Vertex].y;
		long x1 = map.vertexes[map.linedefs[line2].start_Vertex].x;
		long y1 = map.vertexes[map.linedefs[line2].start_Vertex].y;
		long x2 = map.vertexes[map.linedefs[line3].start_Vertex].x;
		long y2 = map.vertexes[map.linedefs[line3].start_Vertex].y;

		// When the middle corner's y lies between the other two, the y order alone decides; the
		// cross product settles only the remaining cases.
		if (y1 >= y2 && y1 <= y0)
			return 0;
		if (y1 >= y0 && y1 <= y2)
			return 1;
		long templong = (x0 - x1) * (y2 - y1) - (x2 - x1) * (y0 - y1);
		if (templong < 0)
			return 0;
		return 1;

	}
	
	/**
	 * Finds vertices where the sector's boundary is open. On a closed boundary every vertex gets
	 * both marks (3), while a vertex with only 1 or only 2 is an open end. Open ends are appended
	 * to lost_verts, which is not cleared first, and the result is true if any was found. Lines
	 * with this sector on their left count in the reverse direction.
	 */
	public boolean sectors_FindUnclosed(Doommap map, int sectnum) {
		boolean out = false;

		byte[] ends = new byte[map.vertexes.length];
		// bit 1: a sector line starts here
		// bit 2: a sector line ends here

		int v;
		for (v = 0; v < ends.length; v++)
			ends[v] = 0;

		for (int i = 0; i < map.linedefs.length; i++) {
			Linedef L = map.linedefs[i];

			// touchesSector decides which linedefs are considered, but the marks below still check
			// each side's sector.
			if (L.touchesSector(map, sectnum)) {
				// ignore internal lines
				if (L.left_Sidedef >= 0 && L.right_Sidedef >= 0
						&& map.sidedefs[L.left_Sidedef].sector == map.sidedefs[L.right_Sidedef].sector)
					continue;

				if (L.right_Sidedef >= 0 && map.sidedefs[L.right_Sidedef].sector == sectnum) {
					ends[L.start_Vertex] |= 1;
					ends[L.end_Vertex] |= 2;
				}
				if (L.left_Sidedef >= 0 && map.sidedefs[L.left_Sidedef].sector == sectnum) {
					ends[L.start_Vertex] |= 2;
					ends[L.end_Vertex] |= 1;
				}
			}
		}

		// Example: three lines A->B, B->C, C->A with the sector on their right give A, B and C the
		// value 3; without C->A, A keeps only 1 and C only 2.
		for (v = 0; v < map.vertexes.length; v++) {
			if (ends[v] == 1 || ends[v] == 2) {
				out = true;
				sectors[sectnum].lost_verts.add(v);
				}
		}
		return out;
	}
	
	/**
	 * Delegates to OppTest, which computes a cast origin and direction from the given side of ld;
	 * a zero direction returns -1 without a search. Every linedef is then offered to ProcessLine,
	 * which may update best_match, with best_dist starting at 2537.0f as the search limit.
	 * result_side receives, through OppTest, the side value that OppositeSector passes to
	 * whatSector.
	 */
	public int OppositeLineDef(Doommap map, int ld, int ld_side, OppResult result_side) {
		
		OppTest test = new OppTest(map, result_side, ld, ld_side);
	
		test.ComputeCastOrigin();

		if (test.dx == 0 && test.dy == 0)
			return -1;

		test.best_match = -1;
		test.best_dist = 2537.0f;

		for (int n = 0; n < map.linedefs.length; n++)
			test.ProcessLine(map, n);

		return test.best_match;
	}
	
	public int OppositeSector(Doommap map, int ld, int ld_side)
	{
		// determine sector on opposite side (if any) of given linedef.
		// Returns a sector index, or -1 if none.

		OppResult  opp_side = new OppResult (10);

		// The side of the matched line stored in opp_side decides which of its sectors is
		// returned.
		int opp = OppositeLineDef(map, ld, ld_side, opp_side);

		if (opp < 0)
			return -1;

		return map.linedefs[opp].whatSector(map, opp_side.val);
	}
	
	/**
	 * A line is mismatched when, from either existing side (1 for right, -1 for left), the sector
	 * found by casting is missing or differs from the sector its sidedef names.
	 */
	public boolean sectors_FindMismatches(Doommap map, int line) {
		boolean out = false;
		Linedef L = map.linedefs[line];
		if (L.right_Sidedef >= 0) {
			int s = OppositeSector(map, line, 1);
				if(s < 0 || (map.sidedefs[L.right_Sidedef].sector != s)) out = true;
			}

		if (L.left_Sidedef >= 0) {
			int s = OppositeSector(map, line, -1);
				if(s < 0 || (map.sidedefs[L.left_Sidedef].sector != s)) out = true;
			}
		return out;
	}
	
	/**
	 * Uses one chain of inner lines to reshape sectnum, whose walls must already be in the pool,
	 * and returns outsectors with the results. wallnum is the first free slot, inner_ind picks the
	 * starting line, and used lines leave inner_lines. A chain from one wall to another of the
	 * same loop cuts the sector into two pieces that replace it. A chain joining two loops (only
	 * if its line has a special or middle texture), or one touching no wall, is added as extra
	 * walls of sectnum plus a separate small sector copied from those walls.
	 */
	public List<sectortype> splitsector(Doommap map, sectortype sectnum, int wallnum, int inner_ind, List<sectortype> outsectors, List<Integer> inner_lines) {
				
		int inner = inner_lines.get(inner_ind);
		int snumwalls = wallnum;
		int newnumwalls = snumwalls;
		int danumwalls = 0;
		int firstinner = snumwalls;
		int startwall = sectnum.wallptr;
		int endwall = startwall + sectnum.wallnum - 1;
		
		int splitstartwall = -1;
		int splitendwall = -1;
		int wallid = -1;
		boolean[] removed = new boolean[inner_lines.size()];
		// Vertices are matched against wall positions in output units, so a source (10, 20)
		// matches a wall at (160, -320); matching uses exact coordinates, not vertex numbers.
		int start = map.linedefs[inner].start_Vertex;		
		// check wall coordinates: founding start point
		for (int l = startwall; l <= endwall; l++) {
			if (map.vertexes[start].x << 4 == walls[l].x && map.vertexes[start].y << 4 == -walls[l].y) {
				splitstartwall = l;				
				wallid = snumwalls + danumwalls;
				// remove with an int argument removes by position, so inner_lines shrinks here.
				inner_lines.remove(inner_ind); //remove used inner line
				removed[inner_ind] = true;
				walls[wallid]= new walltype();
				walls[wallid].wallid = wallid;
				walls[wallid].x = walls[l].x;
				walls[wallid].y =  walls[l].y;	
				// point2 points at the next free slot because the chain's further walls follow
				// there.
				walls[wallid].point2 = (short) (wallid + 1);
				walls[wallid].shade = sectnum.floorshade;
				walls[wallid].line = inner;
				walls[wallid].prepareTextures(map, inner);						
				walls[wallid].lotag = map.linedefs[inner].sector_Tag;
				walls[wallid].hitag = map.linedefs[inner].special_Type;
				danumwalls++;
			}
		}
		
		int cycle = 0;
		// Runs at most 2 * snumwalls + 1 times. While no start wall is known, each pass steps back
		// to the inner line ending at the current start vertex and tests that line's start against
		// the sector's walls.
		do {
			if (splitstartwall == -1)
			{	
				//find new inner line conected to previous
				for (int l = 0; l < inner_lines.size(); l++) {
					int line = inner_lines.get(l);
					int p = map.linedefs[line].end_Vertex;
					if(p == start) {
						inner = inner_lines.get(l);
						inner_ind = l;
					}					
				}			
				start = map.linedefs[inner].start_Vertex;
				for (int l = startwall; l <= endwall; l++) {
					if (map.vertexes[start].x << 4 == walls[l].x && map.vertexes[start].y << 4 == -walls[l].y) {
						splitstartwall = l;						
						inner_lines.remove(inner_ind);
						removed[inner_ind] = true;
						wallid = snumwalls + danumwalls;
						walls[wallid]= new walltype();
						walls[wallid].wallid = wallid;
						walls[wallid].x = walls[l].x;
						walls[wallid].y =  walls[l].y;						
						walls[wallid].point2 = (short) (wallid + 1);
						walls[wallid].shade = sectnum.floorshade;
						walls[wallid].line = inner;
						walls[wallid].prepareTextures(map, inner);
						
						walls[wallid].lotag = map.linedefs[inner].sector_Tag;
						walls[wallid].hitag = map.linedefs[inner].special_Type;
						danumwalls++;
					}
				}			
			} else {
			// Once the chain's start touches a wall, its end vertex is looked up the same way. If
			// the end is not on a wall, the loop below follows inner lines forward, adding one
			// wall per line until a line ends on a wall or none remain.
			int end = map.linedefs[inner].end_Vertex;
			// find wall with end cordinates
			for (int l = startwall; l <= endwall; l++) {
				if (map.vertexes[end].x << 4 == walls[l].x && map.vertexes[end].y << 4 == -walls[l].y) {
					splitendwall = l;
				}
			}
							
				while(splitendwall == -1) { // if end coord not found, searching other lines						
					if(inner_lines.size() == 0) 
						{
						log("bad line " + inner, debug);
						break;
						}
					for (int l = 0; l < inner_lines.size(); l++) {
						int line = inner_lines.get(l);
						int p = map.linedefs[line].start_Vertex;
						if(p == end) 
							{							
							inner = inner_lines.get(l);
							inner_ind = l;
							}
					}
					end = map.linedefs[inner].end_Vertex;
					for (int l = startwall; l <= endwall; l++) {
						if (map.vertexes[end].x << 4 == walls[l].x && map.vertexes[end].y << 4 == -walls[l].y) {
							splitendwall = l;
							}
					}
					inner_lines.remove(inner_ind);
					removed[inner_ind] = true;
					wallid = snumwalls + danumwalls;
					walls[wallid]= new walltype();	
					int startP = map.linedefs[inner].start_Vertex;
					Vertex coord = new Vertex(map.vertexes[startP].x, map.vertexes[startP].y);
					walls[wallid].wallid = wallid;
					walls[wallid].x = coord.x << 4;
					walls[wallid].y =  -coord.y << 4;						
					walls[wallid].point2 = (short) (wallid + 1);
					walls[wallid].shade = sectnum.floorshade;
					walls[wallid].line = inner;
					walls[wallid].prepareTextures(map, inner);
						
					walls[wallid].lotag = map.linedefs[inner].sector_Tag;
					walls[wallid].hitag = map.linedefs[inner].special_Type;
					danumwalls++;
				}
				// A chain whose ends lie on different loops of the sector, such as from the outer
				// edge to a hole, cannot cut it in two. It is kept as a thin three-wall sector
				// when the line has a special or a middle texture, and dropped otherwise.
				if (loopnumofsector(sectnum, splitstartwall) != loopnumofsector(sectnum, splitendwall)) {
					if(map.linedefs[inner].special_Type > 0 || Textures.getWalls_tex(map.sidedefs[map.linedefs[inner].right_Sidedef].middle_tex) > 0) {
						log("adding unsupported inner line - loop: " + inner);				
						boolean added = false;
						int index = -1;
						for (int sind = 0; sind < outsectors.size(); sind++){
							sectortype s =  outsectors.get(sind);
							if (s == sectnum) {
								index = sind;
								added = true;
							}
						}
						// Three slots open after sectnum: every later piece moves up by 3, copied
						// from its last wall down so nothing is overwritten, and its wallptr moves
						// with it.
						for(int s = outsectors.size() - 1; s > index; s--) {
							int offset = 3;
							sectortype sec = outsectors.get(s);
							int startw = sec.wallptr;
							int endw = startw + sec.wallnum - 1;
							for (int w = endw; w >= startw; w--) {
								walls[w + offset] = walls[w].copy();
								walls[w + offset].wallid += offset;
								walls[w + offset].point2 += offset;
							}
							sec.wallptr += offset;
						}
					// add wall for inner
						int line = inner;
					
						// The first two new walls sit on the line's endpoints and the third on a
						// point off its midpoint, forming a triangle appended to sectnum.
						int pos = sectnum.wallptr + sectnum.wallnum;
						wallid = pos;
						walls[wallid]= new walltype();
						walls[wallid].wallid = wallid;
						walls[wallid].x = map.vertexes[map.linedefs[line].start_Vertex].x << 4;
						walls[wallid].y = -map.vertexes[map.linedefs[line].start_Vertex].y << 4;		
						walls[wallid].point2 = (short) (wallid + 1);
						walls[wallid].shade = sectnum.floorshade;
						walls[wallid].line = line;
						walls[wallid].prepareTextures(map, line);									
						walls[wallid].lotag = map.linedefs[line].sector_Tag;
						walls[wallid].hitag = map.linedefs[line].special_Type;
						if((map.linedefs[line].flags & 1) == 1) walls[wallid].cstat |= 1;	
					
						wallid = walls[wallid].point2;
						walls[wallid]= new walltype();
						walls[wallid].wallid = wallid;
						walls[wallid].x = map.vertexes[map.linedefs[line].end_Vertex].x << 4;
						walls[wallid].y = -map.vertexes[map.linedefs[line].end_Vertex].y << 4;		
						walls[wallid].point2 = (short) (wallid + 1);
					// add wall to second sector
													
						wallid = walls[wallid].point2;
						Vertex cen = getCenter(map, line);
						int x = cen.x << 4;
						int y = -cen.y << 4;
					
						int sx = map.vertexes[map.linedefs[line].start_Vertex].x << 4;
						int sy = -map.vertexes[map.linedefs[line].start_Vertex].y << 4;
						int ex = map.vertexes[map.linedefs[line].end_Vertex].x << 4;
						int ey = -map.vertexes[map.linedefs[line].end_Vertex].y << 4;
					
						int vx = ex - sx;
						int vy = ey - sy;
						// len is the line's length divided by 32, so (vx, vy) becomes a vector 32
						// units long along the line: a line from (0, 0) to (1024, 0) gives (32,
						// 0).
						double len = Math.sqrt(vx*vx + vy*vy)/32;
						vx = (int) (vx/len);
						vy = (int) (vy/len);
					
						walls[wallid]= new walltype();
						walls[wallid].wallid = wallid;					
						// Adding (-vy, vx) turns that vector a quarter turn, so for the example
						// line the third corner is (512, 32).
						walls[wallid].x = x - vy ;					// find cross vector
						walls[wallid].y = y + vx ;
						walls[wallid].point2 = (short) pos;
						
						sectnum.wallnum += 3;
					
						if(!added) outsectors.add(sectnum);
					
					// add second sector from this new wall
						int lastwall = sectnum.wallptr + sectnum.wallnum - 1;
						for(int s = index + 1; s < outsectors.size(); s++) {
							sectortype sec = outsectors.get(s);
							int startw = sec.wallptr;
							int endw = startw + sec.wallnum - 1;
							lastwall = endw;
						}
					
						// flipwalls(pos, pos + 2) swaps only the first two corners, which is
						// enough to reverse a triangle's direction.
						if(clockdir((short) pos) == 0) {
							flipwalls(pos, pos + 2);
						}	
						// The second sector copies sectnum's plane data and gets three walls
						// placed after the last wall of all pieces. They are copied from the
						// triangle in reverse, so the second sector winds the other way, and they
						// lose their textures, tags, cstat and line.
						sectortype secondsector = sectnum.copy();				//new sector - copy of split sector
						secondsector.wallptr = (short) (lastwall + 1);
						secondsector.wallnum = 3;
						secondsector.sectorid = outsectors.size() + 1;
					
						int s = secondsector.wallptr;
						int e = s + secondsector.wallnum - 1;
						for(int i = s; i <= e; i++) {
							// wallid counts down from the triangle's last wall, so walls[s]
							// receives that wall and walls[e] the triangle's first.
							walls[i] = walls[wallid--].copy();
							if(walls[i].line > 0 && (map.linedefs[line].flags & 1) == 1) walls[i-1].cstat |= 1;
							walls[i].upper_tex = 0;
							walls[i].lower_tex = 0;
							walls[i].middle_tex = 0;
							walls[i].b_upper_tex = 0;
							walls[i].b_lower_tex = 0;
							walls[i].b_middle_tex = 0;
							walls[i].line = -1;
							walls[i].lotag = 0;
							walls[i].hitag = 0;
							walls[i].cstat = 0;
							walls[i].point2 = (short) (i+1);
						}	
						walls[e].point2 = (short) s;
						outsectors.add(secondsector);
						if(!removed[inner_ind]) inner_lines.remove(inner_ind);
					
						return outsectors;
					}  else {
						if(!removed[inner_ind]) inner_lines.remove(inner_ind);
						return outsectors;
					}
				}
				
				// splitting sector in two along the inner walls
				newnumwalls = danumwalls + snumwalls;
				// Cutting along the chain: the first piece takes the chain walls from snumwalls
				// on, then the original walls from splitendwall round to splitstartwall. The
				// second piece takes the chain reversed, then the walls from splitstartwall round
				// to splitendwall. Each piece closes its point2 back to its own first wall.
				danumwalls = newnumwalls;
				int m;
				for (m = splitendwall; m != splitstartwall; m = walls[m].point2) {
					walls[danumwalls] = walls[m].copy();
					walls[danumwalls].point2 = (short) (danumwalls + 1);
					danumwalls++;
				}
				walls[danumwalls - 1].point2 = (short) snumwalls;
				
				// The sector's other loops (holes) go to whichever piece contains them. loopinside
				// tests a wall of each loop against the first piece's loop at snumwalls: 1 sends
				// the loop to the first piece here, and 0 sends it to the second piece in the
				// later pass.
				int loopnum = loopnumofsector(sectnum, splitstartwall);
				int i = loopnum;
				// i remembers the last loop seen, so each loop is copied once, starting from its
				// first wall; the loop holding the split walls is excluded.
				for (int j = startwall; j <= endwall; j++) {
					int k = loopnumofsector(sectnum, (short) j);
					if (k != i && k != loopnum) {
						i = k;
						if (loopinside(walls[j].x, walls[j].y, (short) snumwalls) == 1) {
							danumwalls = do_while_copyloop1(j, j, danumwalls, danumwalls);
						}
					}
				}
				
				int secondstartwall = danumwalls;
				int c = 0;
				for (int j = newnumwalls; j > snumwalls; j--) {
					walls[danumwalls] = walls[j].copy();
					walls[danumwalls].point2 = (short) (danumwalls + 1);
					walls[danumwalls].cstat = 0;
					// The reversed chain walls take their textures again from the inner lines, in
					// the order firstinner + c.
					walls[danumwalls].prepareTextures(map, walls[firstinner + c].line);
					c++;
					danumwalls++;
				}
				for (m = splitstartwall; m != splitendwall; m = walls[m].point2) {
					walls[danumwalls] = walls[m].copy();
					walls[danumwalls].point2 = (short) (danumwalls + 1);
					danumwalls++;
				}
				walls[danumwalls - 1].point2 = (short) secondstartwall;
				
				i = loopnum = loopnumofsector(sectnum, splitstartwall);
				for (int j = startwall; j <= endwall; j++) {
					int k = loopnumofsector(sectnum, (short) j);
					if (k != i && k != loopnum) {
						i = k;
						if (loopinside(walls[j].x, walls[j].y, (short) snumwalls) == 0) {
							danumwalls = do_while_copyloop1(j, j, danumwalls, danumwalls);
						}
					}
				}
				
				sectortype firstsector = sectnum.copy();
				sectortype secondsector = sectnum.copy();
				firstsector.wallptr = (short) snumwalls;
				firstsector.wallnum = (short) (secondstartwall - snumwalls);
				firstsector.sectorid = outsectors.size();
				secondsector.wallptr = (short) secondstartwall;
				secondsector.wallnum = (short) (danumwalls - secondstartwall);
				secondsector.sectorid = outsectors.size() + 1;
				
				// Both pieces need at least three walls; otherwise the line is dropped and sectnum
				// keeps its walls.
				if (secondsector.wallnum >= 3 && firstsector.wallnum >= 3) {
					// removing walls of the split sector
					startwall = sectnum.wallptr;
					endwall = startwall + sectnum.wallnum - 1;
					// The original sector's walls are removed by moving everything above them down
					// by its wallnum. Then wallid is renumbered and every point2 at or above
					// startwall shifts by the same amount, so with 6 walls at 100 to 105, a piece
					// that started at 106 now starts at 100.
					int j = endwall - startwall + 1;
					int offs = -j;
					for (i = startwall; i < danumwalls + offs; i++) {
						walls[i] = walls[i - offs].copy();
					}
					danumwalls += offs;
					for (i = 0; i < danumwalls; i++) {
						walls[i].wallid = i;
						if (walls[i].point2 >= startwall) walls[i].point2 += offs;
					}
					outsectors.add(firstsector);
					outsectors.add(secondsector);
					int index = 0;
					for (int sind = 0; sind < outsectors.size(); sind++) {
						sectortype s = outsectors.get(sind);
						if (s == sectnum) {
							index = sind;
						}
					}
					// wallptr drops by sectnum.wallnum for sectnum's entry and every piece after
					// it; sectnum itself is then removed, leaving the two new pieces in its place.
					for (int sind = index; sind < outsectors.size(); sind++) {
						sectortype s = outsectors.get(sind);
						s.wallptr -= sectnum.wallnum;
					}
					outsectors.remove(sectnum);
					return outsectors;
				}
				log("bad inner line - sector wallnum < 3: " + inner);
				if(!removed[inner_ind]) inner_lines.remove(inner_ind);
				return outsectors;
			}
			cycle++;
		} while (cycle <= 2 * snumwalls);
		
		// No wall was reached, so the chain lies entirely inside the sector. forDelete maps each
		// used line to its successor, or to itself in the open case, and holds Integer objects, so
		// inner_lines.remove(forDelete[d]) removes by value, unlike remove(int).
		Integer[] forDelete = new Integer[MAXWALLS];
		boolean loop = false;
		start = map.linedefs[inner].start_Vertex;		
		
		// finding true or false loop
		for (int l = 0; l < inner_lines.size(); l++) {
			int line = inner_lines.get(l);
			int p = map.linedefs[line].end_Vertex;
			// The chain is closed when some inner line ends at the first line's start vertex.
			if (p == start) loop = true;
		}
		
		if (loop)
		{	
			boolean added = false;
			int index = -1;
			for (int sind = 0; sind < outsectors.size(); sind++) {
				sectortype s = outsectors.get(sind);
				if (s == sectnum) {
					index = sind;
					added = true;
				}
			}		// finding line to delete and shift walls from other sectors
			int line = inner;
			
			// Follows end-to-start links until a line repeats, counting each link in danumwalls;
			// this relies on every step finding a successor.
			while (forDelete[line] == null) {
				int p = map.linedefs[line].end_Vertex;
				for (Integer integer2 : inner_lines) {
					int line2 = (int) integer2;
					int p2 = map.linedefs[line2].start_Vertex;
					if (p == p2) {
						forDelete[line] = line2;
						danumwalls++;
						line = line2;
						break;
					}
				}
			}
		
			// Later pieces move up by the loop's wall count to make room directly after sectnum's
			// walls.
			for(int s = outsectors.size() - 1; s > index; s--) {
				sectortype sec = outsectors.get(s);
				int startw = sec.wallptr;
				int endw = startw + sec.wallnum - 1;
				for (int w = endw; w >= startw; w--) {
					walls[w + danumwalls] = walls[w].copy();
					walls[w + danumwalls].wallid += danumwalls;
					walls[w + danumwalls].point2 += danumwalls;
				}
				sec.wallptr += danumwalls;
			}
			
			int lastwall = sectnum.wallptr + sectnum.wallnum - 1;
			for(int s = index + 1; s < outsectors.size(); s++) {
				sectortype sec = outsectors.get(s);
				int startw = sec.wallptr;
				int endw = startw + sec.wallnum - 1;
				lastwall = endw;
			}
	
			// add new walls to subj sector
			int pos = sectnum.wallptr + sectnum.wallnum;
			
			// The loop is appended to sectnum as a new loop, with one wall per line at the line's
			// start vertex, closed back to pos.
			for(int count = 0; count < danumwalls; count++) {
				wallid = pos + count;
				walls[wallid]= new walltype();
				walls[wallid].wallid = wallid;
				walls[wallid].x = map.vertexes[map.linedefs[line].start_Vertex].x << 4;
				walls[wallid].y = -map.vertexes[map.linedefs[line].start_Vertex].y << 4;		
				walls[wallid].point2 = (short) (wallid + 1);
				walls[wallid].shade = sectnum.floorshade;
				walls[wallid].line = line;
				walls[wallid].prepareTextures(map, line);									
				walls[wallid].lotag = map.linedefs[line].sector_Tag;
				walls[wallid].hitag = map.linedefs[line].special_Type;
				line = forDelete[line];
			}		
		
			walls[wallid].point2 = (short) pos;
			sectnum.wallnum += danumwalls;
			
			if(lastwall < wallid) lastwall = wallid;
			
			if (!added) {
				outsectors.add(sectnum);
			}
			
			// If clockdir reports 0, the corner order of the new loop is reversed.
			if (clockdir((short) pos) == 0) {
				flipwalls(pos, pos + danumwalls);
			}
			
			for (int d = 0; d < forDelete.length; d++) {
				if (forDelete[d] != null) inner_lines.remove(forDelete[d]);
			}
			
			sectortype secondsector = sectnum.copy();				//new sector - copy of split sector
			secondsector.wallptr = (short) (lastwall + 1);
			secondsector.wallnum = (short) danumwalls;
			secondsector.sectorid = outsectors.size() + 1;
			
			// The second sector gets the same walls copied in reverse order, so it winds the other
			// way; each wall's loopnum is recorded first for the test below.
			int startloop = pos;
			int endloop = pos + danumwalls - 1;
			int newid = secondsector.wallptr;
			for( int i = endloop; i >= startloop; i--) {
				walls[i].loopnum = loopnumofsector(sectnum, i);
				walls[newid] = walls[i].copy();
				walls[newid].wallid = newid;
				walls[newid].point2 = (short) ( newid + 1);
				newid++;
			}
			walls[newid-1].point2 = secondsector.wallptr;
			outsectors.add(secondsector);
			
			int startw = sectnum.wallptr;
			int endw = sectnum.wallptr + sectnum.wallnum - 1;
			boolean addloop = false;
			boolean[] loopwalls = new boolean[MAXWALLS];
			int lastloopwall = 0;
			for (int i = startw; i <= endw; i++) {
			
				// Walls of sectnum that lie inside the new sector and whose current loop number
				// differs from their stored loopnum are copied after the new sector's walls. They
				// are then removed from sectnum by shifting the walls above them down, and later
				// pieces shift along.
				if (inside(walls[i].x, walls[i].y, secondsector) == 1) {
					if (loopnumofsector(sectnum, i) != walls[i].loopnum) {
						loopwalls[i] = true;
						if(lastloopwall < i) lastloopwall = i;
						addloop = true;
					}
					
				}
			}
			
			if(addloop) {	
			// copying loops
				pos = secondsector.wallptr + secondsector.wallnum;
				danumwalls = 0;
			//copy loopwalls to new secondsector
				for(int wi = 0; wi < loopwalls.length; wi++) {
					if (loopwalls[wi]) {
						wallid = pos + danumwalls;
						walls[wallid] = walls[wi].copy();
						walls[wallid].wallid = wallid;
						walls[wallid].point2 = (short) (wallid + 1);
						danumwalls++;
					}
				}
				walls[wallid].point2 = (short) pos;
				secondsector.wallnum += danumwalls;
				
			// shift walls
				if(!added) index = 0;
				startw = lastloopwall + 1;
				endw = sectnum.wallptr + sectnum.wallnum - 1;
				for (int w = startw; w <= endw; w++) {
					walls[w - danumwalls] = walls[w].copy();
					walls[w - danumwalls].wallid -= danumwalls;
					walls[w - danumwalls].point2 -= danumwalls;
				}
				sectnum.wallnum -= danumwalls;
			
				for(int s = index + 1; s < outsectors.size(); s++) {
					sectortype sec = outsectors.get(s);
					startw = sec.wallptr;
					endw = startw + sec.wallnum - 1;
					for (int w = startw; w <= endw; w++) {
						walls[w - danumwalls] = walls[w].copy();
						walls[w - danumwalls].wallid -= danumwalls;
						walls[w - danumwalls].point2 -= danumwalls;
					}
					sec.wallptr -= danumwalls;
				}			
			}
			log("loop", debug);
			return outsectors;
			
		} else {
			boolean added = false;
			int index = -1;
			for (int sind = 0; sind < outsectors.size(); sind++){
				sectortype s =  outsectors.get(sind);
				if (s == sectnum) {
					index = sind;
					added = true;
				}
			}	
			
			// finding opened loop
			int line = inner;
			// Open chain: first walk forward along start-at-end links to the chain's last line.
			// count goes back to 0 after each step, so the walk stops after 2 * size passes
			// without progress.
			int count = 0;
			while(count < 2*inner_lines.size()) {
				int p = map.linedefs[line].end_Vertex;
				for (Integer integer : inner_lines) {
					int line2 = (int) integer;
					int p2 = map.linedefs[line2].start_Vertex;
					if(p == p2) {
						line = line2;
						count = 0;
						break;
					}
				}
				count++;
			}
			
			int startLine = line;
			danumwalls = 1;
			int startVertex = map.linedefs[line].start_Vertex;
			
			boolean[] handled = new boolean[MAXWALLS];
			Integer[] nextLine = new Integer[MAXWALLS];
			int[] direction = new int[MAXWALLS];
			count = 0;
			// Then walk back from that line through any unhandled inner line sharing startVertex.
			// direction records which end the walk entered by (0 for end_Vertex, 1 for
			// start_Vertex), and startVertex moves to the line's other end.
			while(count < 2*inner_lines.size()){
				for (Integer integer : inner_lines) {
					int line2 = (int) integer;
					int p1 = map.linedefs[line2].end_Vertex;
					int p2 = map.linedefs[line2].start_Vertex;
					if(line != line2 && !handled[line2] && (startVertex == p1 || startVertex == p2)) {
					
						if(startVertex == p1) {
							direction[line2] = 0;
							startVertex = p2;
						} else if (startVertex == p2) {
							direction[line2] = 1;
							startVertex = p1;
						}
						danumwalls++;
						handled[line] = true;
						nextLine[line] = line2;
						line = line2;
						count = 0;
						break;
					}				
				}
				count++;
			}
			
		
			// shift walls in other sectors and selected sector
		
			for(int s = outsectors.size() - 1; s > index; s--) {
				// Room for the new walls: one per line plus a closing wall, or 3 when a single
				// line becomes a triangle.
				int offset = danumwalls;
				if(danumwalls > 1) offset++;
				else offset = 3;
				sectortype sec = outsectors.get(s);
				int startw = sec.wallptr;
				int endw = startw + sec.wallnum - 1;
				for (int w = endw; w >= startw; w--) {
					walls[w + offset] = walls[w].copy();
					walls[w + offset].wallid += offset;
					walls[w + offset].point2 += offset;
				}
				sec.wallptr += offset;
			}
			
			// add new walls to selected sector
			count = 0;
			line = startLine;		
			int pos = sectnum.wallptr + sectnum.wallnum;
			
			while (count < danumwalls) {
				wallid = pos + count;
				walls[wallid]= new walltype();
				walls[wallid].wallid = wallid;
				int vertex = map.linedefs[line].end_Vertex;
				// Each wall sits at the vertex where the walk entered its line, so consecutive
				// walls trace the chain.
				if(direction[line] == 1) {
					vertex = map.linedefs[line].start_Vertex;
				}
				walls[wallid].x = map.vertexes[vertex].x << 4;
				walls[wallid].y = -map.vertexes[vertex].y << 4;		
				walls[wallid].point2 = (short) (wallid + 1);
				walls[wallid].shade = sectnum.floorshade;
				walls[wallid].line = line;
				walls[wallid].prepareTextures(map, line);
				walls[wallid].lotag = map.linedefs[line].sector_Tag;
				walls[wallid].hitag = map.linedefs[line].special_Type;
				if((map.linedefs[line].flags & 1) == 1) walls[wallid].cstat |= 1;						
				forDelete[line] = line;
				if (nextLine[line] != null) {
					line = nextLine[line];
					count++;
					continue;
				} else 	if(danumwalls > 1) {
					// With more than one line, one extra wall at the chain's far end closes the
					// loop back to pos.
					wallid = pos + count + 1;
					walls[wallid]= new walltype();
					walls[wallid].wallid = wallid;
					walls[wallid].x = map.vertexes[startVertex].x << 4;
					walls[wallid].y = -map.vertexes[startVertex].y << 4;
					walls[wallid].point2 = (short) pos;
					danumwalls++;
				}
				break;		
			}				
			sectnum.wallnum += danumwalls;
			
			// A single line becomes a triangle from its two endpoints and a point 32 units off its
			// midpoint, built as in the two-loop case.
			if(danumwalls == 1)
			{
				int first = wallid;
				wallid = walls[wallid].point2;
				walls[wallid]= new walltype();
				walls[wallid].wallid = wallid;
				int vertex = map.linedefs[line].start_Vertex;
				if(direction[line] == 1) vertex = map.linedefs[line].end_Vertex;
				walls[wallid].x = map.vertexes[vertex].x << 4;
				walls[wallid].y = -map.vertexes[vertex].y << 4;		
				walls[wallid].point2 = (short) (wallid + 1);											
				
				wallid = walls[wallid].point2;
				Vertex cen = getCenter(map, line);				// line center, base of the third wall
				int x = cen.x << 4;
				int y = -cen.y << 4;
			
				int sx = map.vertexes[map.linedefs[line].start_Vertex].x << 4;
				int sy = -map.vertexes[map.linedefs[line].start_Vertex].y << 4;
				int ex = map.vertexes[map.linedefs[line].end_Vertex].x << 4;
				int ey = -map.vertexes[map.linedefs[line].end_Vertex].y << 4;
			
				int vx = ex - sx;
				int vy = ey - sy;
				double len = Math.sqrt(vx*vx + vy*vy)/32;
				vx = (int) (vx/len);
				vy = (int) (vy/len);			
				
				walls[wallid]= new walltype();
				walls[wallid].wallid = wallid;					
				walls[wallid].x = x - vy ;					// find cross vector
				walls[wallid].y = y + vx ;
				walls[wallid].point2 = (short) first;
				sectnum.wallnum += 2;
				danumwalls += 2;
			}		
			
			for (int d = 0; d < forDelete.length; d++) {
				if (forDelete[d] != null) {
					inner_lines.remove(forDelete[d]);
				}
			}
		
			if(!added) outsectors.add(sectnum);
		
		// add second sector from this new wall
			int lastwall = sectnum.wallptr + sectnum.wallnum - 1;
			for(int s = index + 1; s < outsectors.size(); s++) {
				sectortype sec = outsectors.get(s);
				int startw = sec.wallptr;
				int endw = startw + sec.wallnum - 1;
				lastwall = endw;
			}
		
			if(clockdir((short) pos) == 0) {
				flipwalls(pos, pos + danumwalls);
			}	
	
			sectortype secondsector  = sectnum.copy();				//new sector - copy of split sector
			secondsector.wallptr = (short) (lastwall + 1);
			secondsector.wallnum = (short) danumwalls;
			secondsector.sectorid = outsectors.size() + 1;
		
			// Same reversed copy as in the two-loop case, with textures, tags and cstat cleared.
			int s = secondsector.wallptr;
			int e = s + secondsector.wallnum - 1;
			for(int i = s; i <= e; i++) {
				walls[i] = walls[wallid--].copy();
				walls[i].point2 = (short) (i + 1);
				if(walls[i].line > 0 && (map.linedefs[line].flags & 1) == 1) walls[i-1].cstat |= 1;
				walls[i].upper_tex = 0;
				walls[i].lower_tex = 0;
				walls[i].middle_tex = 0;
				walls[i].b_upper_tex = 0;
				walls[i].b_lower_tex = 0;
				walls[i].b_middle_tex = 0;	
				walls[i].line = -1;
				walls[i].lotag = 0;
				walls[i].hitag = 0;
				walls[i].cstat = 0;
			}	
			walls[e].point2 = (short) s;
			outsectors.add(secondsector);
			// A chain whose first line never became a wall is only reported, as a special line or
			// as one with a middle texture.
			if(forDelete[inner] == null) {
					if(map.linedefs[inner].special_Type > 0) {
						log("bad inner line - no walls: " + inner);
					}
					int t = Textures.getWalls_tex(map.sidedefs[map.linedefs[inner].right_Sidedef].middle_tex);
					if(t > 0) {
						log("bad inner texture            : " + inner);
					}
					return outsectors;
				}
			return outsectors;
		}
	}
	
	/**
	 * Copies the loop from startwall, following point2 until it returns to endwall, into
	 * consecutive slots from danumwalls; callers pass the same wall for both ends, so the whole
	 * loop is copied. Each copy points to the next slot and the last one to lastpoint2 unless that
	 * is negative. Returns the next free slot.
	 */
	public int do_while_copyloop1(int startwall, int endwall, int danumwalls, int lastpoint2) {
		int m = startwall;
		do {
			walls[danumwalls] = walls[m].copy();
			walls[danumwalls].point2 = (short) (danumwalls + 1);
			danumwalls++;
			m = walls[m].point2;
		} while (m != endwall);
		if(lastpoint2 >= 0) {
			walls[danumwalls - 1].point2 = (short) lastpoint2;
		}
		return danumwalls;
	}
	
	/**
	 * Returns 1 when (x, y) is inside output sector sectnum, 0 when not, and -1 for an index
	 * outside 0 to sectors_list.size() - 1. It reads sectors[], so it matches sectors_list only
	 * after convert replaced the array. Crossings to the left of the point flip cnt's sign bit:
	 * for the square (0,0)-(10,10), point (5, 5) meets x offsets 5 and -5, giving -2, so inside;
	 * point (15, 5) meets -5 and -15, giving a positive value, so outside.
	 */
	public int inside(int x, int y, short sectnum) {	
		if ( (sectnum >= 0) && (sectnum < sectors_list.size()) ) {
			int cnt = 0;
			int wallid = sectors[sectnum].wallptr;
			int i = sectors[sectnum].wallnum;
			do {
			   walltype wal = walls[wallid];
			   // A null slot is skipped but still counts against wallnum, which must be at least 1
			   // because the do-while decrements before testing.
			   if(wal != null) {
				   int y1 = wal.y - y;
				   int y2 = walls[wal.point2].y - y;
				   // (y1 ^ y2) < 0 only when the ends lie on opposite sides of y, with an end
				   // exactly at y counting as the non-negative side.
				   if ((y1 ^ y2) < 0) {
					   int x1 = wal.x - x, x2 = walls[wal.point2].x - x;
					   // When both ends are on the same side of x, the sign of x1 alone says
					   // whether the crossing lies left of the point; otherwise the cross product,
					   // XORed with y2, gives that side.
					   if ((x1 ^ x2) >= 0)
						   cnt ^= x1;
					   else
						   cnt ^= (x1*y2-x2*y1) ^ y2;
				   }
				}
				wallid++;
			} while (--i != 0);
			return (cnt >>> (Integer.SIZE - 1));
		}
		return -1;
	}
	
	/**
	 * Same test against a sectortype that need not be in sectors, such as a piece during
	 * splitting; there is no range check, so wallptr and wallnum must describe filled slots.
	 */
	public int inside(int x, int y, sectortype sectnum) {	

		int cnt = 0;
		int wallid = sectnum.wallptr;
		int i = sectnum.wallnum;
		do {
		   walltype wal = walls[wallid];
		   if(wal != null) {
			   int y1 = wal.y - y;
			   int y2 = walls[wal.point2].y - y;
			   if ((y1 ^ y2) < 0) {
				   int x1 = wal.x - x, x2 = walls[wal.point2].x - x;
				   if ((x1 ^ x2) >= 0)
					   cnt ^= x1;
				   else
					   cnt ^= (x1*y2-x2*y1) ^ y2;
			   }
			}
			wallid++;
		} while (--i != 0);
		return (cnt >>> (Integer.SIZE - 1));
	}
	
	/**
	 * Clears wall i's links, then scans every wall of every output sector for one running between
	 * the same two points in the opposite direction, and links the pair both ways when it belongs
	 * to another sector. Coordinates must match exactly, and the last match wins. Each call scans
	 * all walls, so linking the whole map grows with the square of the wall count.
	 */
	public void updatesectors(short i, short sectnum) {
		int x1 = walls[i].x;
		int y1 = walls[i].y;
		int point2 = walls[i].point2;
		int x2 = walls[point2].x;
		int y2 = walls[point2].y;
		walls[i].nextsector = -1;
		walls[i].nextwall = -1;
	    
		for (int j = 0; j < numsectors; j++) {
		    int startwall = sectors[j].wallptr;
		    int endwall = startwall + sectors[j].wallnum - 1;
		    for (int k = startwall; k <= endwall; k++) {
		    	if (walls[k].x == x2 && walls[k].y == y2 && walls[walls[k].point2].x == x1 && walls[walls[k].point2].y == y1) {
		    		if (j != sectnum) {
		    			walls[i].nextsector = (short) j;
		    			walls[i].nextwall = (short) k;
		    			walls[k].nextsector = sectnum;
		    			walls[k].nextwall = i;
		    		}
		    	}
		    }
		}
	}	
	
	/**
	 * Counts how often each line number occurs; any entry at or above wallnum throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] indexCount(List<Integer> lineind, int wallnum) {
		int counter[] = new int[wallnum];
		for (int line : lineind) {
			counter[line]++;
		}
		return counter;
	}
	
	/**
	 * Reverses the corner order of slots numwalls to newnumwalls - 1 by swapping from both ends
	 * inward, while point2 links stay, so the loop runs the other way. With 10 and 13, only slots
	 * 10 and 12 swap, and 11 stays in the middle.
	 */
	public void flipwalls(int numwalls, int newnumwalls) {

		int nume = newnumwalls - numwalls;
		for (int i=numwalls; i<numwalls+(nume>>1); i++) {
			int j = numwalls+newnumwalls-i-1;
			swapwall(walls[i], walls[j]);
		}
	 }
	
	/**
	 * Only coordinates move; textures, tags and links stay with their slots.
	 */
	public void swapwall(walltype wall1, walltype wall2) {
		
		int tmp = wall2.x;	 wall2.x = wall1.x;	 wall1.x = tmp;
		tmp = wall2.y;	 wall2.y = wall1.y;	 wall1.y = tmp;
	}
	

	/**
	 * Picks the wall whose point2 has the smallest x, so that leftmost corner is the middle of
	 * three consecutive corners, then reads the winding as in the other clockdir. For corners
	 * (0,0), (10,0), (0,10) in loop order, the middle is (0,10), no y rule applies, and (10 - 0) *
	 * (0 - 10) - 0 = -100 < 0 gives 0. The i < MAXWALLS test ends the walk if the loop never
	 * returns to wallstart.
	 */
	public int clockdir(short wallstart) { //Returns: 0 is counter-clockwise, 1 is clockwise
		long minx = Integer.MAX_VALUE, themin = -1;
		int i = wallstart - 1;
		do {
			i++;
			if (walls[walls[i].point2].x < minx) {
				minx = walls[walls[i].point2].x; themin = i; }
		} while (walls[i].point2 != wallstart && i < MAXWALLS);
		long x0 = walls[(int) themin].x;
		long y0 = walls[(int) themin].y;
		long x1 = walls[walls[(int) themin].point2].x;
		long y1 = walls[walls[(int) themin].point2].y;
		long x2 = walls[walls[walls[(int) themin].point2].point2].x;
		long y2 = walls[walls[walls[(int) themin].point2].point2].y;

		if (y1 >= y2 && y1 <= y0) return 0;
		if (y1 >= y0 && y1 <= y2) return 1;
		long templong = (x0 - x1) * (y2 - y1) - (x2 - x1) * (y0 - y1);
		if (templong < 0) return 0;
		return 1;	
	}
	
	/**
	 * Tests (x, y) against the single loop starting at startwall. cnt starts at the loop's
	 * clockdir value and flips for each edge that crosses the point's y with templong <= 0, so the
	 * result combines winding and crossing parity.
	 */
	public int loopinside(long x, long y, short startwall) {

		long x1, y1, x2, y2, templong;
	
		int i = startwall, cnt = clockdir(startwall);
		do {
			x1 = walls[i].x;
			x2 = walls[walls[i].point2].x;
			// In a do-while, continue still evaluates the loop condition, so a skipped edge still
			// advances i to its point2.
			if ((x1 < x) && (x2 < x)) continue;
	
			y1 = walls[i].y;
			y2 = walls[walls[i].point2].y;
			if (y1 > y2) {
				templong = x1; x1 = x2; x2 = templong;
				templong = y1; y1 = y2; y2 = templong;
			}
			if ((y1 <= y) && (y2 > y)) {
				templong = (x1 - x) * (y - y2) + (x2 - x) * (y1 - y);
				if (templong <= 0) cnt ^= 1;
			}
		}
		while ((i = walls[i].point2) != startwall);
		return (cnt);
	}
	
	/**
	 * Counts loop ends before wallnum, since a wall whose point2 is below its own index closes a
	 * loop. For walls 0 to 3 (wall 3 pointing to 0) and 4 to 6, wall 5 is in loop 1; a wall
	 * outside the sector gives -1.
	 */
	public int loopnumofsector(sectortype sectnum, int wallnum) {
		int i;
		int numloops = 0;
		int startwall = sectnum.wallptr;
		int endwall = startwall + sectnum.wallnum;
		for(i=startwall;i<endwall; i++) {
			if (i == wallnum) return(numloops);
			if (walls[i].point2 < i) numloops++;
		}
		return(-1);
	}
	
	/**
	 * Stores walls[wallid2].copy() in slot wallid1; setfirstwall moves walls through the scratch
	 * slots with it.
	 */
	public void Bmemcpy(int wallid1, int wallid2) {
		 walls[wallid1] = walls[wallid2].copy();
	}	
	
	/**
	 * Reorders a sector's walls so newfirstwall becomes wallptr, using slots from numwalls upward
	 * as scratch, so numwalls plus the sector's wallnum must fit in MAXWALLS. If the wall is in a
	 * later loop, the whole sector is first rotated so that loop comes first. The first loop is
	 * then rotated so the wall leads, and partner walls' nextwall values are repointed. A wall
	 * outside the sector leaves everything as it is.
	 */
	public void setfirstwall(int sectnum, int newfirstwall) {

		int startwall = sectors[sectnum].wallptr;
		int danumwalls = sectors[sectnum].wallnum;
		int endwall = startwall+danumwalls;
		if(newfirstwall < startwall || newfirstwall >= startwall+danumwalls) {
			return;
		}
		int i;
		for(i=0;i<danumwalls;i++) Bmemcpy(i+numwalls,i+startwall);

		int numwallsofloop = 0;
		// numwallsofloop is the length of the loop holding newfirstwall, found by following point2
		// around it.
		i = newfirstwall;
		do {
			numwallsofloop++;
			i = walls[i].point2;
		} while (i != newfirstwall);

		int k;
		int dagoalloop = loopnumofsector(sectors[sectnum], newfirstwall);
		if (dagoalloop > 0) {
			int j;
			for(j=0;loopnumofsector(sectors[sectnum],j+startwall) != dagoalloop;j++) {}
			for(i=0;i<danumwalls;i++) {
				k = i+j;
				if (k >= danumwalls) k -= danumwalls;
				Bmemcpy(startwall+i,numwalls+k);
				walls[startwall+i].point2 += danumwalls-startwall-j;
				if (walls[startwall+i].point2 >= danumwalls) walls[startwall+i].point2 -= danumwalls;
				walls[startwall+i].point2 += startwall;
			}
			newfirstwall += danumwalls-j;
			if (newfirstwall >= startwall+danumwalls) newfirstwall -= danumwalls;
		}

		for(i=0;i<numwallsofloop;i++) Bmemcpy(i+numwalls,i+startwall);
		// Rotation with remapped point2: for one loop at 10 to 13 and newfirstwall 12, slot 10
		// gets wall 12, and its point2 of 13 becomes 13 + 4 - 12 = 5, minus 4 is 1, plus 10 is 11.
		for(i=0;i<numwallsofloop;i++) {
			k = i+newfirstwall-startwall;
			if (k >= numwallsofloop) k -= numwallsofloop;
			Bmemcpy(startwall+i,numwalls+k);
			walls[startwall+i].point2 += numwallsofloop-newfirstwall;
			if (walls[startwall+i].point2 >= numwallsofloop) walls[startwall+i].point2 -= numwallsofloop;
			walls[startwall+i].point2 += startwall;
		}

		// Each partner wall is pointed back at its wall's new slot.
		for(i=startwall; i<endwall; i++) {
			if (walls[i].nextwall >= 0) walls[walls[i].nextwall].nextwall = (short) i;
		} 
	}
	
/**
 * Maps the source special stored in wall i's hitag to a mechanics helper. Specials that share a
 * helper and arguments fall through to one call, and unlisted values do nothing. simple_door acts
 * on the sector behind the wall, while the helpers ending in _switch act on every sector whose
 * hitag equals the wall's lotag.
 */
public void linedef_types(Doommap map, int i) {
		
		int type = walls[i].hitag;
		switch (type) {
			case 1:
				simple_door(i, walls[i].nextsector, false, true, 0);
				break;
			case 2:
			case 86:
			case 103:
				door_switch(i, false, false, 0);
				break;
			case 3:
			case 16:
			case 50:
			case 75:
			case 76:
				door_switch(i, false, false, 0);
				break;
			case 4:
			case 29:
			case 90:
				door_switch(i, false, true, 0);
				break;
			case 5:
			case 24:
			case 64:
			case 91:
				floorup_switch(i, 5, false, false, true, map);
				break;
			case 6:
			case 25:
			case 41:
			case 73:
			case 77:
			case 141:
				ceiling_switch(i, 0);
				break;
			case 7:
				stairs_switch(map, i, 8);
				break;
			case 8:
				stairs_wall(map, i, 8);
				break;
			case 9:
				switch_donut(i);
				break;
			case 10:
			case 21:
				floordw_switch(i, 0, false, false, true, map);
				break;
			case 11:
			case 51:
				// Only with dukeres: a button sprite at the wall's midpoint at floorz - (5 << 10),
				// above the floor since smaller z is higher, facing along get_wallAngle. Type 51
				// gets lotag 31 and pal 15, type 11 gets lotag -1.
				if(dukeres){
					int x1 = walls[i].x;
					int y1 = walls[i].y;
					int x2 = walls[walls[i].point2].x;
					int y2 = walls[walls[i].point2].y;
						
					int spr_x = (x1+x2)/2;
					int spr_y = (y1+y2)/2;
					spritetype button = new spritetype();
					
					int sect = walls[i].sectorid;
					button.sectnum = (short) sect;
					button.x = spr_x;
					button.y = spr_y;
					button.z = sectors[sect].floorz - (5 << 10);
					button.picnum = 142;

					if(type == 51) {
						int level = 32 - 1;
						button.lotag = (short) level;
						button.pal = 15;
					} else button.lotag = -1;
					button.xrepeat = 16;
					button.yrepeat = 16;
					button.cstat = 0x0050;
							
					button.ang = get_wallAngle(i);
					sprites_list.add(button);					
				}
				break;
			case 12:
			case 80:
				light_switch(i, 2);
				break;
			case 13:
			case 81:
			case 138:
				light_switch(i, 255);
				break;
			case 14:
				floorup_switch(i, 8, true, false, false, map);
				break;
			case 15:
				floorup_switch(i, 7, true, false, false, map);
				break;
			case 17:
				light_switch(i, 3);
				break;
			case 18:
				floorup_switch(i, 4, false, false, false, map);
				break;
			case 19:
			case 102:
				floordw_switch(i, 1, false, false, false, map);
				break;
			case 20:
			case 22:
				floorup_switch(i, 4, true, false, false, map);
				break;
			case 23:
			case 38:
				floordw_switch(i, 0, false, false, false, map);
				break;
			case 26:
				simple_door(i, walls[i].nextsector, false, true, 1);
				break;
			case 27:
				simple_door(i, walls[i].nextsector, false, true, 2);
				break;
			case 28:
				simple_door(i, walls[i].nextsector, false, true, 3);
				break;
			case 30:
			case 96:
				floorup_switch(i, 12, true, false, true, map);
				break;
			case 31:
				simple_door(i, walls[i].nextsector, false, false, 0);
				break;
			case 32:
				simple_door(i, walls[i].nextsector, false, false, 1);
				break;
			case 33:
				simple_door(i, walls[i].nextsector, false, false, 3);
				break;
			case 34:
				simple_door(i, walls[i].nextsector, false, false, 2);
				break;
			case 35:
			case 79:
				light_switch(i, 35);
				break;
			case 36:
				floordw_switch(i, 3, false, false, false, map);
				break;
			case 37:
				floordw_switch(i, 0, true, false, false, map);
				break;
			case 40:
				ceiling_up_switch(i);
				break;
			case 42:
				door_switch(i, false, false, 0);
				break;
			case 43:
				ceiling_switch(i, 0);
				break;
			case 44:
			case 49:
			case 72:
				ceiling_switch(i, 2048);
				break;
			case 45:
			case 83:
				floordw_switch(i, 1, false, false, true, map);
				break;
			case 46:
				door_switch(i, false, false, 0);
				break;
			case 47:
				floorup_switch(i, 4, true, false, false, map);
				break;
			case 53:
			case 87:
				moving_floor(i);
				break;
			case 55:
			case 56:
				floorup_switch(i, 6, false, false, false, map);
				break;
			case 58:
			case 92:
				floorup_switch(i, 7, false, false, false, map);
				break;
			case 59:
				floorup_switch(i, 7, true, false, false, map);
				break;
			case 60:
			case 82:
				floordw_switch(i, 0, false, false, true, map);
				break;
			case 61:
				door_switch(i, false, false, 0);
				break;
			case 62:
			case 88:
				floordw_switch(i, 0, false, false, true, map);
				break;
			case 63:
				door_switch(i, false, true, 0);
				break;
			case 65:
			case 94:
				floorup_switch(i, 6, false, false, true, map);
				break;
			case 66:
				floorup_switch(i, 8, true, false, true, map);
				break;
			case 67:
				floorup_switch(i, 7, true, false, true, map);
				break;
			case 68:
				floorup_switch(i, 4, true, false, true, map);
				break;
			case 69:
				floorup_switch(i, 4, false, false, true, map);
				break;
			case 70:
			case 98:
				floordw_switch(i, 3, false, true, false, map);
				break;
			case 71:
				floordw_switch(i, 3, false, true, true, map);
				break;
			case 84:
				floordw_switch(i, 0, true, false, true, map);
				break;
			case 93:
				floorup_switch(i, 7, true, false, false, map);
				break;
			case 95:
				floorup_switch(i, 4, true, false, true, map);
				break;
			case 99:
				door_switch(i, true, true, 1);
				break;
			case 100:
				stairs_wall(map, i, 16);
				break;
			case 101:
				floorup_switch(i, 5, false, false, false, map);
				break;
			case 104:
				light_switch(i, 1);
				break;
			case 105:
			case 108:
			case 111:
				door_switch(i, true, true, 0);
				break;
			case 106:
			case 109:
			case 112:
				door_switch(i, true, false, 0);
				break;
			case 107:
			case 113:
				door_switch(i, true, false, 0);
				break;
			case 110:
			case 116:
				door_switch(i, true, false, 0);
				break;
			case 114:
				door_switch(i, true, true, 0);
				break;
			case 115:
				door_switch(i, true, false, 0);
				break;
			case 117:
				simple_door(i, walls[i].nextsector, true, true, 0);
				break;
			case 118:
				simple_door(i, walls[i].nextsector, true, false, 0);
				break;
			case 119:
			case 128:
				floorup_switch(i, 4, false, false, true, map);
				break;
			case 120:
			case 123:
				floordw_switch(i, 0, false, true, true, map);
				break;
			case 121:
			case 122:
				floordw_switch(i, 0, false, true, true, map);
				break;
			case 127:
				stairs_switch(map, i, 16);
				break;
			case 129:
			case 132:
				floorup_switch(i, 4, false, true, true, map);
				break;
			case 130:
			case 131:
				floorup_switch(i, 4, false, true, false, map);
				break;
			case 133:
				door_switch(i, true, true, 1);
				break;
			case 134:
				door_switch(i, true, true, 3);
				break;
			case 135:
				door_switch(i, true, true, 3);
				break;
			case 136:
				door_switch(i, true, true, 2);
				break;
			case 137:
				door_switch(i, true, true, 2);
				break;
			case 139:
				light_switch(i, 0);
				break;
			case 140:
				floorup_switch(i, 9, false, false, false, map);
				break;
			default:
				break;
			}	
	}
	
	/**
	 * For each sector tagged like the wall, adds an insertLE sprite at a point inside it with the
	 * tag as hitag. light picks the lotag and zvel pair: 0 gives (24, 8), 255 (0, 8), 35 (20, 8),
	 * 1 (0, 7), 2 (0, 6), 3 (0, 9); any other value adds nothing.
	 */
	public void light_switch(int i, int light) {
		int tag = walls[i].lotag;
		for (int s = 0; s < numsectors; s++) {
			if (tag == sectors[s].hitag) {		
				Point2D c = getPoint(s);
				int x = (int) c.x;
				int y = (int) c.y;
				if(light == 0) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 24, tag, 8));
				if (light == 255) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 0, tag, 8));
				if (light == 35) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 20, tag, 8));
				if (light == 1) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 0, tag, 7));
				if (light == 2) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 0, tag, 6));
				if (light == 3) sprites_list.add(insertLE(x, y, sectors[s].floorz, s, 0, tag, 9));
			}	
		}		
	}
	
	/**
	 * Starts a staircase in every sector whose hitag equals the wall's lotag.
	 */
	public void stairs_switch(Doommap map, int wallid, int stairsize) {
		int tag = walls[wallid].lotag;
		for (int s = 0; s < numsectors; s++) {
			if (tag == sectors[s].hitag) {
				stairs(map, wallid, s, stairsize);
			}	
		}
	}	
	
	/**
	 * With a tag this acts like stairs_switch; with lotag 0 it builds the stairs from the sector
	 * behind the wall, if there is one.
	 */
	public void stairs_wall(Doommap map, int wallid, int stairsize) {
		int tag = walls[wallid].lotag;
		if (tag != 0) {
			for (int s = 0; s < numsectors; s++) {
				if (tag == sectors[s].hitag) {
					stairs(map, wallid, s, stairsize);
				}	
			}
		} else {
			int s = walls[wallid].nextsector;
			if(s != -1)	{
				stairs(map, wallid, s, stairsize);	
			}		
		}
	}
	
	/**
	 * Builds a staircase from sector s. Its floor target is stairsize units above its original
	 * floor (oldz - (stairsize << 8), so 8 gives 2048 higher, since smaller z is higher). Each
	 * further step is a sector across a flagged line of the current one with the same floor
	 * picnum, placed one more stairsize higher. Every step gets a mover, or with dukeres an
	 * effector and activator, plus a speed sprite for stairsize 16, all carrying the wall's tag.
	 * If s is already a floor, the wall just takes its hitag.
	 */
	public void stairs(Doommap map, int wallid, int s, int stairsize) {
		if(s != -1 && !sectors[s].isFloor) {			
			int tag = walls[wallid].lotag;						
			int cycle = 0;			
			int nextsec = s;
			int height = sectors[s].oldz - (stairsize << 8);
			Point2D c = getPoint(s);
			int x = (int) c.x;
			int y = (int) c.y;
			if(!dukeres) {
				spritetype sp = insertDoorMover(x, y, height, s, 31, tag, 1536);
				sp.zvel = 3;
				sprites_list.add(sp);
				} 
			else {
				sprites_list.add(insertActivator(x, y, height, s, tag));
				sprites_list.add(insertEffector(x, y, height, s, 31, 0, 1536));
				if (stairsize == 16) sprites_list.add(insertGPSpeed(x, y, height, s, 2048));
				}	
			sectors[s].isFloor = true;
			while (nextsec != -1) {
				boolean ok = false;
				do {
					ok = false;
					int tsec = -1;
					// The current step's floor picnum decides which neighbour continues the
					// stairs.
					int texture = sectors[s].floorpicnum;
					int arr[] = new int[sectors[s].lineind.size()];
					for(int l = 0; l < sectors[s].lineind.size(); l++) {
						arr[l] = (int) sectors[s].lineind.get(l);
					}		//sorting line indexes
					// Lines are visited in ascending linedef order, and only the first wallnum of
					// them.
					Arrays.sort(arr); // starting from first line
					cycle++;
					for(int i= 0; i < sectors[s].wallnum; i++) {
						int line =  arr[i];
						// Only lines with flag 0x0004 are followed; tsec is the output sector
						// whose source sector lies on the line's right side.
						if((map.linedefs[line].flags & 0x0004) == 4) {
							for(int sec = 0; sec < sectors.length; sec++ ) {
								if(sectors[sec].doomsecnum == map.sidedefs[map.linedefs[line].right_Sidedef].sector) tsec = sec;
							}
							// cycle counts passes since the last step, and after more than three
							// the stairs end.
							if(cycle > 3) {
								nextsec = -1;
								ok = true;
							}
							// When the right side is the current step, the next candidate is the
							// output sector on the line's left side.
							if(s == tsec) {
								for(int sec = 0; sec < sectors.length; sec++ ) {
									if(sectors[sec].doomsecnum == map.sidedefs[map.linedefs[line].left_Sidedef].sector) tsec = sec;
								}
								if(sectors[tsec].floorpicnum == texture) {
									height -= (stairsize << 8);
									if(!sectors[tsec].isDoor) {
										c = getPoint(tsec);
										x = (int) c.x;
										y = (int) c.y;
										if(!dukeres) {
											spritetype sp = insertDoorMover(x, y, height, tsec, 31, tag, 1536);
											sp.zvel = 3;
											sprites_list.add(sp);
											} else {
												sprites_list.add(insertEffector(x, y, height, tsec, 31, 0, 1536));
												sprites_list.add(insertActivator(x, y, height, tsec, tag));
												if (stairsize == 16) sprites_list.add(insertGPSpeed(x, y, height, tsec, 2048));
											}
										// The new step is marked isDoor and becomes the current
										// sector, while the first step was marked isFloor.
										sectors[tsec].isDoor = true;
										s = tsec;
										nextsec = s;
										cycle = 0;
										ok = true;
										break;
										}
									else continue;
									}
								}
							}
						}
					}
				while(ok != true);
				}
			} else {
				// An existing stair start lends its hitag, so this wall triggers the same sprites.
				if(s != -1 && sectors[s].isFloor) walls[wallid].lotag = sectors[s].hitag;
			}	
	}

	/**
	 * Unless the sector is already a door, places a mover at floorz - z (z is 0 or 2048, which is
	 * 8 << 8) and marks the sector as a door with the wall's tag as its hitag. With dukeres, the
	 * activator sits at floorz and a button is added when insertButtons is set.
	 */
	public void ceiling_close(int i, int sectnum, int z) {		
		if(sectnum != -1 && !sectors[sectnum].isDoor) {
			Point2D c = getPoint(sectnum);
			int x = (int) c.x;
			int y = (int) c.y;
			int tag = walls[i].lotag;

			if(!dukeres) {
				sprites_list.add(insertDoorMover(x, y, sectors[sectnum].floorz - z, sectnum, 32, tag, 1536));
			} else {
				sprites_list.add(insertEffector(x, y, sectors[sectnum].floorz - z, sectnum, 32, 0, 1536));
				sprites_list.add(insertActivator(x, y, sectors[sectnum].floorz , sectnum, tag));
				if(insertButtons) sprites_list.add(insertButton(i, tag, 0));
			}
			
			sectors[sectnum].hitag = walls[i].lotag;
			sectors[sectnum].isDoor = true;
	
		}		
	}
	/**
	 * Returns the smallest z, the highest floor, among the neighbours across the sector's walls,
	 * or Integer.MAX_VALUE when it has none. The first pass walks walls in order: a neighbour
	 * already used as a moving floor sets spZ to its floorz and switches special on, and a
	 * non-moving neighbour whose floorz is above spZ switches it off and ends the pass. With
	 * special on, current floorz values are compared; otherwise oldz values are.
	 */
	public int findHEF(int sectnum) {
		int pointZ = Integer.MAX_VALUE;
		boolean special = false;
		int spZ = sectors[sectnum].oldz;
		
	// drop to neigbour floor
		for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){
		
			int nextsect = walls[w].nextsector;	
			if(nextsect != -1) {
				if(sectors[nextsect].isFloor || sectors[nextsect].isFloorUp) {
					spZ = sectors[nextsect].floorz;
					special = true;
				} else if (sectors[nextsect].floorz < spZ) {
					special = false;	
					break;
				}
			}		
		}
		// find high floor	
		for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){
			int nextsect = walls[w].nextsector;	
			if(nextsect != -1) {
				int z = sectors[nextsect].oldz;
				if(special) z = sectors[nextsect].floorz;
				if( pointZ > z) pointZ = z;
			}
		}
	
		return pointZ; 	
	}

	/**
	 * Same two passes as findHEF, but returns the largest z, the lowest neighbouring floor, or
	 * Integer.MIN_VALUE when there are no neighbours.
	 */
	public int findLEF(int sectnum) {
	
		int pointZ = Integer.MIN_VALUE;
		boolean special = false;
		int spZ = sectors[sectnum].oldz;
		
		// drop to neigbour floor
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){			
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
						if(sectors[nextsect].isFloor || sectors[nextsect].isFloorUp) {
							spZ = sectors[nextsect].floorz;
							special = true;
							}
				else if (sectors[nextsect].floorz < spZ) {
					special = false;	
					break;
					}
				}		
			}
					
		// find low floor
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
					int z = sectors[nextsect].oldz;
					if (special) z = sectors[nextsect].floorz;
					if( pointZ < z) pointZ = z;
					}
			}		
		return pointZ; 	
		}

	/**
	 * Returns the lowest neighbouring floor that is still above this sector's original floor,
	 * comparing oldz values only. With oldz -4096 and neighbours at -2048, -8192 and -6144 the
	 * result is -6144; Integer.MIN_VALUE means no neighbour is higher.
	 */
	public int find_nhEF(int sectnum) {
		int pointZ = Integer.MIN_VALUE;
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){
			
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
					int z = sectors[nextsect].oldz;
						if( sectors[sectnum].oldz > z && pointZ < z) pointZ = z;
					}
				}		
		return pointZ; 	
		}
	
	/**
	 * For each sector tagged like the wall that is not yet a moving floor, adds a mover whose z
	 * comes from findHEF. Sectors that are already moving floors only lend their hitag to the
	 * wall.
	 */
	public void moving_floor(int i) {
		int tag = walls[i].lotag;
		for (int s = 0; s < numsectors; s++) {
			if (tag == sectors[s].hitag) {
				if (s != -1 && !sectors[s].isFloor) {
							
					Point2D c = getPoint(s);
					int x = (int) c.x;
					int y =  (int) c.y;
					// A sector already used as a door gives the wall a fresh tag from tagcount,
					// and the sector's hitag follows it below, so the new sprites use a tag apart
					// from the door's.
					if(sectors[s].isDoor) {
						tag = tagcount;
						walls[i].lotag = (short) tag;
						tagcount++;
					}
					
					if(!dukeres) {
						sprites_list.add(insertDoorMover(x, y, findHEF(s), s, 31, tag, 1024));
					} else {
						
						int z = findHEF(s);
						sprites_list.add(insertEffector(x, y, z, s, 31, tag, 1024));
						sprites_list.add(insertActivator(x, y, z, s, tag));
						sprites_list.add(insertGPSpeed(x, y, z, s, 860));
						sprites_list.add(insertSFX(x, y, z, s, 166, 0));
					}
									
					sectors[s].hitag = walls[i].lotag;
					sectors[s].isFloor = true;
					} 
				else if (s != -1 && sectors[s].isFloor) walls[i].lotag = sectors[s].hitag;		
				}
			}	
	}		
	
		/**
		 * Turns sectnum into a floor moving to a target chosen by floor_type: 0 and 13 use
		 * findLEF, 1 uses findHEF, and 2 and 3 take those values minus 8 << 8 (8 units higher);
		 * any other type leaves the target at 0. If the target equals oldz nothing happens, and a
		 * target above the ceiling is clamped to ceilingz. The mover sprite carries whichever
		 * height the stored floor does not.
		 */
		public void floor_movingdown(int i, int sectnum,  int floor_type, boolean tex, boolean fast, boolean reuse, Doommap map){
			if(sectnum != -1 && !sectors[sectnum].isFloor) {
			
			int pointZ1 = 0;	
					
			if (floor_type == 0) pointZ1 = findLEF(sectnum);
			if (floor_type == 13) pointZ1 = findLEF(sectnum);
			if (floor_type == 1) pointZ1 = findHEF(sectnum);
			if (floor_type == 2) pointZ1 = findLEF(sectnum) - (8 << 8);
			if (floor_type == 3) pointZ1 = findHEF(sectnum) - (8 << 8);
			
			boolean up = false;
			if(pointZ1 < sectors[sectnum].oldz) up = true;
			
			if(sectors[sectnum].oldz == pointZ1) return;	//check if height is the same	
			if(pointZ1 < sectors[sectnum].ceilingz) pointZ1 = sectors[sectnum].ceilingz;
			Point2D c = getPoint(sectnum);
			int x = (int) c.x;
			int y =  (int) c.y;
			int tag = walls[i].lotag;
			
			// A sector already used as a door or as a rising floor gives the wall a fresh tag, so
			// this mechanism uses its own tag.
			if(sectors[sectnum].isDoor || sectors[sectnum].isFloorUp) {
				tag = tagcount;
				walls[i].lotag = (short) tag;
				tagcount++;
				}
			
			// Moving down, the sprite keeps the current floorz and the sector's floorz becomes the
			// target below; moving up, the sprite holds the target and floorz stays. tex marks the
			// sprite with pal 30.
			if(!dukeres) {
				if (!up) {
					spritetype s = insertDoorMover(x, y, sectors[sectnum].floorz, sectnum, 31, tag, 512);
					if(tex) s.pal = 30;
					sprites_list.add(s);
				} else {
					spritetype s = insertDoorMover(x, y, pointZ1, sectnum, 31, tag, 1536);
					if(tex) s.pal = 30;
					sprites_list.add(s);				
				}			
			} else {
				if (!up)  sprites_list.add(insertEffector(x, y, sectors[sectnum].floorz, sectnum, 31, 0, 512));
				else sprites_list.add(insertEffector(x, y, pointZ1, sectnum, 31, 0, 1536));
				sprites_list.add(insertActivator(x, y, sectors[sectnum].floorz, sectnum, tag));
				if(reuse) sprites_list.add(insertAutoclose(x, y, sectors[sectnum].floorz, sectnum, 120));
				if(insertButtons) sprites_list.add(insertButton(i, tag, 0));
				int lotag = 170;
				int hitag = 0;
				if (fast) lotag = 171;
				sprites_list.add(insertSFX(x, y, sectors[sectnum].floorz, sectnum, lotag, hitag));
			}				
			sectors[sectnum].hitag = walls[i].lotag;
			sectors[sectnum].isFloor = true;		
			
			if(!up) sectors[sectnum].floorz = pointZ1;		
		} else if (sectnum != -1 && sectors[sectnum].isFloor) {
			// An existing moving floor lends its hitag to the wall, and with insertButtons the
			// wall gets one more button.
			walls[i].lotag = sectors[sectnum].hitag;
			
//creating new button
			if(insertButtons) sprites_list.add(insertButton(i, walls[i].lotag, 0));			
		}
	}	
		
		/**
		 * Same scheme as floor_movingdown with upward targets: 13 uses findLEF and 4 uses
		 * find_nhEF; 7, 8, 9 and 12 raise oldz by 24, 32, 512 and 64 units; 6 and 5 go to 8 units
		 * below the ceiling or to the ceiling itself. Any other type leaves the target at 0. It
		 * marks isFloorUp, and only a door sector makes the wall take a fresh tag.
		 */
		public void floor_movingup(int i, int sectnum,  int floor_type, boolean tex, boolean fast, boolean reuse, Doommap map){
			if(sectnum != -1 && !sectors[sectnum].isFloor) {		
				int pointZ1 = 0;	
				
				if (floor_type == 13) pointZ1 = findLEF(sectnum);
				if (floor_type == 4) pointZ1 = find_nhEF(sectnum);
				if (floor_type == 7) pointZ1 = sectors[sectnum].oldz - (24 << 8); 
				if (floor_type == 8) pointZ1  = sectors[sectnum].oldz - (32 << 8);	 	
				if (floor_type == 9) pointZ1  = sectors[sectnum].oldz - (512 << 8);
				
				if (floor_type == 6) pointZ1 = sectors[sectnum].ceilingz + (8 << 8);	//move up to 8 units below ceiling	
				if (floor_type == 5) pointZ1 = sectors[sectnum].ceilingz;	//move up to ceiling	
				if (floor_type == 12) pointZ1  = sectors[sectnum].oldz - (64 << 8); 

				
				boolean up = false;
				if(pointZ1 < sectors[sectnum].oldz) up = true;
				
				if(sectors[sectnum].oldz == pointZ1) return;	//check if height is the same	
				// When find_nhEF finds nothing higher, it returns Integer.MIN_VALUE, and this
				// clamp turns that into ceilingz.
				if(pointZ1 < sectors[sectnum].ceilingz) pointZ1 = sectors[sectnum].ceilingz;		
				Point2D c = getPoint(sectnum);
				int x = (int) c.x;
				int y =  (int) c.y;
				int tag = walls[i].lotag;
				
				if(sectors[sectnum].isDoor) {
					tag = tagcount;
					walls[i].lotag = (short) tag;
					tagcount++;
				}
				
				if(!dukeres) {
					if (!up) {
						spritetype s = insertDoorMover(x, y, sectors[sectnum].floorz, sectnum, 31, tag, 512);
						if(tex) s.pal = 30;
						sprites_list.add(s);
					} else {
						spritetype s = insertDoorMover(x, y, pointZ1, sectnum, 31, tag, 1536);
						if(tex) s.pal = 30;
						sprites_list.add(s);				
					}			
				} else {
					if (!up)  sprites_list.add(insertEffector(x, y, sectors[sectnum].floorz, sectnum, 31, 0, 512));
					else sprites_list.add(insertEffector(x, y, pointZ1, sectnum, 31, 0, 1536));
					sprites_list.add(insertActivator(x, y, sectors[sectnum].floorz, sectnum, tag));
					if(reuse) sprites_list.add(insertAutoclose(x, y, sectors[sectnum].floorz, sectnum, 120));
					if(insertButtons) sprites_list.add(insertButton(i, tag, 0));		
					int lotag = 170;
					int hitag = 0;
					if (fast) lotag = 171;
					sprites_list.add(insertSFX(x, y, sectors[sectnum].floorz, sectnum, lotag, hitag));			
				}							
			
				sectors[sectnum].hitag = walls[i].lotag;
				sectors[sectnum].isFloorUp = true;
				
				if(!up) sectors[sectnum].floorz = pointZ1;
			} else if(sectnum != -1 && sectors[sectnum].isFloor) {
				walls[i].lotag = sectors[sectnum].hitag;
				
//creating new button
				if(insertButtons) sprites_list.add(insertButton(i, walls[i].lotag, 0));						
			}
	}		
		/**
		 * Applies floor_movingdown to every sector whose hitag equals the wall's lotag, which is
		 * read once before any helper changes it.
		 */
		public void floordw_switch(int i, int type, boolean tex, boolean fast, boolean reuse, Doommap map) { 
		int tag = walls[i].lotag;
		for(int s = 0; s < numsectors; s++){	
		
				if (tag == sectors[s].hitag) {
			
					floor_movingdown(i, s, type, tex, fast, reuse, map);
					}
				}						
	}
	
	/**
	 * Applies floor_movingup to every sector whose hitag equals the wall's lotag, read once before
	 * the loop.
	 */
	public void floorup_switch(int i, int type, boolean tex, boolean fast, boolean reuse, Doommap map){
		int tag = walls[i].lotag;
		for(int s = 0; s < numsectors; s++){	
											
			if (tag == sectors[s].hitag) {
				
					floor_movingup(i, s, type, tex, fast, reuse, map);
					}
				}						
	}
	
	/**
	 * Applies ceiling_close to every sector tagged like the wall.
	 */
	public void ceiling_switch(int i, int z) {
		int tag = walls[i].lotag;
		for(int s = 0; s < numsectors; s++){													
			if (tag == sectors[s].hitag) {
					ceiling_close(i, s, z);
					}
				}			
	}
	
	/**
	 * Applies ceiling_up to every sector tagged like the wall.
	 */
	public void ceiling_up_switch(int i) {
		int tag = walls[i].lotag;
		for(int s = 0; s < numsectors; s++){													
			if (tag == sectors[s].hitag) {
					ceiling_up(i, s);
					}
				}			
	}
	
	/**
	 * Raises the ceiling to the next higher neighbouring ceiling, which is the largest neighbour
	 * ceilingz still smaller than its own. The stored ceiling becomes that raised height, and the
	 * mover keeps the old one.
	 */
	public void ceiling_up(int i, int sectnum) {
		if(sectnum != -1 && !sectors[sectnum].isDoor) {
			Point2D c = getPoint(sectnum);
			int x = (int) c.x;
			int y =  (int) c.y;			
			int tag = walls[i].lotag;
		
			int pointZ1 = Integer.MIN_VALUE;
		// find next higher neighbour ceiling
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){
			
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
						int z = sectors[nextsect].ceilingz;
							if (sectors[sectnum].ceilingz > z && pointZ1 < z) pointZ1 = z;
					}
				}
			if (pointZ1 == Integer.MIN_VALUE) return;	//no higher neighbour ceiling to rise to
			int pointZ2 = sectors[sectnum].ceilingz;
			sectors[sectnum].ceilingz = pointZ1;
							
			if(!dukeres) {
				sprites_list.add(insertDoorMover(x, y, pointZ2, sectnum, 32, tag, 512));
			} else {
				sprites_list.add(insertEffector(x, y, pointZ2, sectnum, 32, tag, 512));
				sprites_list.add(insertActivator(x, y, pointZ2, sectnum, tag));
				sprites_list.add(insertGPSpeed(x, y, pointZ2, sectnum, 860));
				sprites_list.add(insertSFX(x, y, pointZ2, sectnum, 166, 0));
			}
			
			sectors[sectnum].hitag = walls[i].lotag;
			sectors[sectnum].isDoor = true;
			return;
		}	
	}
	
	/**
	 * Calls simple_door for every sector tagged like the wall.
	 */
	public void door_switch(int i, boolean fast, boolean autoclose, int key) {
		int tag = walls[i].lotag;
		for (int s = 0; s < numsectors; s++) {

			if (tag == sectors[s].hitag) {			
				simple_door(i, s, fast, autoclose, key);	
			}	
		}		
	}
	
	/**
	 * Runs donut for every sector tagged like the wall.
	 */
	public void switch_donut(int i) {
		int tag = walls[i].lotag;
		for (int s = 0; s < numsectors; s++){	
			if (tag == sectors[s].hitag) {
				donut(i, s);
			}				
		}			
	}	
	
	/**
	 * Raises the neighbour found last to its next higher floor, then moves this sector to the z of
	 * the first sprite that raise appended, its mover. A neighbour that gets no mover (none, or one
	 * already used as a floor) leaves this sector where it is.
	 */
	public void donut(int i, int s) {
	//special for donut procedure
		int outerS = -1;
		for (int w = sectors[s].wallptr; w < sectors[s].wallptr + sectors[s].wallnum; w++) {
			int nextsect = walls[w].nextsector;	
			if(nextsect != -1) outerS = nextsect;
		}
		
		int first = sprites_list.size();
		floor_movingup(i, outerS, 4, false, false, false, null);
		// If outerS is -1, floor_movingup adds nothing, so the size test returns before
		// sectors[outerS] is read.
		if (sprites_list.size() == first || sectors[outerS].isFloor) return;
		// floor_movingup appends the mover first (the door mover, or with dukeres the effector),
		// so index first is that sprite.
		spritetype spr = sprites_list.get(first);
	
		spr.pal = 30;	
		
		int z = spr.z;
		Point2D c = getPoint(s);
		int x = (int) c.x;
		int y =  (int) c.y;
		int tag = walls[i].lotag;
	
		// A sector already used as a door or rising floor makes the wall take a fresh tag.
		if(sectors[s].isDoor || sectors[s].isFloorUp) {
			tag = tagcount;
			walls[i].lotag = (short) tag;
			tagcount++;
			}
			
		if(!dukeres) {
			sprites_list.add(insertDoorMover(x, y, z, s, 31, tag, 1536));
		} else {
			sprites_list.add(insertActivator(x, y, z, s, tag));
			sprites_list.add(insertEffector(x, y, z, s, 31, tag, 1536));
			sprites_list.add(insertGPSpeed(x, y, z, s, 860));
			sprites_list.add(insertSFX(x, y, z, s, 166, 0));
		}	
	}	
	
	/**
	 * Door for a source sector type with no switch line: tag 0 and no button. min ends as the
	 * largest neighbour ceilingz (the lowest neighbouring ceiling); the stored ceiling becomes 8
	 * << 8 below it, and the mover keeps oldz. With no neighbours, min stays Integer.MIN_VALUE
	 * before the addition.
	 */
	public void sector_door(int sectnum, int i) {
		if(sectnum != -1 && !sectors[sectnum].isDoor) {
		
			int min = Integer.MIN_VALUE;
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){			
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
					int z = sectors[nextsect].ceilingz;
						if( min < z) min = z;
					}
				}
			
		//get a point inside the sector for the sprite
		
			int ceilZ = min + (8 << 8);
			Point2D c = getPoint(sectnum);
			int x = (int) c.x;
			int y =  (int) c.y;
			
			int ang = 512;
			
			// The angle is 512, or 1536 when the ceiling already differs from the original floor
			// height.
			if(sectors[sectnum].ceilingz != sectors[sectnum].oldz) ang = 1536;
		
			if(!dukeres) {
				spritetype s = insertDoorMover(x, y, sectors[sectnum].oldz, sectnum, 32, 0, ang);
				sprites_list.add(s);
			} else {
				sprites_list.add(insertEffector(x, y, sectors[sectnum].oldz, sectnum, 32, 0, ang));
				sprites_list.add(insertGPSpeed(x, y, sectors[sectnum].oldz, sectnum, 860));
				sprites_list.add(insertSFX(x, y, sectors[sectnum].oldz, sectnum, 166, 0));
			}				
			
			sectors[sectnum].ceilingz = ceilZ;
			
			
		} else if (sectnum != -1 && sectors[sectnum].isDoor) {

			// For an existing door, i becomes zvel of its picnum 20 sprites, which only the scheme
			// without dukeres creates.
			for(spritetype s : sprites_list) {
				if(s.picnum == 20 && s.sectnum == sectnum) {
					s.zvel = (short) i;
				}

			}
		}
	}
	
	/**
	 * Makes sectnum a door opened by wall i: the stored ceiling becomes 8 << 8 below the lowest
	 * neighbouring ceiling, and the mover sits at oldz. Reusing an existing door only copies its
	 * hitag to the wall and adds a button.
	 */
	public void simple_door(int i, int sectnum, boolean fast, boolean autoclose, int key) {
		if(sectnum != -1 && !sectors[sectnum].isDoor) {
			int min = Integer.MIN_VALUE;
			for (int w = sectors[sectnum].wallptr; w < sectors[sectnum].wallptr + sectors[sectnum].wallnum; w++){			
				int nextsect = walls[w].nextsector;	
					if(nextsect != -1) {
					int z = sectors[nextsect].ceilingz;
						if( min < z) min = z;
					}
				}
			
		//get a point inside the sector for the sprite
		
			int ceilZ = min + (8 << 8);
			Point2D c = getPoint(sectnum);
			int x = (int) c.x;
			int y =  (int) c.y;
			int tag = walls[i].lotag;
			
			int ang = 512;
			
			if(sectors[sectnum].ceilingz != sectors[sectnum].oldz) ang = 1536;
		
			// A sector already used as a moving floor makes the wall take a fresh tag, so the door
			// sprites get their own.
			if(sectors[sectnum].isFloor) {
				tag = tagcount;
				walls[i].lotag = (short) tag;
				tagcount++;
			}
		
			// With dukeres, autoclose chooses an activator plus a timer of 120 or a master sprite,
			// fast chooses speed 2048 and sound 167 over 860 and 166, and key chooses the button.
			if(!dukeres) {
				spritetype s = insertDoorMover(x, y, sectors[sectnum].oldz, sectnum, 32, tag, ang);
				sprites_list.add(s);
			} else {
				sprites_list.add(insertEffector(x, y, sectors[sectnum].oldz, sectnum, 32, 0, 512));
				if(autoclose) sprites_list.add(insertActivator(x, y, sectors[sectnum].oldz, sectnum, tag));
				else  sprites_list.add(insertMaster(x, y, sectors[sectnum].oldz, sectnum, tag));
				if(fast) sprites_list.add(insertGPSpeed(x, y, sectors[sectnum].oldz, sectnum, 2048));
				else sprites_list.add(insertGPSpeed(x, y, sectors[sectnum].oldz, sectnum, 860));
				if(autoclose) sprites_list.add(insertAutoclose(x, y, sectors[sectnum].oldz, sectnum, 120));
				int lotag = 166;
				int hitag = 0;
				if (fast) lotag = 167;
				sprites_list.add(insertSFX(x, y, sectors[sectnum].oldz, sectnum, lotag, hitag));
				if(insertButtons) sprites_list.add(insertButton(i, tag, key));
			}		
			
			sectors[sectnum].ceilingz = ceilZ;
			sectors[sectnum].hitag = walls[i].lotag;
			sectors[sectnum].isDoor = true;
			
		} else if (sectnum != -1 && sectors[sectnum].isDoor) {
			walls[i].lotag = sectors[sectnum].hitag;
			
//creating new button
			if(insertButtons)	sprites_list.add(insertButton(i, walls[i].lotag, key));	
		}
	}		
	/**
	 * Builds a picnum 32 sprite carrying lotag, hitag and zvel. Like the other insert helpers, it
	 * only builds the sprite; the caller adds it to sprites_list.
	 */
	public spritetype insertLE(int x, int y, int z, int sectnum, int lotag, int hitag, int zvel) {
		spritetype newsprite = new spritetype();	
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.lotag = (short) lotag;
		newsprite.hitag = (short) hitag;
		newsprite.picnum = 32;
		newsprite.zvel = (short) zvel;		
		return newsprite;
	}
	
	/**
	 * picnum 1 with lotag 10 and the time in hitag.
	 */
	public spritetype insertAutoclose(int x, int y, int z, int sectnum, int time) {
		spritetype newsprite = new spritetype();	
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 1;
		newsprite.lotag = (short) 10;
		newsprite.hitag = (short) time;
		return newsprite;		
	}
	
	/**
	 * picnum 3 with the tag in lotag; single sets hitag to 1.
	 */
	public spritetype insertTouch(int x, int y, int z, int sectnum, int tag, boolean single) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 3;
		newsprite.lotag = (short) tag;
		if(single) {
			newsprite.hitag = (short) 1;
			}
		return newsprite;				
	}
	
	/**
	 * picnum 2 with the tag in lotag.
	 */
	public spritetype insertActivator(int x, int y, int z, int sectnum, int tag) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 2;
		newsprite.lotag = (short) tag;
		return newsprite;				
	}
	
	/**
	 * picnum 8 with the tag in lotag.
	 */
	public spritetype insertMaster(int x, int y, int z, int sectnum, int tag) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 8;
		newsprite.lotag = (short) tag;
		return newsprite;
	}
	
	/**
	 * picnum 10 with the speed in lotag.
	 */
	public spritetype insertGPSpeed(int x, int y, int z, int sectnum, int speed) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 10;
		newsprite.lotag = (short) speed;
		return newsprite;
	}

	/**
	 * picnum 5 with tag in lotag and tag2 in hitag.
	 */
	public spritetype insertSFX(int x, int y, int z, int sectnum, int tag, int tag2) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 5;
		newsprite.lotag = (short) tag;
		newsprite.hitag = (short) tag2;
		return newsprite;
	}
	
	/**
	 * picnum 20 with tag, tag2 and the angle; sector_door later finds these sprites by that
	 * picnum.
	 */
	public spritetype insertDoorMover(int x, int y, int z, int sectnum, int tag, int tag2, int ang) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 20;
		newsprite.lotag = (short) tag;
		newsprite.hitag = (short) tag2;
		newsprite.ang = (short) ang;
		return newsprite;		
	}
	
	/**
	 * Shares picnum 1 with insertAutoclose; lotag and hitag tell them apart.
	 */
	public spritetype insertEffector(int x, int y, int z, int sectnum, int tag, int tag2, int ang) {
		spritetype newsprite = new spritetype();
		newsprite.sectnum = (short) sectnum;
		newsprite.x = x;
		newsprite.y = y;
		newsprite.z = z;
		newsprite.picnum = 1;
		newsprite.lotag = (short) tag;
		newsprite.hitag = (short) tag2;
		newsprite.ang = (short) ang;
		return newsprite;				
	}
	
	/**
	 * Button at the midpoint of wall i, 24 units above its sector's original floor (oldz - (24 <<
	 * 8)), facing along get_wallAngle. Keys 1 to 3 switch picnum 132 to 130, and keys 2 and 3 add
	 * pal 23 or 21. sectorid must already be set, which convert does before the mechanics run.
	 */
	public spritetype insertButton(int i, int tag, int key) {
		int x1 = walls[i].x;
		int y1 = walls[i].y;
		int x2 = walls[walls[i].point2].x;
		int y2 = walls[walls[i].point2].y;
		
		int spr_x = (x1+x2)/2;
		int spr_y = (y1+y2)/2;
		spritetype button = new spritetype();
			
		int sect = walls[i].sectorid;
		button.sectnum = (short) sect;
		button.x = spr_x;
		button.y = spr_y;
		button.z = sectors[sect].oldz - (24 << 8);
		button.picnum = 132;
		button.lotag = (short) tag;			
		button.cstat = 0x0151;
				
		button.ang = get_wallAngle(i);
		
		if(key == 1) {
			button.picnum = 130;
			
		}
		if(key == 2) {
			button.picnum = 130;
			button.pal = 23;
		}
		if(key == 3) {
			button.picnum = 130;
			button.pal = 21;
		}		
		return button;
	}
	
	/**
	 * The wall's direction in degrees is mapped into [0, 360), increased by 90 and scaled to 2048
	 * per turn. A wall along +x gives 512, and one along -y gives 270 + 90 = 360, which is 2048.
	 * The result is not wrapped, so it ranges from 512 to 2559.
	 */
	public short get_wallAngle(int wallid) {
		int x1 = walls[wallid].x;
		int y1 = walls[wallid].y;
		int x2 = walls[walls[wallid].point2].x;
		int y2 = walls[walls[wallid].point2].y;
		int vecx = x2 - x1;
		int vecy = y2 - y1;
		double ang = Math.toDegrees(Math.atan2(vecy,vecx));	
		if (ang < 0) {
			ang *= -1;
			ang = 360 - ang;
		}
		ang += 90;				
		return (short) (ang * 2048 / 360);	
	}
	
	/**
	 * Integer midpoint in source units; callers scale it by 16 and negate y themselves.
	 */
	public Vertex getCenter(Doommap map, int line) {
		int start = map.linedefs[line].start_Vertex;
		int end = map.linedefs[line].end_Vertex;
		int cx = (map.vertexes[start].x + map.vertexes[end].x) / 2;
		int cy = (map.vertexes[start].y + map.vertexes[end].y) / 2;
		Vertex c = new Vertex(cx, cy);
		return c;
	}
	
	/**
	 * Finds a point inside the output sector. It tries the integer average of the wall corners
	 * first, then the midpoints between the first corner and each other corner, and returns null
	 * when none of them is inside.
	 */
	public Point2D getPoint(int sectnum) {
		int x1 = walls[sectors[sectnum].wallptr].x;
		int y1 = walls[sectors[sectnum].wallptr].y;
		int sumX = x1;
		int sumY = y1;
		int cx = 0;
		int cy = 0;
		for(int i = sectors[sectnum].wallptr + 1; i < sectors[sectnum].wallptr + sectors[sectnum].wallnum; i++) {
			sumX += walls[i].x;
			sumY += walls[i].y;
		}	
		cx = sumX / sectors[sectnum].wallnum;
		cy = sumY / sectors[sectnum].wallnum;
		int ins = inside(cx, cy, (short) sectnum);
		if( ins == 1) return new Point2D(cx, cy);
		else {
			for(int i = sectors[sectnum].wallptr + 1; i < sectors[sectnum].wallptr + sectors[sectnum].wallnum; i++) {
				int x2 = walls[i].x;
				int y2 = walls[i].y;			
				cx = (x1 + x2) / 2;
				cy = (y1 + y2) / 2;
				ins = inside(cx, cy, (short) sectnum);
				if( ins == 1) return new Point2D(cx, cy);
			}
		}
		return null;		
	}
	
	/**
	 * Prints with a debug: prefix only when deb is true, and nothing goes to Window.log.
	 */
	public void log(String text, boolean deb) {
		if(deb)System.out.println("debug: " +text);
	}
	/**
	 * Goes to standard output and is appended as a line to Window.log.
	 */
	public void log(String text) {
		System.out.println("log: " + text);
		Window.log += "log: " + text + "\n";
	}
	
	/**
	 * Goes to standard error with an err: prefix and is appended to Window.log.
	 */
	public void Errlog(String text) {
		System.err.println("err: " + text);
		Window.log += "err: " + text + "\n";
	}
}
