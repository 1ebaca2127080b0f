/*
 * Runs a media player screen over record stores. setGraphics builds a control bar of image
 * buttons, a volume slider and a playlist. Widgets report actions through onData, which queues
 * them in GameMain, and present then reads that queue to play, stop, toggle flags or open
 * confirmation dialogs. A dialog held in overlay takes keys and draws on top until a later message
 * disposes it. Playback goes through a PlayerController, and this class listens for its events.
 * The GameMain flags initialized and paused, together with busy and switching, decide whether
 * input, updates and drawing are handled at all.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MediaPlayerScreen implements Scene, DataHandler, PlayerListener {
    private PlayerController     player          = null;
    private GameImage            backgroundImage = null;
    private GameImage            volumeImage     = null;
    /**
     * Holds at most one dialog; every place that sets it disposes the previous one first.
     */
    private Scene                overlay;
    public WidgetContainer       controlBar;
    public ListBox               playlist;
    public Slider                volumeSlider;
    public Graphics              graphics;
    /**
     * True only while setGraphics builds the screen.
     */
    private boolean              busy;
    private boolean              switching;
    /**
     * Passed as the loop flag to play, and it decides whether end of media clears GameMain.paused.
     */
    private boolean              repeat;
    private boolean              shuffle;
    /**
     * Applied after each successful play and on every toggle.
     */
    private boolean              muted;
    private int                  frameDelay;
    /**
     * Set to 1 when the last file played was "video/3gpp", otherwise 0.
     */
    public int                   videoMode;
    /**
     * Store name named in the last delete dialog; deletePendingFile deletes it once the confirming
     * message arrives.
     */
    public static String         pendingFileName  = "";
    /**
     * -1 means nothing saved; openSelected then falls back to CommandDispatcher.previous.
     */
    public static int            savedIndex       = -1;

    public MediaPlayerScreen() {
        new Rect(12, 0, 24, 10);
        new Rect(0, 0, 12, 10);
        this.overlay     = null;
        this.controlBar  = null;
        this.playlist    = null;
        this.volumeSlider = null;
        this.graphics    = null;
        this.busy        = false;
        this.switching   = false;
        this.repeat      = false;
        this.shuffle     = false;
        this.muted       = false;
        this.frameDelay  = 100;
        this.videoMode   = 0;
    }

    /**
     * Stops and closes the player before dropping it, then disposes each child and nulls it, so a
     * second call finds nothing left to release.
     */
    public final void dispose() {
        this.backgroundImage = null;
        this.volumeImage     = null;
        if (this.player != null) {
            this.player.stop();
            this.player.close();
            this.player = null;
        }
        if (this.controlBar != null) {
            this.controlBar.dispose();
            this.controlBar = null;
        }
        if (this.overlay != null) {
            this.overlay.dispose();
            this.overlay = null;
        }
        if (this.playlist != null) {
            this.playlist.dispose();
            this.playlist = null;
        }
        this.volumeSlider = null;
        this.graphics = null;
    }

    public final void handleNetworkMessage(byte b, DataInputStream d) {
    }

    /**
     * The overlay takes the key exclusively. Otherwise the key is ignored while
     * GameMain.initialized is set or the screen is busy or switching.
     */
    public final void onKeyReleased(int k, int a) {
        if (this.overlay != null) {
            this.overlay.onKeyReleased(k, a);
            return;
        }
        if (GameMain.initialized)
            return;
        if (this.busy || this.switching) {
            return;
        }
        if (this.controlBar != null) {
            this.controlBar.onKeyReleased(k, a);
        }
    }

    /**
     * The order matters: an overlay comes first, then a running video, and only then the
     * initialized, busy and switching guards.
     */
    public final void onKeyPressed(int k, int a) {
        if (this.overlay != null) {
            this.overlay.onKeyPressed(k, a);
            return;
        }
        // playFile sets GameMain.paused while a video plays, so any key press stops playback and
        // clears the flag. That press goes no further.
        if (GameMain.paused) {
            System.out.println("stopB");
            if (this.player != null)
                this.player.stop();
            GameMain.paused = false;
            return;
        }
        if (GameMain.initialized)
            return;
        if (this.busy || this.switching) {
            return;
        }
        if (this.controlBar != null) {
            this.controlBar.onKeyPressed(k, a);
        }
    }

    /**
     * Unlike key handling, the overlay also waits while busy or switching, and both overlay and
     * control bar are updated when present.
     */
    public final void update(long t) {
        if (GameMain.initialized)
            return;
        if (this.busy || this.switching) {
            return;
        }
        if (this.overlay != null) {
            this.overlay.update(t);
        }
        if (this.controlBar != null) {
            this.controlBar.update(t);
        }
    }

    /**
     * Draws the background, the volume image, the control bar, and finally the overlay, so a
     * dialog always sits on top.
     */
    public final void render() {
        if (GameMain.initialized)
            return;
        if (this.busy || this.switching) {
            return;
        }
        // Tiles the background 22 times at 11-pixel steps, at x = 0, 11, ..., 231.
        if (this.backgroundImage != null) {
            int rx = 0;
            for (int i = 0; i < 22; i++) {
                this.backgroundImage.paintAt(this.graphics, rx, 0, Graphics.TOP | Graphics.LEFT);
                rx += 11;
            }
        }
        // Drawn at (30, 150), just left of the slider, which starts at x = 41.
        if (this.volumeImage != null) {
            this.volumeImage.paintAt(this.graphics, 30, 150, Graphics.TOP | Graphics.LEFT);
        }
        if (this.controlBar != null) {
            this.controlBar.render();
        }
        if (this.overlay != null) {
            this.overlay.render();
        }
        // Each frame ends with a 100 ms sleep on the calling thread, so this screen draws at most
        // about ten frames a second.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            System.out.println(ex.toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Whatever their earlier values, GameMain.initialized and switching are both false on return.
     */
    public final void pause() {
        GameMain.initialized = true;
        this.switching         = true;
        GameMain.initialized = false;
        this.switching         = false;
    }

    /**
     * Builds the whole UI. GameMain.initialized and busy stay set until the end, so update,
     * render and key handlers skip the half-built screen.
     */
    public final void setGraphics(Graphics g) {
        GameMain.initialized = true;
        this.busy              = true;
        this.graphics          = g;
        this.backgroundImage   = GameImage.loadImage("playerback");
        this.volumeImage       = GameImage.loadImage("volume");
        this.player            = new PlayerController(this);
        this.controlBar        = new WidgetContainer(GameImage.loadImage("buttons"), this, 0);
        this.controlBar.graphics = this.graphics;
        GameImage img = GameImage.loadImage("off");
        // Button centres are the base point plus a quarter of the image width and half its height,
        // minus one. An image 40 by 20 at base (5, 169) lands at (15, 178).
        this.controlBar.addImageButton(4096, "", 5 + (img.width >> 2), 169 + (img.height >> 1) - 1, 1, 1, img, 256);
        img = GameImage.loadImage("c");
        this.controlBar.addImageButton(4099, "", 5 + (img.width >> 2), 195 + (img.height >> 1) - 1, 1, 1, img, 0);
        img = GameImage.loadImage("play");
        this.controlBar.addImageButton(4097, "", 37 + (img.width >> 2), 174 + (img.height >> 1) - 1, 1, 1, img, 0);
        img = GameImage.loadImage("stop");
        this.controlBar.addImageButton(4098, "", 84 + (img.width >> 2), 174 + (img.height >> 1) - 1, 1, 1, img, 0);
        img = GameImage.loadImage("shuffle");
        this.controlBar.addImageButton(4101, "", 136 + (img.width >> 2), 169 + (img.height >> 1) - 1, 1, 1, img, 256);
        img = GameImage.loadImage("repeat");
        this.controlBar.addImageButton(4102, "", 136 + (img.width >> 2), 186 + (img.height >> 1) - 1, 1, 1, img, 256);
        img = GameImage.loadImage("mute");
        this.controlBar.addImageButton(4103, "", 136 + (img.width >> 2), 203 + (img.height >> 1) - 1, 1, 1, img, 256);
        // The slider sends id 4100 with its value, 1 or 10 to 90, which present() passes to the
        // volume control as the level.
        this.volumeSlider        = this.controlBar.addSlider(4100, 41, 150, 95, 256);
        this.volumeSlider.minValue = 1;
        this.volumeSlider.setValue(10);
        this.volumeSlider.maxValue = 90;
        this.volumeSlider.step   = 10;
        this.playlist            = this.controlBar.addListBox(4104, this, "Lista", 8192, 120, 8, 160, 128, 160, 128, 65540);
        this.controlBar.graphics = this.graphics;
        // Focus starts on the quit button, id 4096.
        this.controlBar.selectById(4096);
        this.videoMode = 0;
        // Each record store becomes a playlist entry unless it is a reserved store or fails the
        // flag check.
        String[] files = RecordStore.listRecordStores();
        for (int i = 0; files != null && i < files.length; i++) {
            String dataType = "";
            try {
                // If reading the name fails, dataType stays "", so the store is not skipped by
                // type.
                dataType = RecordFile.readStoreName(files[i]);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("mplayer, onactive ").append(e.toString()).toString());
            }
            // Skips the stores named FAT, HiScores and GameConfig, and any store whose type is
            // GameData.
            if (files[i].compareTo("FAT") == 0 || files[i].compareTo("HiScores") == 0
                    || dataType.compareTo("GameData") == 0 || files[i].compareTo("GameConfig") == 0)
                continue;
            boolean mpFlag = false;
            try {
                // A failing check counts as no flag, so that store is left out of the playlist.
                mpFlag = RecordFile.hasFlag(files[i]);
            } catch (Exception e2) {
                System.out.println(new StringBuffer().append("mPlayer, onactive ").append(e2.toString()).toString());
            }
            if (mpFlag) {
                // dataType goes in as the item's data; the play paths pass getSelectedData to
                // playFile as the MIME type.
                this.playlist.addItem(files[i], 14871794, 16, dataType, 0, 0, 0, 0, null, 0);
            }
        }
        this.busy              = false;
        GameMain.initialized = false;
    }

    /**
     * Widget actions are only queued here with their id, so present handles them later, outside
     * the widget's own callback.
     */
    public final void onData(int id, byte[] data) {
        GameMain.queueMessage(data, id);
    }

    /**
     * Only the exact MIME type "video/3gpp" counts as video. For video, a progress animation runs
     * while opening (its errors are ignored). GameMain.paused is set so the next key press stops
     * playback, and the display is bound to GameMain.canvas at (0, 0) when that canvas exists and
     * the open worked. On success, the file plays with repeat as the loop flag, volume 100 and the
     * current mute state. On failure, paused is cleared and a "Can't play file" dialog replaces
     * any overlay.
     */
    private void playFile(String fileName, String mimeType) {
        boolean opened = false;
        if (fileName == null)
            return;
        this.videoMode = 0;
        if (mimeType.compareTo("video/3gpp") == 0) {
            try {
                ProgressAnimator.start(this.graphics);
            } catch (Exception e) {
            }
            this.videoMode = 1;
        }
        if (this.videoMode == 0) {
            GameMain.softKeyLocked = true;
            opened = this.player.open(fileName);
        } else {
            GameMain.softKeyLocked = true;
            GameMain.paused        = true;
            opened = this.player.open(fileName);
            if (GameMain.canvas != null && opened) {
                this.player.initDisplay(GameMain.canvas);
            }
            this.player.setDisplayLocation(0, 0);
            this.player.setVisible(true);
        }
        if (opened) {
            GameMain.softKeyLocked = true;
            this.player.play(this.repeat);
            this.player.setVolume(100);
            this.player.setMute(this.muted);
            // The progress animation stops on both outcomes.
            ProgressAnimator.stop();
        } else {
            ProgressAnimator.stop();
            GameMain.paused = false;
            AlertDialog dlg2   = new AlertDialog(120, 160, 115, "Can't play file. ", 6912, 12, this, this);
            dlg2.setGraphics(this.graphics);
            dlg2.nextState    = -2;
            if (this.overlay != null) {
                this.overlay.dispose();
            }
            this.overlay       = dlg2;
        }
    }

    private void stopPlayback() {
        System.out.println("stopa");
        this.player.stop();
    }

    /**
     * Goes back through CommandDispatcher to the index saved when deletion was asked from the
     * selected button, or to its previous index when none was saved.
     */
    private static void openSelected() {
        ProgressAnimator.stop();
        CommandDispatcher.getInstance(null).select(savedIndex != -1 ? savedIndex : CommandDispatcher.getInstance(null).previous);
    }

    /**
     * Deletes only when the pending name is in the playlist; a failed delete is just printed.
     */
    private void deletePendingFile() {
        if (this.playlist != null) {
            if (this.playlist.hasName(pendingFileName)) {
                // The player lets go of the store first, as an open store cannot be deleted.
                this.player.close();
                try {
                    RecordFile.deleteStore(pendingFileName);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("mplayer, commands ").append(e.toString()).toString());
                }
            }
        }
    }

    /**
     * Handles queued messages in order; the message id is held in blk.type. The 4096 and 4099
     * paths return as soon as their dialog is shown, so later entries are not handled in this
     * pass.
     */
    public final void present() {
        // The overlay is presented before the queue is read, so a dialog opened in this pass is
        // first presented on the next one.
        if (this.overlay != null) {
            this.overlay.present();
        }
        byte qIdx  = 0;
        while (qIdx < GameMain.queueSize) {
            ByteBlock blk = GameMain.messageQueue[qIdx];
            byte[] data   = blk.data;
            int msgId     = blk.type;
            switch (msgId) {
            // Quit asked directly: the dialog replaces any overlay, and the pass ends here.
            case 4096: {
                AlertDialog dlg2 = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Quit media player ? ", 8224, 20, this, this);
                dlg2.setGraphics(this.graphics);
                dlg2.nextState  = -2;
                if (this.overlay != null) {
                    this.overlay.dispose();
                }
                this.overlay     = dlg2;
                return;
            }
            case 4097:
                System.out.println("9");
                this.playFile(this.playlist.getSelectedName(), this.playlist.getSelectedData());
                break;
            case 4098:
                this.player.stop();
                break;
            // Unlike the 4099 branch of 61488, this path leaves savedIndex unchanged.
            case 4099:
                if (this.playlist != null) {
                    String fname = this.playlist.getSelectedName();
                    AlertDialog dlg           = new AlertDialog(120, 160, 115,
                            new StringBuffer().append("<ADJUST CENTER>Delete file ").append(fname).append(" ? ").toString(),
                            8192, 20, this, this);
                    dlg.setGraphics(this.graphics);
                    dlg.nextState  = -2;
                    if (this.overlay != null) {
                        this.overlay.dispose();
                    }
                    this.overlay    = dlg;
                    pendingFileName = fname;
                }
                return;
            // data[0] is a signed byte, so values up to 127 reach setVolume unchanged; a slider
            // value of 50 sets level 50.
            case 4100:
                System.out.println("5");
                if (data != null) {
                    // The slider's value is already a level of 0–100.
                    this.player.setVolume(data[0]);
                }
                break;
            case 4101:
                System.out.println("6");
                this.shuffle = !this.shuffle;
                break;
            case 4102:
                System.out.println("7");
                this.repeat = !this.repeat;
                break;
            case 4103:
                System.out.println("8");
                this.muted = !this.muted;
                this.player.setMute(this.muted);
                break;
            // Acts on the control bar's selected id with the same actions as the direct ids. Only
            // the delete branch ends the pass; the quit branch here keeps reading the queue.
            case 61488: {
                System.out.println("11");
                int selId = this.controlBar.getSelectedId();
                if (selId == 4096) {
                    AlertDialog dlg2 = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Quit media player ? ", 8224, 20, this, this);
                    dlg2.setGraphics(this.graphics);
                    dlg2.nextState = -2;
                    if (this.overlay != null) {
                        this.overlay.dispose();
                    }
                    this.overlay   = dlg2;
                }
                if (selId == 4097) {
                    this.playFile(this.playlist.getSelectedName(), this.playlist.getSelectedData());
                }
                if (selId == 4099) {
                    if (this.playlist != null) {
                        // Saved so that a later 73762 reply can go back to the selection that was
                        // current before this dialog.
                        savedIndex = CommandDispatcher.getInstance(null).previous;
                        String delName = this.playlist.getSelectedName();
                        AlertDialog dlg           = new AlertDialog(120, 160, 115,
                                new StringBuffer().append("<ADJUST CENTER>Delete file ").append(delName).append(" ? ").toString(),
                                8192, 20, this, this);
                        dlg.setGraphics(this.graphics);
                        dlg.nextState = -2;
                        if (this.overlay != null) {
                            this.overlay.dispose();
                        }
                        this.overlay   = dlg;
                        pendingFileName = delName;
                    }
                    return;
                }
                if (selId == 4098) {
                    this.stopPlayback();
                    System.out.println("stopf");
                }
                if (selId == 4101) {
                    this.shuffle = !this.shuffle;
                }
                if (selId == 4102) {
                    this.repeat = !this.repeat;
                }
                if (selId == 4103) {
                    this.muted = !this.muted;
                    this.player.setMute(this.muted);
                }
                break;
            }
            case 72464:
                if (this.overlay != null) {
                    this.overlay.dispose();
                    this.overlay = null;
                }
                break;
            case 73729:
            case 73761:
                if (this.overlay != null) {
                    this.overlay.dispose();
                    this.overlay = null;
                }
                break;
            // The dialog is disposed first, then the store named when the delete dialog opened is
            // removed.
            case 73730:
                if (this.overlay != null) {
                    this.overlay.dispose();
                    this.overlay = null;
                }
                this.deletePendingFile();
                break;
            // Reopens a selection through CommandDispatcher using savedIndex.
            case 73762:
                if (this.overlay != null) {
                    this.overlay.dispose();
                    this.overlay = null;
                }
                openSelected();
                break;
            // Plays only when the playlist, id 4104, has focus.
            case 720896:
            case 720899:
                System.out.println("10");
                int mpId        = this.controlBar.getSelectedId();
                if (mpId == 4104) {
                    this.playFile(this.playlist.getSelectedName(), this.playlist.getSelectedData());
                }
                break;
            }
            qIdx = (byte)(qIdx + 1);
        }
    }

    /**
     * At the end of media without repeat, paused is cleared so keys reach the control bar again.
     * With repeat, the loop count is -1, so playback continues and paused stays set.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event.equals("endOfMedia") && !this.repeat) {
            GameMain.paused = false;
        }
    }
}
