/*
 * Shows a busy animation on a background thread. start loads the timer image and launches one
 * thread, and animate steps one frame roughly every 500 ms, painting into the stored Graphics and
 * flushing through GameMain.game. stop ends the loop by clearing the volatile thread field, which
 * the loop checks once per frame, so one more frame may be drawn after stop.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ProgressAnimator {
    private static volatile Thread  thread         = null;
    private static Graphics graphics         = null;
    private static GameImage        timerImage       = null;
    private static int              frameX           = 0;

    /**
     * A start while a thread is running does nothing and keeps the earlier Graphics.
     */
    public static void start(Graphics g) throws IOException {
        if (thread == null) {
            graphics    = g;
            timerImage  = GameImage.loadImage("timer");
            thread      = new Thread(new Runnable() {
                public final void run() {
                    ProgressAnimator.animate();
                }
            });
            thread.start();
        }
    }

    private static void animate() {
        long lastTime = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            // Frame x steps by 35: 35, 70, up to 280, then 315 exceeds 281 and wraps to 0, giving
            // nine frame positions.
            frameX   += 35;
            frameX    = (frameX > 281) ? 0 : frameX;
            if (timerImage != null) {
                timerImage.paintRegion(graphics, frameX, 0, 35, 35, 0, 103, 143, 20);
                GameMain.game.flushFrame();
            }
            long now  = System.currentTimeMillis();
            long spent = now - lastTime;
            // Sleeps only what is left of 500 ms. A frame that took 120 ms sleeps 380, and one
            // that took longer than 500 does not sleep.
            long sleepMs = 500L - spent;
            if (sleepMs > 0L) {
                sleep(sleepMs);
            }
            lastTime = System.currentTimeMillis();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    public static void stop() {
        thread = null;
    }

    /**
     * Runs animate on the caller's thread. Unless that is the thread start made, the loop test
     * fails at once and it returns without drawing.
     */
    public static void run2() {
        animate();
    }
}
