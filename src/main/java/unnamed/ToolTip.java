package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed tooltip widget
 */
public final class ToolTip extends Widget
{
	public ToolTip(final int aIdWidget, int x, int y, final int width, final int height, final String info)
	{
		// Set style
		alignment = 512;
		// alignment 512 is the 0x200 style bit that lets handleKey
		// toggle the expanded state.
		widgetId = aIdWidget;
		// Initialize bounds of the tooltip
		bounds = new Rect(x, y, x + width, y + height);
		// Initialize arrow position on the top
		final Rect arrowRoll = new Rect(0, 0, 5, 5);
		arrowBounds = new Rect(arrowPosLeft, arrowPosTop, arrowPosRight, arrowPosBottom);
		// Initialize the text box
		textBox = new MarkupTextView(new Rect(bounds.left + 25, bounds.top + 10, bounds.right - 20, bounds.bottom - 10),
				4, null);
		// The text box above is inset 25 left, 10 top, 20 right and 10 bottom, so a 200x60 tooltip
		// at 0,0 gets 25,10 to 180,50.
		textBox.setText("<BACKCOLOR 85a0c3>" + info);
		// The icon is 16 px square and centred vertically: with height 60 its top is y+22 and its
		// bottom y+38.
		iconBounds = new Rect(x + textIconLeft, y + ((height - iconSize) >> 1), x + textIconLeft + iconSize, y
				+ ((height + iconSize) >> 1));
		// Initialize sprites of the controls
		signSprite = GameImage.loadImage("signs");
	}
	
	public void handleKey(final int keyCode, final int action)
	{
		// Toggle the expanded state
		if ((alignment & 0x200) != 0 &&
				(keyCode - 10 < 0 || keyCode - 10 > TextInputField.keyTable[0].length))
		{
			// Only key codes below 10 or above 10 plus the key table row length get here; action
			// 32 flips the expanded bit.
			if (action == 32)
			{
				boundHeight ^= 2;
			}
		}
		// Scroll the text
		switch (action)
		{
			// Scrolling ignores both the style bit and the key code.
			case 24:
			{
				textBox.scrollUpLine();
				break;
			}
			case 25:
			{
				textBox.scrollDown(0);
				break;
			}
		}
	}
	
	public boolean isExpanded()
	{
		return (boundHeight & 2) != 0;
	}
	
	public void paint(final Graphics g)
	{
		try
		{
			if (g == null)
			{
				return;
			}
			// Draw a frame around the tooltip
			WidgetContainer.drawFrame(g, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(), 14871794,
					5333104);
			// Set the background color
			switch (boundHeight)
			{
				// The 1 bit picks the background colour and the 2 bit is the expanded flag; values
				// above 3 leave the colour unchanged.
				case 0:
				case 2:
				{
					textBox.setBackColor(14871794, 0);
					break;
				}
				case 1:
				case 3:
				{
					textBox.setBackColor(12634581, 0);
					break;
				}
			}
			// Draw text box
			if (textBox != null)
			{
				textBox.paint(g);
			}
			// Draw icon
			if (iconBounds != null)
			{
				g.drawRect(iconBounds.left, iconBounds.top, iconBounds.getWidth(), iconBounds.getHeight());
			}
			// Draw icon sign
			if ((boundHeight & 2) != 0)
			{
				// The sign is painted only while expanded, from the 14x15 region at the sprite's
				// origin, placed 1,2 inside the icon box.
				signSprite.paintRegion(g, signRegion.left, signRegion.top, signRegion.getWidth(),
						signRegion.getHeight(), 0, iconBounds.left + 1, iconBounds.top + 2, 20);
			}
		}
		catch (final Exception e)
		{
			System.out.println("Tool tip render :" + e.toString());
			DebugLog.getInstance().append2("Tool tip render :" + e.toString());
		}
		// Children are painted outside the try, so a failed tooltip paint still draws them.
		if (child != null)
		{
			child.paint(g);
		}
	}
	
	public void release()
	{
		textBox = null;
		arrowBounds = null;
		// Once bounds is null, paint throws inside its try and only logs the error.
		bounds = null;
		// The image cache is cleared only when this tooltip holds a sign sprite.
		if (signSprite != null)
		{
			GameImage.clearCache();
			signSprite = null;
		}
		if (child != null)
		{
			child.release();
			child = null;
		}
	}
	
	public void update(final long dt)
	{
	}
	
	/**
	 * Bounds of the arrow
	 */
	private Rect arrowBounds = null;
	/**
	 * Bounds of the tooltip
	 */
	private Rect bounds;
	/**
	 * Bounds of the image of the icon
	 */
	private Rect iconBounds;
	/**
	 * Tool tip source text box
	 */
	private MarkupTextView textBox;
	/** Left margin of the icon */
	private static final int textIconLeft = 4;
	/**
	 * Size of the icon
	 */
	private int iconSize = 16;
	// Resources
	/**
	 * Arrow position from
	 */
	private static final int arrowPosLeft = 5;
	/**
	 * Arrow position from
	 */
	private static final int arrowPosTop = 0;
	/**
	 * Arrow position to
	 */
	private static final int arrowPosRight = 10;
	/**
	 * Arrow position to
	 */
	private static final int arrowPosBottom = 5;
	/** GameImage with the signs */
	private GameImage signSprite = null;
	/** Region of the sign in the sprite */
	private Rect signRegion = new Rect(0, 0, 14, 15);
}
