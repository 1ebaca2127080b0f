package unnamed;

/**
 * A rectangle given by its sides
 */
public final class Rect
{
	/**
	 * Zero size rectangle
	 */
	public Rect()
	{
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
	}

	/**
	 * Size of the rectangle
	 *
	 * @param aLeft   Left-most side
	 * @param aTop    Top-most side
	 * @param aRight  Right-most side
	 * @param aBottom Bottom-most side
	 */
	public Rect(final int aLeft, final int aTop,
				final int aRight, final int aBottom)
	{
		left = aLeft;
		right = aRight;
		top = aTop;
		bottom = aBottom;
	}

	public int getWidth()
	{
		// Sides, not size, are stored: Rect(5, 0, 10, 5) is 5 wide, and if right is less than left
		// the width is negative.
		return right - left;
	}

	public int getHeight()
	{
		return bottom - top;
	}

	/** Side of the rectangle */
	public int left, right, top, bottom;
}
