package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples the network activity flags. Flags 1, 2, 4 and 8 mark a stage in progress (connect,
 * response code, send, receive), 16, 32, 64 and 128 clear the matching stage, and 256 marks a
 * reply delivered. Every period the stages seen become one sample and the tick count grows; a
 * delivered reply or resetTicks starts the count again.
 */
public final class InputSampler extends TimerTask {

    private static Timer timer;
    private static int[] samples = new int[120];
    private static int flags;
    private static int seen;
    private static int ticks;

    public static synchronized void start(int sampleCount, int periodMs) {
        stop();
        samples = new int[sampleCount];
        timer = new Timer();
        timer.schedule(new InputSampler(), periodMs, periodMs);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static synchronized void setFlags(int f) {
        if (f == 256) {
            ticks = 0;
        } else if (f > 15) {
            flags &= ~(f >> 4);
        } else {
            flags |= f;
            seen |= f;
        }
    }

    public static synchronized int[] getSamples() {
        return samples;
    }

    public static synchronized int getTickCount() {
        return ticks;
    }

    public static synchronized void resetTicks() {
        ticks = 0;
    }

    public void run() {
        synchronized (InputSampler.class) {
            System.arraycopy(samples, 1, samples, 0, samples.length - 1);
            samples[samples.length - 1] = seen | flags;
            seen = flags;
            ticks++;
        }
    }
}
