package unnamed;

public final class MenuData 
{
	/**
	 * All state is static and shared; instances hold nothing.
	 */
	public static int index = 0;
	public static String[] items;
	public static String[] labels;
		
	public MenuData()
	{
		
	}
	
}
