package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Non-interactive label
 */
public final class Label2 extends Widget
{
	public Label2(final int x, final int y, final String text, final int style, final Rect background)
	{
		// Initialize origin coordinates
		originX = x;
		originY = y;
		// Set style
		widgetId = -1;
		boundHeight = 0;
		// Set the text
		this.text = text;
		// Measured with the style argument, because the style field is assigned only below.
		TextLayout.measure(this.text, style);
		font = GameImage.loadImage("font");
		child = null;
		// Set the text style
		this.style = style;
		this.background = background;
	}
	
	public void handleKey(final int keyCode, final int action)
	{
	}
	
	public synchronized void paint(final Graphics g)
	{
		if (background != null)
		{
			// backColor is read at paint time, so a change shows on the next paint.
			g.setColor(backColor);
			g.fillRect(background.left, background.top, background.getWidth(), background.getHeight());
		}
		// After release the font is null, so only the background and child are drawn.
		if (font != null)
		{
			TextLayout.drawText(g, font, text, originX, originY, style, 0, 10);
		}
		if (child != null)
		{
			child.paint(g);
		}
	}
	
	public void release()
	{
		font = null;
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
	 * Set new text and refresh cached values
	 *
	 * @param text New text
	 */
	public void setText(final String text)
	{
		// Store the text
		this.text = text;
		// Uses the style given to the constructor.
		TextLayout.measure(this.text, style);
	}

	/**
	 * Text of the label
	 */
	private String text;
	/**
	 * Font of the text
	 */
	private GameImage font = null;
	/**
	 * Style flags of the text, as TextLayout reads them
	 */
	private int style = 0;

	/**
	 * Background rectangle
	 */
	private Rect background = null;
	/**
	 * Background color
	 */
	public int backColor = 0xCDD8DF;
}
