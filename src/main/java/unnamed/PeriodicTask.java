/*
 * Keeps at most one repeating timer, which sends a typed pair of the stored id and
 * GameMain.sessionKey through a MessageSender every period milliseconds. schedule cancels any
 * earlier timer before starting a new one. cancelTimer clears the sender so a later run sends
 * nothing. All three methods hold the class lock, so a send never interleaves with rescheduling.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask extends TimerTask {
    private static MessageSender sender;
    private static int           taskId;
    private static Timer         timer;

    private PeriodicTask() {
    }

    /**
     * period is both the first delay and the interval, in milliseconds. An id of 0 is rejected
     * because cancelTimer uses 0 for no task, and a negative period makes Timer.schedule throw.
     */
    public static synchronized void schedule(MessageSender listener, int id, int period) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (id == 0 || period == 0) {
            throw new IllegalArgumentException();
        }
        cancelTimer();
        sender          = listener;
        taskId          = id;
        timer           = new Timer();
        timer.schedule(new PeriodicTask(), period, period);
    }

    public static synchronized void cancelTimer() {
        sender          = null;
        taskId          = 0;
        if (timer != null) {
            timer.cancel();
            timer       = null;
        }
    }

    public final void run() {
        synchronized (PeriodicTask.class) {
            if (sender != null) {
                try {
                    // A failed send is dropped, so the timer keeps firing.
                    sender.sendTypedPair(taskId, GameMain.sessionKey);
                } catch (IOException ex) {
                }
            }
        }
    }
}
