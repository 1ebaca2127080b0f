package unnamed;

/**
 * Structure for vectors in the map space
 */
public final class Vec2
{
	/**
	 * Create vector from values
	 *
	 * @param aHorizontal Horizontal component
	 * @param aVertical   Vertical component
	 */
	public Vec2(final int aHorizontal, final int aVertical)
	{
		// Components are public and changed in place, so every holder of an instance sees updates.
		horizontal = aHorizontal;
		vertical = aVertical;
	}

	/**
	 * Create a zero vector
	 */
	public Vec2()
	{
		horizontal = 0;
		vertical = 0;
	}

	/**
	 * Horizontal
	 */
	public int horizontal;
	/**
	 * Vertical
	 */
	public int vertical;
}
