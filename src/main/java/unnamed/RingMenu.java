package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widgets with menu items on a ring which can be rotated
 */
public final class RingMenu extends Widget
{
	/**
	 * Create a new ring menu
	 *
	 * @param aIdWidget ID of the widget
	 * @param aLeft     Left position
	 * @param aTop      Top position
	 * @param aWidth    Width of the widget
	 * @param aHeight   Height of the widget
	 * @param itemCount Number of the items
	 * @param aRadius   Radius of the ring
	 * @param aStyle    Style flags
	 * @param flags     Not used parameter
	 */
	private RingMenu(final int aIdWidget, final int aLeft, final int aTop, final int aWidth, final int aHeight,
					 final int itemCount, final int aRadius, final int aStyle, final int flags)
	{
		index = 0;
		// Needs at least one item, as zero throws. Integer division leaves a gap: 7 items give 51
		// degrees, 357 in total.
		angleStep = 360 / itemCount;
		scale = aRadius;
		// Set the item count
		this.itemCount = itemCount;
		// Set the size of the ring menu
		width = aWidth;
		height = aHeight;
		// Initialize the sprites array
		frontSprites = new GameImage[itemCount];
		normalSprites = new GameImage[itemCount];
		// Create the data storage
		labels = new String[itemCount];
		values = new int[itemCount];
		// Create offsets and rotations of the items
		iconX = new int[itemCount];
		iconY = new int[itemCount];
		// Initial angle is angle of the top item
		angle = 180;
		// angle and targetAngle start equal, so nothing animates until a key arrives.
		targetAngle = 180;
		// Load the sprite containing the item images
		GameImage.loadImage("icramka");
		// Load the border sprite
		borderSprite = GameImage.loadImage("bg_border");
		labelFont = GameImage.loadImage("font");
		wheelSprite = GameImage.loadImage("bg_wheel");
		// Set the content rectangle
		contentBounds = new Rect(boundRollLeft, boundRollTop, boundRollRight, boundRollBottom);
		// Bounds of the arrow
		final Rect arrowRoll = new Rect(arrowRollLeft, arrowRollTop, arrowRollRight, arrowRollBottom);
		// The origin is offset by contentBounds' 5x5 size; style 4 then moves left by half the
		// width plus 5, centring on aLeft: aLeft 120 and width 100 give 70.
		int contentLeft = aLeft + contentBounds.getWidth();
		final int contentTop = aTop + contentBounds.getHeight();
		if ((aStyle & 4) != 0)
		{
			contentLeft -= (aWidth >> 1) + contentBounds.getWidth();
		}
		// Create basic icon positions on the ring
		int angle = this.angle;
		// Offsets are sin and cos of each item's angle times the radius, divided by 65536; the
		// product is narrowed to int first, so it must fit in an int.
		for (int a = 0; a < itemCount; a++)
		{
			// Set the offsets
			final int newX = (int) (BinaryMath.sin(angle) * scale) / 65536;
			final int newY = (int) (BinaryMath.cos(angle) * scale) / 65536;
			angle += angleStep;
			// Set the new offsets
			iconX[a] = newX;
			iconY[a] = newY;
		}
		// Set the origin of the item
		originX = contentLeft;
		originY = contentTop;
		widgetId = aIdWidget;
		boundHeight = 0;
		// Style flags: 4 centres horizontally, 0x80000 hides frame and wheel, 0x800 draws the
		// selected label.
		alignment = aStyle;
	}

	public void handleKey(final int keyCode, final int action)
	{
		if (animating)
		{
			// Keys are ignored while rotating, so each press finishes one full step first.
			return;
		}
		// Handle cursors
		switch (action)
		{
			case 24:
			{
				// Rotate the ring by one item to the left
				targetAngle -= angleStep;
				// Move the index as well
				index++;
				// Lowering targetAngle one step brings item index+1 to 180 degrees, where item 0
				// started, so the selected item always sits there.
				if (index > itemCount - 1)
				{
					index = 0;
				}
				animating = true;
				break;
			}
			case 25:
			{
				// Rotate the ring by one item to the right
				targetAngle += angleStep;
				// The mirror of the case above: item index-1 is brought to 180 degrees, wrapping
				// to the last item.
				index--;
				if (index < 0)
				{
					index = itemCount - 1;
				}
				animating = true;
				break;
			}
			default:
			{
				// Other actions leave the ring and the animation flag unchanged.
				return;
			}
		}
	}

