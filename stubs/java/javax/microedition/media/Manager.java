/*
 * Stand-in for the phone's MMAPI (JSR-135) javax.microedition.media.Manager, written for
 * MicroEmulator 2.0.4. It takes the place of MicroEmulator's own Manager on the class path, because
 * that one has no video player. Audio goes to MicroEmulator's players exactly as its Manager sends it;
 * video types get VideoPlayer, a stand-in with a VideoControl. Its members are the ones the app
 * (createPlayer) and MicroEmulator (playTone, from its tone player) call.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    /** Unknown types give null, as MicroEmulator's Manager does. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if (type.startsWith("video/")) {
            player = new VideoPlayer(stream, type);
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
