package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scene showing a timed, scrolling text banner
 */
public final class Banner implements Scene, DataHandler
{
	/**
	 * Create a new banner
	 *
	 * @param aBounds     Size and position of the banner
	 * @param bannerFrame Not used parameter
	 * @param text        Text to placed in the banner
	 * @param textMode    Not used parameter
	 * @param scrollMode  Not used parameter
	 * @param lineHeight  Not used parameter
	 * @param image       Not used parameter
	 * @param timeout     Timeout in seconds after which the banner will be closed
	 */
	public Banner(final Rect aBounds, final String bannerFrame, final String text, final int textMode,
				  final boolean scrollMode, final int lineHeight, final GameImage image, final byte timeout)
	{
		// timeout is a byte in seconds, so at most 127 s; 5 becomes 5000 ms, and a negative value
		// closes on the first update.
		timeoutMs = timeout * 1000;
		// The caller's Rect is kept, and its bottom is rewritten below.
		bounds = aBounds;
		// Bounds of the arrow
		arrowBounds = new Rect(arrowPosLeft, arrowPosTop, arrowPosRight, arrowPosBottom);
		// Initialize the text box
		textBox = new MarkupTextView(new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom), 12, GameImage
				.loadImage("xaos"));
		textBox.setText(text);
		// After scroll adjustment the bottom is reset to top plus view height plus 60; top 20 and
		// view height 100 give 180.
		textBox.adjustScroll();
		// Set the bottom of the banner
		bounds.bottom = bounds.top + textBox.getViewHeight() + textBottom;
	}

	public void dispose()
	{
		// textBox is kept; render draws nothing once graphics is null.
		graphics = null;
		bounds = null;
	}

	/**
	 * Incoming network message handler
	 *
	 * @param socketId
	 * @param dIn
	 */
	public void handleNetworkMessage(final byte socketId, final DataInputStream dIn)
	{
	}

	public void onKeyReleased(final int keyCategory, final int mappedKey)
	{
	}

	public void onKeyPressed(final int keyCategory, final int mappedKey)
	{
	}

	public void update(final long dt)
	{
		// Advance the timer controlling the scrolling
		timeElapsed += dt;
		// Update timeout
		timeoutMs -= dt;

		// Handle timeout expiring
		if (timeoutMs < 0)
		{
			// Queued again on every update once expired, since timeoutMs keeps falling.
			GameMain.queueMessage(null, 16465);
		}
		// Scroll the text in steps of 100 ms
		while (timeElapsed > 100)
		{
			// Steps only once more than 100 ms has built up; dt 250 gives two steps and leaves 50.
			timeElapsed -= 100;
			// Reverse the direction at the end of the text
			if (textBox.scrollTo(scrollOffset))
			{
				// scrollTo gets the offset before it moves; a true result flips direction so
				// scrollOffset walks back.
				scrollDirection = scrollDirection == 0 ? 1 : 0;
			}
			scrollOffset = scrollDirection == 0 ? scrollOffset + 1 : scrollOffset - 1;
		}
	}

	/**
	 * Render the current screen of the interface
	 */
	public void render()
	{
		try
		{
			if (graphics == null)
			{
				return;
			}
			// Draw a text box
			if (textBox != null)
			{
				textBox.paint(graphics);
			}
		}
		catch (final Exception e)
		{
			System.out.println("Tool tip render :" + e.toString());
			DebugLog.getInstance().append2("Tool tip render :" + e.toString());
		}
	}

	public void pause()
	{
	}

	/**
	 * Set the graphics context of the program
	 *
	 * @param g
	 */
	public void setGraphics(final Graphics g)
	{
		// Store the graphics object
		graphics = g;
		// Load the buttons image
		GameImage.loadImage("buttons");
	}

	public void present()
	{
	}

	public void onData(final int socket, final byte[] buffer)
	{
	}

	/** Text drawing box */
	public MarkupTextView textBox;
	/** Offsets of the arrow */
	public Rect arrowBounds = null;
	/** Milliseconds elapsed */
	private long timeElapsed = 0;
	/** Main banner bounds */
	public Rect bounds;
	/** Graphics context used for rendering */
	public Graphics graphics = null;
	/** Remaining time until the banner closes */
	private long timeoutMs;
	/** Scroll direction: 0 = forward, 1 = backward */
	private int scrollDirection = 0;
	/** Current scroll position of the text */
	private int scrollOffset = 0;

	/**
	 * Banner bottom
	 */
	private static final int textBottom = 60;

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
}