	public void paint(final Graphics g)
	{
		// Draw the background image unless disabled by the style
		if ((alignment & 0x80000) == 0)
		{
			// The frame is 25 px taller than height, and the wheel and icons are shifted down by
			// the same 25.
			WidgetContainer.drawNineSlice(g, borderSprite, new Rect(0, 0, 9, 9), new Rect(11, 0, 20, 9), new Rect(0, 11, 9,
					20), new Rect(11, 11, 20, 20), new Rect(10, 0, 11, 9), new Rect(11, 10, 20, 11), new Rect(10, 11, 11,
					20), new Rect(0, 10, 9, 11), originX, originY, width, height + 25, 0xD1DEE6);
			if (wheelSprite != null)
			{
				wheelSprite.paint(g, originX + (width >> 1) - (wheelSprite.width >> 1), originY + (height >> 1) -
						(wheelSprite.height >> 1) + 25);
			}
		}
		// Center of the ring
		final int centerY = height >> 1;
		final int centerX = width >> 1;
		// Damp the velocity
		velocityX -= velocityX >> 2;
		velocityY -= velocityY >> 2;
		// Enumerate and draw all the sprites on the ring
		for (int a = 0; a < itemCount; a++)
		{
			// Null sprites are skipped, so slots not yet filled by addItem draw nothing;
			// selectionLock hides only the selected item.
			if (a == index)
			{
				// Don't attempt to draw the selected image if lock is set
				if (frontSprites[a] != null && selectionLock == 0)
				{
					frontSprites[a].paintAt(g, iconX[a] + originX + centerX, iconY[a] + originY + centerY + 25, 3);
				}
			}
			else
			{
				if (normalSprites[a] != null)
				{
					normalSprites[a].paintAt(g, iconX[a] + centerX + originX, iconY[a] + centerY + originY + 25, 3);
				}
			}
		}
		// Damp the velocity
		velocityX -= velocityX >> 2;
		velocityY -= velocityY >> 2;
		// Draw the main text
		if ((alignment & 0x800) != 0)
		{
			// labels[index] is null until that slot has been added.
			TextLayout.drawText(g, labelFont, labels[index], originX + (width >> 1), originY + contentBounds.getHeight
					() + 5, 4, 0, 10);
		}
		if (child != null)
		{
			child.paint(g);
		}
	}

	public void release()
	{
		// Release elements
		for (int a = 0; a < slotCount; a++)
		{
			// Only slot references are cleared; item sprites and labels stay.
			slots[a] = null;
		}
		for (int a = 0; a < otherSlotCount; a++)
		{
			otherSlots[a] = null;
		}
		// Reset elements
		slotCount = 0;
		otherSlotCount = 0;
		if (child != null)
		{
			child.release();
			child = null;
		}
	}

	public void update(final long dt)
	{
		// Handle the animation
		if (animating)
		{
			// Update the animation
			if (angle == targetAngle)
			{
				// Positions already match this angle from the previous update, so nothing is
				// recomputed.
				angle = targetAngle;
				animating = false;
				return;
			}
			final int oldAngle = angle;
			// Halves the gap each update. The shift rounds down, so 180 to 135 runs 158, 147, 141,
			// 138, 137, 136, then stalls at a gap of 1 and snaps; 180 to 225 reaches 225 without a
			// snap.
			angle -= (angle - targetAngle) >> 1;
			if (oldAngle == angle)
			{
				// A stall means a gap of 1 is left; snap to finish.
				angle = targetAngle;
				animating = false;
			}
			// Recompute icon positions on the ring
			for (int a = 0; a < itemCount; a++)
			{
				// Set the offsets
				final int newX = (int) (BinaryMath.sin(angle + (a * angleStep)) * scale) / 65536;
				// Same layout as the constructor: item a sits a steps past angle.
				final int newY = (int) (BinaryMath.cos(angle + (a * angleStep)) * scale) / 65536;
				// Set the new offsets
				iconX[a] = newX;
				iconY[a] = newY;
			}
		}
	}

