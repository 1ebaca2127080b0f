/*
 * Holds a batch of image regions that share one offset and draws them together, culling the whole
 * group against a 240x320 screen by its bounding box. add stores each sprite relative to offsetX
 * and offsetY and grows bounds; draw adds dx and dy, paints each sprite and stamps it with the
 * static frameCounter. Groups can be chained through next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup
{
	/**
	 * Shared by all groups; draw copies it into frameStamp for each sprite painted.
	 */
	public static int frameCounter = 0;
	public int offsetX;
	public int offsetY;
	// Per sprite: the source region in its image (srcXs, srcYs, widths, heights), the position
	// (xs, ys) and the drawRegion transform (flags).
	public int[] srcXs;
	public int[] srcYs;
	public int[] widths;
	public int[] heights;
	public int[] xs;
	public int[] ys;
	public int[] flags;
	public int[] lastFrame;
	public GameImage[] images;
	public int[] frameStamp;
	public Rect bounds;
	/**
	 * add writes at index count, so at most capacity sprites fit.
	 */
	public int count;
	public short brushId;
	public SpriteGroup next;

	public SpriteGroup(short brushId, int capacity, int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.brushId = brushId;

		this.srcXs = new int[capacity];
		this.srcYs = new int[capacity];
		this.widths = new int[capacity];
		this.heights = new int[capacity];
		this.xs = new int[capacity];
		this.ys = new int[capacity];
		this.flags = new int[capacity];
		this.lastFrame = new int[capacity];
		this.images = new GameImage[capacity];
		this.frameStamp = new int[capacity];
		// Starts inverted, with left and top large and right and bottom negative, so the first add
		// sets every edge.
		this.bounds = new Rect(10000, 10000, -10000, -10000);
		this.count = 0;
		this.next = null;
	}

	public final void add(int srcX, int srcY, int width, int height, int x, int y, int flag, GameImage image)
	{
		this.srcXs[this.count] = srcX;
		this.srcYs[this.count] = srcY;
		this.widths[this.count] = width;
		this.heights[this.count] = height;
		// With offset (100, 50), a sprite at x 130 of width 20 is stored at 30 and pushes
		// bounds.right to 50.
		this.xs[this.count] = x - this.offsetX;
		this.ys[this.count] = y - this.offsetY;
		this.flags[this.count] = flag;
		this.lastFrame[this.count] = -1;
		this.images[this.count] = image;
		if(this.bounds.left > this.xs[this.count])
		{
			this.bounds.left = this.xs[this.count];
		}

		if(this.bounds.top > this.ys[this.count])
		{
			this.bounds.top = this.ys[this.count];
		}

		if(this.bounds.right < this.xs[this.count] + this.widths[this.count])
		{
			this.bounds.right = this.xs[this.count] + this.widths[this.count];
		}

		if(this.bounds.bottom < this.ys[this.count] + this.heights[this.count])
		{
			this.bounds.bottom = this.ys[this.count] + this.heights[this.count];
		}

		++this.count;
	}

	public final void draw(Graphics graphics, int dx, int dy)
	{
		// skip groups that lie entirely outside the 240x320 screen
		if(this.bounds.right + dx < 0)
		{
			// Continuing that example with dx -60, right becomes 50 - 60 = -10 and the group is
			// skipped.
			return;
		}

		if(this.bounds.left + dx > 240)
		{
			return;
		}

		if(this.bounds.bottom + dy < 0)
		{
			return;
		}

		if(this.bounds.top + dy > 320)
		{
			return;
		}

		for(int i = 0; i < this.count; ++i)
		{
			// A sprite that fails to paint is skipped without stopping the rest and without
			// getting a stamp.
			try
			{
				this.images[i].paintRegion(graphics, this.srcXs[i],
						this.srcYs[i], this.widths[i],
						this.heights[i], this.flags[i], this.xs[i] + dx,
						this.ys[i] + dy, Graphics.TOP | Graphics.LEFT);
				this.frameStamp[i] = frameCounter;
			}
			catch(Throwable e)
			{
			}
		}

	}

	/**
	 * Releases only the image references; count, positions and bounds keep their values.
	 */
	public final void clear()
	{
		int n = this.count;

		for(int i = 0; i < n; ++i)
		{
			if(this.images[i] != null)
			{
				this.images[i] = null;
			}
		}

	}
}
