public class OppTest {
	int ld;						// test linedef number
	int ld_side;				// side of test linedef
	OppResult result_side;
	int dx,dy;					// length of side in X/Y direction
	float x,y;					// center of side to test on
	boolean is_horizontal;		// true if it's more horizontal than vertical
	int best_match;
	float best_dist;
	Doommap map;

	public OppTest(Doommap map,OppResult result_side,int ld, int ld_side) {
		this.map 		  = map;		// store global test info
		this.result_side  = result_side;
		this.ld			  = ld;
		this.ld_side	  = ld_side;

	}

	public void ComputeCastOrigin(){
		Linedef L = this.map.linedefs[this.ld];
		this.dx = this.map.vertexes[L.end_Vertex].x - this.map.vertexes[L.start_Vertex].x;
		this.dy = this.map.vertexes[L.end_Vertex].y - this.map.vertexes[L.start_Vertex].y;
		// True when the side is at least as tall as wide; ProcessLine then casts a horizontal ray.
		this.is_horizontal = (Math.abs(this.dy) >= Math.abs(this.dx));
		this.x = (float) (map.vertexes[L.start_Vertex].x+this.dx*.5);
		this.y = (float) (map.vertexes[L.start_Vertex].y+this.dy*.5);

		// Keeps the cast coordinate at a half unit so the ray never passes exactly through an
		// integer vertex. The shift follows the line's slope: (0,0)-(2,4) moves the midpoint (1,2)
		// to (1.25,2.5), still on the line.
		if(this.is_horizontal && (this.dy&1)==0 && Math.abs(this.dy)>0) { this.y+=.5F; this.x+=.5F*(float)this.dx/(float)this.dy; }
		if(!this.is_horizontal && (this.dx&1)==0 && Math.abs(this.dx)>0) { this.x+=.5F; this.y+=.5F*(float)this.dy/(float)this.dx; }
	}

	/**
	 * best_dist must be set above any expected distance before the first call; at its default of 0
	 * no line ever matches.
	 */
	void ProcessLine(Doommap map, int n){
		if(this.ld==n) return;				// skip test line
		Linedef L = map.linedefs[n];	// get linedef to test
		int nx1,ny1,nx2,ny2;				// end points
		nx1=map.vertexes[L.start_Vertex].x; ny1=map.vertexes[L.start_Vertex].y;
		nx2=map.vertexes[L.end_Vertex].x; 	ny2=map.vertexes[L.end_Vertex].y;
		if(this.is_horizontal){							// horizontal ray/vertical side
			// Skipping lines parallel to the ray also keeps the division below from dividing by
			// zero.
			if(ny1==ny2) return;						// skip horizontal lines
			if(Math.min(ny1, ny2)>this.y || Math.max(ny1, ny2)<this.y) return;	// see if this one line is within our bounds range
			// x where this line crosses the ray, minus the origin x. For (10,0)-(10,8) at y 2.5
			// this gives 10 - x.
			float dist = nx1+(nx2-nx1)*(this.y-ny1)/(ny2-ny1)-this.x;		// find approx distance to side
			boolean b1 = this.dy<0;
			boolean b2 = this.ld_side>0;
			if(b1==b2) dist=-dist;						// invert distance if different sides
			// Hits within 0.2 units of the origin, or behind it, are ignored.
			if(dist>0.2&&dist<best_dist){				// find the best match
				best_match=n; best_dist=dist;
				if(result_side.val!=0){
					boolean b3 = this.dy>0;
					boolean b4 = ny2>ny1;
					// The result keeps ld_side when this line runs against the test line's
					// direction and is negated otherwise.
					if(b3!=b4) 	result_side.val=this.ld_side;
					else 		result_side.val=-this.ld_side;
				}
			}
		} else {										// vertical ray/horizontal side
			if(nx1==nx2) return;						// skip vertical lines
			if(Math.min(nx1, nx2)>this.x || Math.max(nx1, nx2)<this.x) return;	// see if this one line is within our bounds range
			float dist = ny1+(ny2-ny1)*(this.x-nx1)/(nx2-nx1)-this.y;		// find approx distance to side
			boolean b1 = this.dx>0;
			boolean b2 = this.ld_side>0;
			if(b1==b2) dist=-dist;						// invert distance if different sides
			if(dist>0.2&&dist<best_dist){				// find the best match
				best_match=n; best_dist=dist;
				if(result_side.val!=0){
					boolean b3 = this.dx>0;
					boolean b4 = nx2>nx1;
					if(b3!=b4) 	result_side.val=this.ld_side;
					else 		result_side.val=-this.ld_side;
				}
			}
		}
	}
}
