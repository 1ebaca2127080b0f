/*
 * Contract for game screens: GameMain's loop calls update, render and present each unpaused frame,
 * while setScene pauses and disposes the outgoing scene and gives the incoming one its Graphics.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    public abstract void pause();
    public abstract void dispose();
    public abstract void render();
    public abstract void update(long deltaMs);
    public abstract void onKeyPressed(int keyCategory, int mappedKey);
    public abstract void onKeyReleased(int keyCategory, int mappedKey);
    public abstract void setGraphics(Graphics g);
    public abstract void present();
    public abstract void handleNetworkMessage(byte id, DataInputStream dIn);
}
