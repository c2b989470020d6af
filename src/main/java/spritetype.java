class spritetype {
	// The Build record, in the order Dukemap.save writes it.
	int x=0,y=0,z=0;
	short cstat=0,picnum=0;
	byte shade=0,pal=0,clipdist=32,filler=0;
	// 64 is the usual size; nothing else sets it for a thing's sprite.
	byte xrepeat=64,yrepeat=64,xoffset=0,yoffset=0;
	// sectnum starts at a valid index, because convert reads sectors[sectnum] for a thing that
	// no sector contains.
	short sectnum=0,statnum=0;
	short ang=0,owner=-1,xvel=0,yvel=0,zvel=0;
	short lotag=0,hitag=0,extra=-1;
}
