package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/** Simple paddle and ball game scene */
public final class BallGame implements Scene
{
	/** Width of the paddle */
	public int paddleWidth = 60;
	/** Horizontal position of the paddle */
	public int paddleX = 0;
	/** Paddle movement: 0 = none, 3 = left, 4 = right */
	public int moveDir = 0;
	/** Size of the ball */
	public int ballSize = 10;
	/** Position of the ball */
	public Vec2 ballPos = new Vec2(120, 160);
	/** Velocity of the ball */
	public Vec2 ballVel = new Vec2(2, -2);
	/** Bounds of the playing field */
	public Rect field = new Rect(10, 10, 230, 320);

	public void onKeyReleased(final int keyCode, final int gameAction)
	{
		// Any key release stops the paddle, even a key other than the one that started the move.
		moveDir = 0;
	}

	/** gameAction is GameMain's mapped key, as GameScreen2 hands it on: 24 left, 25 right. */
	public void onKeyPressed(final int keyCode, final int gameAction)
	{
		switch (gameAction)
		{
			case 24:
			{
				moveDir = 3;
				break;
			}
			case 25:
			{
				moveDir = 4;
				break;
			}
		}
	}

	public void dispose()
	{
	}

	public void update(final long dt)
	{
		// Update paddle
		switch (moveDir)
		{
			case 3:
			{
				// The paddle moves 10 px per update whatever dt is, and stays within 0..180 for
				// width 60 on a 240 px wide area.
				paddleX -= 10;
				if (paddleX < 0)
				{
					paddleX = 0;
				}
				break;
			}
			case 4:
			{
				paddleX += 10;
				if (paddleX + paddleWidth > 240)
				{
					paddleX = 240 - paddleWidth;
				}
				break;
			}
		}
		// Update ball position
		ballPos.horizontal += ballVel.horizontal;
		ballPos.vertical += ballVel.vertical;
		// Check ball bounds
		if (ballPos.horizontal < field.left || ballPos.horizontal > field.right)
		{
			ballVel.horizontal = -ballVel.horizontal;
		}
		if (ballPos.vertical < field.top)
		{
			ballVel.vertical = -ballVel.vertical;
		}
		// The bounce zone starts 10 px above field.bottom less the ball size: with the defaults, y
		// above 300 and x from paddleX-10 to paddleX+70.
		if (ballPos.vertical > field.bottom - 10 - ballSize && ballPos.horizontal > paddleX - ballSize &&
				ballPos.horizontal < paddleX + paddleWidth + ballSize)
		{
			ballVel.vertical = -ballVel.vertical;
		}
	}

	public void handleNetworkMessage(final byte eventId, final DataInputStream in)
	{
	}

	public void render()
	{
		// The paddle is drawn at y 310 with height 10, ending at the field bottom of 320; the ball
		// is a circle of diameter ballSize centred on ballPos.
		if (graphics != null)
		{
			// Draw paddle
			graphics.drawRect(paddleX, 310, paddleWidth, 10);
			// Draw ball
			graphics.drawArc(ballPos.horizontal - (ballSize >> 1), ballPos.vertical - (ballSize >> 1), ballSize,
					ballSize, 0, 360);
		}
	}

	public void pause()
	{
	}

	public void setGraphics(final Graphics g)
	{
		graphics = g;
	}

	public void present()
	{
	}

	/**
	 * Graphics context used for rendering
	 */
	private Graphics graphics;
}
