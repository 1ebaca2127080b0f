package unnamed;

/**
 * Single string group
 */
public final class StringGroup
{
	/**
	 * Name of the group
	 */
	public String    name;
	/**
	 * Strings of the group
	 */
	public String[] options;

	public StringGroup(final String name, final String[] options)
	{
		this.name = name;
		// Keeps the caller's array; later changes to it show through here.
		this.options = options;
	}
}
