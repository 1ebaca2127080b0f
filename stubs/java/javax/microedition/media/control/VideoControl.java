/*
 * Stand-in for the phone's MMAPI (JSR-135) javax.microedition.media.control.VideoControl, written
 * for MicroEmulator 2.0.4, whose MMAPI subset lacks it. Members are limited to those the app calls.
 * MicroEmulator's audio players offer no such control; the video player of the Manager stand-in
 * (javax.microedition.media.VideoPlayer) does.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayLocation(int x, int y);
}