	/**
	 * Retrieve the current selected value
	 *
	 * @return Value of the selected item
	 */
	public int getSelectedValue()
	{
		// Items not added yet return 0.
		return values[index];
	}

	/**
	 * Retrieve the label of the item
	 *
	 * @return Label of the selected item
	 */
	public String getSelectedLabel()
	{
		return labels[index];
	}

	/**
	 * Create a new ring menu widget
	 */
	public static RingMenu create(final int aIdWidget, final int aLeft, final int aTop, final int aWidth,
								  final int aHeight, final int itemCount, final int aRadius, final int aStyle,
								  final int flags)
	{
		return new RingMenu(aIdWidget, aLeft, aTop, aWidth, aHeight, itemCount, aRadius, aStyle, flags);
	}

	/**
	 * Add a new icon to the ring
	 *
	 * @param aLabel         Label of the item
	 * @param aValue         Value of the item
	 * @param normalSprite   GameImage drawn when not selected
	 * @param selectedSprite GameImage drawn when selected
	 */
	public void addItem(final String aLabel, final int aValue, final GameImage normalSprite,
						final GameImage selectedSprite)
	{
		// count is not checked against itemCount, so adding more items than the ring was created
		// with throws; items take slots in call order.
		frontSprites[count] = selectedSprite;
		normalSprites[count] = normalSprite;
		// Store label and value of the item
		labels[count] = aLabel;
		values[count] = aValue;
		count++;
	}

	/** Number of the items added */
	public int count = 0;
	// Resources
	/** Sprites of the selected items */
	private GameImage[] frontSprites;
	/** Sprites of the items not selected */
	private GameImage[] normalSprites;
	/** Labels of the items */
	private String[] labels;
	/** Values of the items */
	private int[] values;

	// Rendering positions

	private int angle;
	/** Angle the ring rotates to */
	private int targetAngle;
	/**
	 * Boolean value controlling if animation is performed
	 */
	private boolean animating = false;
	/** Horizontal velocity */
	private int velocityX = 0;
	/** Vertical velocity */
	private int velocityY = 0;
	/**
	 * Number of the items in the ring
	 */
	private int itemCount = 0;
	/**
	 * Offsets of each icon in the bounds of the parent
	 */
	private int[] iconX;
	/** Vertical offsets of each icon */
	private int[] iconY;
	/**
	 * Content bounds of the widget
	 */
	public Rect contentBounds = null;
	/** Hides the selected item when not zero */
	public int selectionLock = 0;
	/**
	 * Index of the currently selected element
	 */
	public int index = 0;

	/** Angle between two items */
	public int angleStep = 0;
	/** Radius of the ring */
	public long scale = 0L;
	/** Frame sprite */
	private GameImage borderSprite = null;
	/** Font of the label */
	private GameImage labelFont = null;
	/** Wheel background sprite */
	private GameImage wheelSprite = null;

	private int width;
	/** Height of the ring menu */
	private int height;

	/**
	 * Content bounds of the widget
	 */
	private static final int boundRollLeft = 0;
	/** Content bounds of the widget */
	private static final int boundRollTop = 10;
	/** Content bounds of the widget */
	private static final int boundRollRight = 5;
	/** Content bounds of the widget */
	private static final int boundRollBottom = 15;
	/**
	 * Location of the arrow
	 */
	private static final int arrowRollLeft = 5;
	/**
	 * Location of the arrow
	 */
	private static final int arrowRollTop = 10;
	/**
	 * Location of the arrow
	 */
	private static final int arrowRollRight = 10;
	/**
	 * Location of the arrow
	 */
	private static final int arrowRollBottom = 15;
	private RingMenu.Slot[] slots = new RingMenu.Slot[10];
	private RingMenu.Slot[] otherSlots = new RingMenu.Slot[10];
	public int slotCount = 0;
	public int otherSlotCount = 0;

	/** Slot of the ring */
	private static class Slot
	{
		/** GameImage of the slot */
		public GameImage sprite;
		/**
		 * Offset of the slot
		 */
		public int offset;
		/** Value of the slot */
		public int value;
		/** Text of the slot */
		public String text;
	}
}
