package unnamed;

public final class MenuData 
{
	/**
	 * All state is static and shared; instances hold nothing.
	 */
	public static int index = 0;
	public static String[] names;
	public static String[] addresses;
		
	public MenuData()
	{
		
	}

	/**
	 * Fills the lobbies from the server list file: one lobby a line, its fields split by ';', the
	 * name first, then the address. No file leaves no lobbies.
	 */
	public static void load(byte[] data)
	{
		index = 0;
		if (data == null)
			return;
		String text = new String(data);
		int count = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			count++;
		names = new String[count];
		addresses = new String[count];
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			int nameEnd = line.indexOf(';');
			if (nameEnd > 0)
			{
				int addressEnd = line.indexOf(';', nameEnd + 1);
				names[index] = line.substring(0, nameEnd);
				addresses[index++] = line.substring(nameEnd + 1, addressEnd < 0 ? line.length() : addressEnd);
			}
			start = end + 1;
		}
	}
	
}
