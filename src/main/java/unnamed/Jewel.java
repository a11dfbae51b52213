package unnamed;

/**
 * One jewel of the board
 */
public final class Jewel
{
	// Kind, 0-5
	public byte kind;

	// Pixel position inside the board
	public int x;
	/**
	 * slide moves x and y 6 px a frame toward the cell's column * 30, row * 30.
	 */
	public int y;

	// 0 at rest, 1 vanishing
	public int mode;
}
