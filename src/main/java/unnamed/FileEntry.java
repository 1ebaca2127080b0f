/*
 * Pairs an option item, built from a name and directory flag, with its file connection.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

/**
 * File/Directory entry
 */
public final class FileEntry extends OptionItem
{
	public FileEntry(final String name, final boolean directory, final FileConnection file)
	{
		super(name, directory);
		// The connection reference is kept as passed and may be null.
		this.file = file;
	}
	
    /** File/Directory */
	public FileConnection file;
}
