/**
 * A point inside a sector, in Build coordinates, where the mechanics place their sprites.
 */
class Point2D {

	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

}
