/**
 * Holder for a thing's position, angle, type and spawn value; the empty constructor leaves all at
 * zero.
 */
class Sprite {
	
	public	int	x;
	public	int	y;
	public	int	z;
	public	int	ang;
	public	int	type;
	public	int	spawn;

	public Sprite(int x, int y, int z, int ang, int type, int spawn) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.ang = ang;
		this.type = type;
		this.spawn = spawn;
	}

	public Sprite(){}

}
