package unnamed;

import java.util.Vector;

/**
 * Class loading a new level from the disk drive
 */
public final class LevelLoader
{
	static
	{
		// Unused position table
		final int[][] spawns =
		{
				{0, 0},
				{1*24, 1*48},
				{2*24, 2*48},
				{3*24, 3*48},
				{4*24, 4*48},
				{5*24, 5*48},
				{6*24, 6*48},
				{7*24, 6*48},
				{8*24, 6*48},
				{9*24, 6*48}};
	}

	private LevelLoader()
	{
		// Creates the FatStore instance before loadLevel reads files through it.
		FatStore.getInstance();
	}

	public static synchronized LevelLoader getInstance()
	{
		// Lazy creation; synchronized so concurrent callers share one instance.
		if (instance == null)
		{
			instance = new LevelLoader();
		}
		return instance;
	}

	/**
	 * Read a brush (or a region) from the selected file
	 *
	 * @param buffer        Contents of the level file
	 * @param headersOffset Offset of the brush block
	 * @param spritesOffset Offset of the sprite block
	 * @param brushId       ID of the brush
	 * @return The brush, or null if it was not found
	 */
	private static SpriteGroup readBrush(final byte[] buffer, final long headersOffset, final long spritesOffset,
										 final short brushId)
	{
		// Check if the brush has already been found
		final SpriteGroup group;
		if ((group = MapView.findElement(brushId)) != null)
		{
			return group;
		}
		// Read header information
		final IntHolder offset = new IntHolder((int) headersOffset);
		final int groupCount = BinaryMath.readShort(buffer, offset);
		// dataOffset tracks the start of each block, so a skip lands on the next block however
		// much of the current one was read.
		int dataOffset = (int) headersOffset + 2;
		// Seek the block with the brush data
		for (int a = 0; a < groupCount; a++)
		{
			// Seek a brush with the specified ID
			final int blockSize = BinaryMath.readInt(buffer, offset);
			// IDs are stored as one unsigned byte, so a brushId outside 0..255 never matches and
			// null is returned.
			final short read = (short) (BinaryMath.readByte(buffer, offset) & 0xff);
			if (read == brushId)
			{
				// Read header information
				final int groupWidth = BinaryMath.readInt(buffer, offset);
				final int groupHeight = BinaryMath.readInt(buffer, offset);
				final int spritesCnt = BinaryMath.readByte(buffer, offset) & 0xff;
				final SpriteGroup group2 = MapView.createElement(read, spritesCnt, groupWidth, groupHeight);
				// Read a list of all the sprites used in the brush/region
				for (int i = 0; i < spritesCnt; i++)
				{
					// Java evaluates arguments left to right, so the file order is six shorts, a
					// byte, then the sprite ID short; reordering them misreads the block.
					group2.add((short) BinaryMath.readShort(buffer, offset), (short) BinaryMath.readShort(buffer, offset),
							(short) BinaryMath.readShort(buffer, offset), (short) BinaryMath.readShort(buffer, offset),
							(short) BinaryMath.readShort(buffer, offset), (short) BinaryMath.readShort(buffer,
									offset), BinaryMath.readByte(buffer, offset), readSprite(buffer, spritesOffset,
									// Get the ID of the sprite
									(short) BinaryMath.readShort(buffer, offset)));
				}
				return group2;
			}
			else
			{
				dataOffset += blockSize;
				offset.value = dataOffset;
			}
		}
		// Report error
		System.out.println("nie znalazlem brusha id : " + brushId);
		DebugLog.getInstance().append2("nie znalazlem brusha id : " + brushId);
		return null;
	}

	/**
	 * Find a sprite with the specified ID
	 *
	 * @param buffer      Contents of the level file
	 * @param spritesOffs Offset of the sprite block
	 * @param spriteId    Index of the sprite
	 * @return The sprite, or null if it was not found
	 */
	private static GameImage readSprite(final byte[] buffer, final long spritesOffs, final short spriteId)
	{
		// Read header information
		final IntHolder offset = new IntHolder((int) spritesOffs);
		final int spritesCnt = (short) BinaryMath.readShort(buffer, offset);
		for (int a = 0; a < spritesCnt; a++)
		{
			// Read the name and the size of the sprite
			final String name = BinaryMath.readString(buffer, offset);
			final int blockSize = BinaryMath.readShort(buffer, offset);
			// spriteId is the position in this list; a negative or too large ID returns null.
			if (a == spriteId)
			{
				// Load a sprite as a separate image
				return GameImage.loadImageSlice(name, buffer, offset.value, blockSize);
			}
			// Unlike brush blocks, this size covers only the data after the name and size fields.
			offset.value += blockSize;
		}
		return null;
	}

