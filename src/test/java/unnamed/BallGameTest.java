package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BallGameTest {

    @Test
    public void arrowsMoveThePaddleWithinTheScreenAndTheBallBouncesOffIt() {
        BallGame game = new BallGame();
        game.onKeyPressed(0, 25);
        for (int i = 0; i < 30; i++) {
            game.update(40);
        }
        assertEquals(180, game.paddleX);
        game.onKeyReleased(0, Canvas.RIGHT);
        game.onKeyPressed(0, 24);
        game.update(40);
        assertEquals(170, game.paddleX);
        game.onKeyReleased(0, Canvas.LEFT);

        // Ball falling onto the paddle turns upwards; falling beside it does not.
        game.ballPos = new Vec2(200, 299);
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
