/*
 * Part of the stand-in for the phone's MMAPI (see Manager), written for MicroEmulator 2.0.4, which
 * plays no video: a video player with its VideoControl. It does not decode the clip. While started
 * it shows a frame naming the content type and size at the display location, drawn straight onto
 * the canvas given to initDisplayMode(USE_DIRECT_VIDEO, canvas), and after CLIP_MS it reports
 * endOfMedia, or starts over while the loop count allows.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class VideoPlayer implements Player, VideoControl {
    static final long CLIP_MS = 3000;

    private final String type;
    private final int size;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private Object canvas;
    private boolean visible;
    private int x, y;
    private Thread clock;

    VideoPlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        this.size = stream.readAllBytes().length;
        stream.close();
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Unlike MMAPI, listeners get no STARTED, STOPPED or CLOSED event from start, stop or close;
     * only END_OF_MEDIA is sent.
     */
    public synchronized void start() {
        prefetch();
        if (state != PREFETCHED) {
            return;
        }
        state = STARTED;
        draw();
        clock = new Thread(this::run, "video stand-in");
        clock.setDaemon(true);
        clock.start();
    }

    private void run() {
        for (int played = 1; ; played++) {
            try {
                Thread.sleep(CLIP_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (clock != Thread.currentThread()) {
                    return;
                }
                if (loopCount != -1 && played >= loopCount) {
                    state = PREFETCHED;
                    clock = null;
                    for (PlayerListener listener : listeners) {
                        listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
                    }
                    return;
                }
                draw();
            }
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            clock = null;
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        stop();
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
    }

    /**
     * The argument is ignored and 0 returned, where MMAPI seeks and returns the time actually set.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * A fixed 3,000,000 microseconds whatever the stream held.
     */
    public long getDuration() {
        return CLIP_MS * 1000;
    }

    public String getContentType() {
        return type;
    }

    /**
     * No check here, where MMAPI rejects a count of 0 and a call while started.
     */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control getControl(String name) {
        return name.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * The mode is ignored; MMAPI returns a GUI object for USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        canvas = arg;
        return null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** GameCanvas keeps getGraphics protected, so the frame is drawn through reflection. */
    private void draw() {
        if (!visible || !(canvas instanceof GameCanvas)) {
            return;
        }
        try {
            Method getGraphics = GameCanvas.class.getDeclaredMethod("getGraphics");
            getGraphics.setAccessible(true);
            Graphics g = (Graphics) getGraphics.invoke(canvas);
            GameCanvas c = (GameCanvas) canvas;
            g.setColor(0x101820);
            g.fillRect(x, y, c.getWidth() - x, c.getHeight() * 3 / 4 - y);
            g.setColor(0xffffff);
            g.drawString("[" + type + ", " + size + " bytes]", x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
            c.flushGraphics();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }
}
