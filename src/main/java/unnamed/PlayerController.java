/*
 * Wraps one MMAPI Player fed from a record store stream, with its volume and video controls. open
 * closes any earlier player and stream, builds a player from the store with its description as the
 * MIME type, prefetches it, and caches both controls. The other methods only act through these
 * cached fields and skip their work when the player or control is absent. close releases player
 * and stream together, so the store can be opened again or deleted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerController {
    private Player          player;
    private VolumeControl   volumeControl;
    private VideoControl    videoControl;
    private PlayerListener  listener;
    /**
     * Opened by open and closed by close; it stays null until the first open.
     */
    private RecordStoreInputStream stream;

    public PlayerController(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the level VolumeControl actually set, or -1 without a control.
     */
    public final int setVolume(int level) {
        if (this.volumeControl != null) {
            return this.volumeControl.setLevel(level);
        }
        return -1;
    }

    public final void setMute(boolean flag) {
        if (this.volumeControl != null) {
            this.volumeControl.setMute(flag);
        }
    }

    /**
     * A loop count of -1 repeats forever, and 1 plays once. Any failure to start returns false.
     */
    public final boolean play(boolean loop) {
        if (this.player != null) {
            try {
                this.player.setLoopCount(loop ? -1 : 1);
                this.player.start();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dropping the controls with the player stops later calls from reaching a closed player. The
     * stream is closed too, as not every player closes it, and an open store cannot be deleted.
     */
    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.volumeControl = null;
            this.videoControl = null;
        }
        try {
            // Before the first open, the stream is null, and the resulting exception is caught
            // with any close error.
            this.stream.close();
        } catch (Exception ex) {
        }
    }

    private VolumeControl getVolumeControl() {
        return (VolumeControl) this.player.getControl("VolumeControl");
    }

    private VideoControl getVideoControl() {
        return (VideoControl) this.player.getControl("VideoControl");
    }

    /**
     * The store's description string is handed to Manager.createPlayer as the MIME type.
     */
    public final boolean open(String storeName) {
        this.close();
        try {
            String storeDesc = RecordFile.readStoreName(storeName);
            String mimeType = storeDesc;
            if (storeDesc.compareTo("audio/mpeg") == 0) {
                mimeType = "audio/mpeg";
            } else if (storeDesc.compareTo("audio/midi") == 0) {
                mimeType = "audio/midi";
            } else if (storeDesc.compareTo("audio/x-wav") == 0) {
                mimeType = "audio/x-wav";
            } else if (storeDesc.compareTo("video/3gpp") == 0) {
                mimeType = "video/3gpp";
            } else if (storeDesc.compareTo("video/mpeg") == 0) {
                mimeType = "video/mpeg";
            } else if (storeDesc.compareTo("audio/mp4a-latm") == 0) {
                mimeType = "audio/mp4a-latm";
            }
            this.stream = new RecordStoreInputStream(storeName);
            this.player = Manager.createPlayer(this.stream, mimeType);
            // Prefetch comes before getControl so the controls can be queried; a player without
            // one returns null, which the other methods check.
            this.player.prefetch();
            if (this.listener != null) {
                this.player.addPlayerListener(this.listener);
            }
            this.volumeControl = getVolumeControl();
            this.videoControl = getVideoControl();
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("exc :").append(ex.toString()).toString());
            return false;
        }
    }

    /**
     * Returns true when there is no video control, as for audio, and false only when the display
     * mode cannot be set.
     */
    public final boolean initDisplay(Canvas canvas) {
        if (this.videoControl != null) {
            try {
                // Direct video draws onto the given canvas.
                this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            } catch (IllegalStateException ex) {
                return false;
            }
        }
        return true;
    }

    public final void setVisible(boolean visible) {
        if (this.videoControl != null) {
            this.videoControl.setVisible(visible);
        }
    }

    /**
     * Like initDisplay, this returns true when there is no video control.
     */
    public final boolean setDisplayLocation(int x, int y) {
        if (this.videoControl != null) {
            try {
                this.videoControl.setDisplayLocation(x, y);
            } catch (IllegalStateException ex) {
                return false;
            }
        }
        return true;
    }
}
