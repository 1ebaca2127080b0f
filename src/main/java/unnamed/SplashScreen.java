package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Splash screen that selects the next screen once its delay has passed
 */
public final class SplashScreen implements Scene
{
	@Override
	public void present()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#dispose()
	 */
	public void dispose()
	{
		sprite = null;
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#handleNetworkMessage(byte, java.io.DataInputStream)
	 */
	public void handleNetworkMessage(final byte socketId, final DataInputStream dIn)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#onKeyReleased(int, int)
	 */
	public void onKeyReleased(final int keyCategory, final int mappedKey)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#onKeyPressed(int, int)
	 */
	public void onKeyPressed(final int keyCategory, final int mappedKey)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#update(long)
	 */
	public void update(final long dt)
	{
		// Check if the timer is over
		final long ticks = System.currentTimeMillis();
		// Passes only when strictly later than the deadline; if update runs before setGraphics,
		// deadline is 0 and this passes at once.
		if (deadline < ticks)
		{
			// Both branches end by removing the two list files below.
			if (!GameMain.loadConfig())
			{
				FatStore.fillFat();
				GameMain.firstRunTip = true;
				transition.select(83);
			}
			else
			{
				GameMain.game.connect(true);
				if (GameMain.configVersion != 6)
				{
					DebugLog.getInstance().append2("Reset fat");
					FatStore.resetFat();
					DebugLog.getInstance().append2("Reset ok");
				}
				transition.select(16);
			}
			// The deadline is never moved, so every later update repeats this whole block, file
			// removals included.
			FatStore.removeFileFromFat("Music.lst");
			FatStore.removeFileFromFat("Cities.lst");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#render()
	 */
	public void render()
	{
		if (sprite != null && graphics != null)
		{
			try
			{
				// Paint a logo in the center of the screen
				sprite.paintAt(graphics, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			}
			catch (final Exception e)
			{
				System.out.println("buuuuuuuuu");
				DebugLog.getInstance().append2("buuuuuuuuu");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#pause()
	 */
	public void pause()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.Scene#setGraphics(javax.microedition.lcdui.Graphics)
	 */
	public void setGraphics(final Graphics g)
	{
		graphics = g;
		// The deadline is 1 ms after this call, so the first update after that leaves the splash.
		startTime = System.currentTimeMillis();
		// Set the timeout of the splash screen
		scheduleAfter(1);
	}

	/**
	 * Set the deadline relative to the start time
	 *
	 * @param delay Delay in milliseconds
	 */
	private void scheduleAfter(final long delay)
	{
		// Schedule the task
		deadline = startTime + delay;
	}

	/** GameImage with the logo */
	private GameImage sprite;
	/** Time at the beginning of animation */
	private long startTime;
	/** Next deadline to be reached */
	private long deadline;
	/** Graphics context used for rendering */
	private Graphics graphics;
	/**
	 * Transition selector
	 */
	private CommandDispatcher transition = CommandDispatcher.getInstance(null);
}
