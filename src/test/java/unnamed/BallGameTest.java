package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ball game's bounce rules: off the paddle, the side walls and the top, but not beside the paddle. */
public class BallGameTest {

    @Test
    public void theBallBouncesOffThePaddleTheWallsAndTheTop() {
        BallGame game = new BallGame();
        // Ball falling onto the paddle (at x 0 to 60) turns upwards; falling beside it does not.
        game.ballPos = new Vec2(20, 299);
        game.ballVel = new Vec2(0, 2);
        game.update(40);
        assertEquals(-2, game.ballVel.vertical);
        game.ballPos = new Vec2(100, 299);
        game.ballVel = new Vec2(0, 2);
        game.update(40);
        assertEquals(2, game.ballVel.vertical);

        // Side walls and the top reverse the ball.
        game.ballPos = new Vec2(229, 100);
        game.ballVel = new Vec2(2, -2);
        game.update(40);
        assertEquals(-2, game.ballVel.horizontal);
        game.ballPos = new Vec2(100, 11);
        game.update(40);
        assertEquals(2, game.ballVel.vertical);
    }
}
