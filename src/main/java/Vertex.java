class Vertex {

	public int x;
	public int y;

	public Vertex(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Both coordinates start at 0; UDMF reading sets them one by one.
	 */
	public Vertex() {}

}
