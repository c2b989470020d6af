class walltype {
	// The Build record, in the order Dukemap.save writes it.
	int x=0,y=0;
	short point2=0,nextwall=-1,nextsector=-1,cstat=0,picnum=0,overpicnum=0;
	byte shade=0,pal=0,xrepeat=8,yrepeat=8,xpanning=0,ypanning=0;
	short lotag=0,hitag=0,extra=-1;
	//----------
	int sectorid=-1,wallid=-1,line=-1,loopnum=-1;
	// Tile numbers of the line's right sidedef, and b_ ones of its left sidedef.
	int upper_tex=0,lower_tex=0,middle_tex=0;
	int b_upper_tex=0,b_lower_tex=0,b_middle_tex=0;

	public walltype copy(){
		walltype out = new walltype();
		out.x=x;
		out.y=y;
		out.point2=point2;
		out.nextwall=nextwall;
		out.nextsector=nextsector;
		out.cstat=cstat;
		out.picnum=picnum;
		out.overpicnum=overpicnum;
		out.shade=shade;
		out.pal=pal;
		out.xrepeat=xrepeat;
		out.yrepeat=yrepeat;
		out.xpanning=xpanning;
		out.ypanning=ypanning;
		out.lotag=lotag;
		out.hitag=hitag;
		out.extra=extra;
		out.sectorid=sectorid;
		out.wallid=wallid;
		out.line=line;
		out.loopnum=loopnum;
		out.upper_tex=upper_tex;
		out.lower_tex=lower_tex;
		out.middle_tex=middle_tex;
		out.b_upper_tex=b_upper_tex;
		out.b_lower_tex=b_lower_tex;
		out.b_middle_tex=b_middle_tex;
		return out;
	}

	public void prepareTextures(Doommap map, int line){
		Sidedef right = map.sidedefs[map.linedefs[line].right_Sidedef];
		upper_tex = Textures.getWalls_tex(right.upper_tex);
		lower_tex = Textures.getWalls_tex(right.lower_tex);
		middle_tex = Textures.getWalls_tex(right.middle_tex);
		if (map.linedefs[line].left_Sidedef != -1) {
			Sidedef left = map.sidedefs[map.linedefs[line].left_Sidedef];
			b_upper_tex = Textures.getWalls_tex(left.upper_tex);
			b_lower_tex = Textures.getWalls_tex(left.lower_tex);
			b_middle_tex = Textures.getWalls_tex(left.middle_tex);
		}
	}

	/**
	 * Runs once the walls are linked. A two-sided wall shows the step against the next sector
	 * that can be seen, upper or lower, and its middle tile as a masked overpicnum. A texel stays
	 * one Doom unit: xrepeat × 8 texels span the wall (16 Build units a Doom unit), and yrepeat 4
	 * gives 256 z a texel, the shift convert uses for heights.
	 */
	public void addTextures(Dukemap dukemap, Doommap map){
		sectortype own = dukemap.sectors[sectorid];
		// A wall facing the line's back side takes the left sidedef's tiles from its nextwall.
		if (line >= 0 && nextwall >= 0 && map.sidedefs[map.linedefs[line].right_Sidedef].sector != own.doomsecnum) {
			walltype front = dukemap.walls[nextwall];
			upper_tex = front.b_upper_tex;
			lower_tex = front.b_lower_tex;
			middle_tex = front.b_middle_tex;
		}
		picnum = (short) middle_tex;
		if (nextsector >= 0) {
			sectortype next = dukemap.sectors[nextsector];
			boolean upper = next.ceilingz > own.ceilingz;
			boolean lower = next.floorz < own.floorz;
			picnum = (short) (upper && !lower ? upper_tex : lower_tex);
			if (middle_tex > 0) {
				overpicnum = (short) middle_tex;
				cstat |= 16;
			}
		}
		double length = Math.hypot(dukemap.walls[point2].x - x, dukemap.walls[point2].y - y);
		xrepeat = (byte) Math.max(1, Math.min(255, Math.round(length / 128)));
		yrepeat = 4;
	}
}