	/**
	 * Find a tag with data
	 *
	 * @param tags      Tags to search
	 * @param x         Horizontal screen position
	 * @param y         Vertical screen position
	 * @param mapViewId ID of the map
	 * @return The matching tag, or null
	 */
	private static MarkupTag findTag(final MarkupTag[] tags, final int x, final int y, final int mapViewId)
	{
		for (int a = 0; a < tags.length; a++)
		{
			// A tag matches with right and bottom as screen X,Y and top as the map ID; the first
			// match wins and later duplicates are ignored.
			if (tags[a].right == x && tags[a].bottom == y && tags[a].top == mapViewId)
			{
				// Return selected tag
				return tags[a];
			}
		}
		return null;
	}

	/**
	 * Load the level data from disk pack
	 *
	 * @param filename  Name of the level file
	 * @param mapId     ID of the map to load, -1 for the first map with markers
	 * @param mapFrom   Not used parameter
	 * @param posFacing Not used parameter
	 * @return ID of the loaded map, or -1 on error
	 */
	public int loadLevel(final String filename, final int mapId, final byte mapFrom, final byte posFacing)
	{
		try
		{
			// Open the file
			int newMapId = -1;
			byte[] buffer;
			// A missing file returns -1 before any field is touched.
			if ((buffer = FatStore.getInstance().readFile(filename, false)) == null)
			{
				return -1;
			}
			// Read the headers
			final IntHolder position = new IntHolder();
			// Skip the name and three short values
			BinaryMath.readString(buffer, position);
			BinaryMath.readShort(buffer, position);
			BinaryMath.readShort(buffer, position);
			BinaryMath.readShort(buffer, position);
			// Read offsets of other header fields
			spritesOffset = 0;
			int blocksOffset = 0;
			int propertiesOffset = 0;
			int regionsOffset = 0;
			// Four header ints follow: the sprite block offset, kept in spritesOffset and passed to
			// readBrush, then the brush, properties and regions offsets.
			spritesOffset = BinaryMath.readInt(buffer, position);
			blocksOffset = BinaryMath.readInt(buffer, position);
			propertiesOffset = BinaryMath.readInt(buffer, position);
			regionsOffset = BinaryMath.readInt(buffer, position);
			// Read block of spawn points
			position.value = propertiesOffset;
			// Counts are signed bytes: a count above 127 reads negative, the array allocation
			// throws and the catch returns -1.
			final byte spawnCnt = BinaryMath.readByte(buffer, position);
			final MarkupTag[] points = new MarkupTag[spawnCnt];
			for (int a = 0; a < spawnCnt; a++)
			{
				// Initialize spawn points
				points[a] = new MarkupTag();
				// Each record is left byte, top byte, text, right byte, bottom byte; findTag
				// matches on right, bottom and top.
				points[a].left = BinaryMath.readByte(buffer, position);
				points[a].top = BinaryMath.readByte(buffer, position);
				points[a].text = BinaryMath.readString(buffer, position);
				points[a].right = BinaryMath.readByte(buffer, position);
				points[a].bottom = BinaryMath.readByte(buffer, position);
			}
			// Read block of draw ranges
			final byte rangeCount = BinaryMath.readByte(buffer, position);
			// The range block follows the spawn records directly, with no seek, so their order in
			// the file is fixed.
			final Link[] ranges = new Link[rangeCount];
			for (int a = 0; a < rangeCount; a++)
			{
				// Initialize each render range
				ranges[a] = new Link();
				ranges[a].fromId = BinaryMath.readByte(buffer, position);
				ranges[a].toId = BinaryMath.readByte(buffer, position);
			}
			// Read block of regions
			position.value = regionsOffset;
			final byte cnt = BinaryMath.readByte(buffer, position);
			// offset starts after the count byte and marks each block's start; skipping adds
			// blockSize to it, so blockSize includes the block's own header.
			final IntHolder offset = new IntHolder(regionsOffset + 1);
			// Initialize list of all the entities and events
			entities = new Vector();
			// Find a block with the specified mapViewId
			for (int a = 0; a < cnt; a++)
			{
				// Read the size of the block
				final int blockSize = BinaryMath.readInt(buffer, position);
				// Read field headers in a block
				newMapId = BinaryMath.readInt(buffer, position);
				// Read field headers
				final String id = BinaryMath.readString(buffer, position);
				// Read field headers
				final int markerCount = BinaryMath.readInt(buffer, position);
				// Skips a block when a specific mapId does not match, or when mapId is -1 and the
				// block has no markers; -1 thus loads the first block with markers.
				if (newMapId != mapId && mapId != -1 || (newMapId == mapId || mapId == -1) && markerCount == 0 &&
						mapId == -1)
				{
					// Advance the pointer
					offset.value += blockSize;
					position.value = offset.value;
					continue;
				}
				Vec2[] markers = null;
				if (markerCount > 0)
				{
					markers = new Vec2[markerCount];
					// Read the marker positions
					for (int b = 0; b < markerCount; b++)
					{
						final short tmpX = (short) BinaryMath.readShort(buffer, position);
						final short tmpY = (short) BinaryMath.readShort(buffer, position);
						// Marker Y is stored negated.
						markers[b] = new Vec2(tmpX, -tmpY);
					}
				}
				// Read screen dimensions
				final int screenWidth = BinaryMath.readInt(buffer, position);
				final int screenHeight = BinaryMath.readInt(buffer, position);
				// One larger in each direction so coordinates 0..screenWidth and 0..screenHeight
				// fit; anything outside throws and loadLevel returns -1.
				final ScreenSlot[][] slots = new ScreenSlot[screenWidth + 1][screenHeight + 1];
				// Read block with the map screen details
				final int numScreenRegions = BinaryMath.readInt(buffer, position);
				for (int b = 0; b < numScreenRegions; b++)
				{
					final short tmpX = (short) BinaryMath.readShort(buffer, position);
					final short tmpY = (short) BinaryMath.readShort(buffer, position);
					// Convert coordinates to pixel positions
					final Vec2 tilePos = Character.toPixel(new Vec2(tmpX, tmpY));
					// Store pixel position
					slots[tmpX][tmpY] = new ScreenSlot();
					slots[tmpX][tmpY].screen = tilePos;
					// Find the data
					final MarkupTag handler = findTag(points, tmpX, tmpY, newMapId);
					// Tagged screens also add their tag to entities, once per matching screen.
					slots[tmpX][tmpY].handler = handler;
					if (handler != null)
					{
						entities.addElement(handler);
					}
				}
				// Read all the layers of the map
				final int layerCnt = BinaryMath.readInt(buffer, position);
				// Create the MapView
				this.map = MapView.create(layerCnt, id, newMapId, markers, slots, screenWidth, screenHeight);
				// Assign spawn points to the MapView
				this.map.spawns = points;
				this.map.links = ranges;
				// Now, read each of the layers
				for (int b = 0; b < layerCnt; b++)
				{
					// Add a new layer to be filled with brushes/regions
					this.map.addLayer("a", b);
					final int mapViewCount = BinaryMath.readInt(buffer, position);
					for (int c = 0; c < mapViewCount; c++)
					{
						// Read X,Y and brush ID
						final short tmpX = (short) BinaryMath.readShort(buffer, position);
						final short tmpY = (short) BinaryMath.readShort(buffer, position);
						final short mapViewId = (short) BinaryMath.readShort(buffer, position);
						// Add the element to the selected layer
						this.map.addElementToLayer(b, tmpX, tmpY,
								readBrush(buffer, blocksOffset, spritesOffset, mapViewId));
					}
				}
				// Only the first matching block is loaded; later blocks are never read.
				return newMapId;
			}
			System.out.println("############################## blad, nieprawidlowy id mapki");
			DebugLog.getInstance().append2("blad, nieprawidlowy id mapki");
			return -1;
		}
		catch (final Exception e)
		{
			// Any read past the buffer ends here with -1; entities may already hold a fresh,
			// partly filled list.
			System.out.println("Load lev exception :" + e.toString());
			DebugLog.getInstance().append2("Load lev exception :" + e.toString());
			return -1;
		}
	}

	/**
	 * Reset the loaded map
	 */
	public void updateMap()
	{
		if (map != null)
		{
			// Does nothing until a level has been loaded.
			map.reset();
		}
	}

	/**
	 * Static instance for the singleton
	 */
	private static LevelLoader instance;
	/**
	 * Tags attached to the screens of the loaded map
	 */
	public Vector entities = null;
	/**
	 * Currently loaded map
	 */
	public MapView map = null;
	/**
	 * Offset of the sprite block in the last loaded level file
	 */
	public static int spritesOffset = 0;
}
