/*
 * Collects debug text as short lines in one shared instance and paints them in white on a black
 * screen, one row every 15 pixels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DebugLog {
    public Vector   lines        = new Vector();
    private static DebugLog instance = null;

    private DebugLog() {
    }

    public static DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    /**
     * Splits text into stored lines: 22 characters are counted down, and the 23rd closes the first
     * line, so the first line holds 23 characters. Each later line holds 16 (15 counted, plus the
     * closing one). The remainder is always added, even if empty, so a 23-character text gives
     * that line plus an empty one, and an empty text adds one empty line.
     */
    public final void append2(String text) {
        String current    = "";
        int maxPerLine    = 22;
        for (int chIdx = 0; chIdx < text.length(); chIdx++) {
            if (maxPerLine > 0) {
                maxPerLine--;
                char ch = text.charAt(chIdx);
                current = new StringBuffer(current).append(ch).toString();
            } else {
                char ch = text.charAt(chIdx);
                String finished = new StringBuffer(current).append(ch).toString();
                this.lines.addElement(finished);
                current    = "";
                maxPerLine = 15;
            }
        }
        this.lines.addElement(current);
    }

    /**
     * Clears a 240 by 320 area and draws line i at y = i * 15. Nothing here removes lines, so rows
     * past the screen height are drawn below it.
     */
    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        for (int i = 0; i < this.lines.size(); i++) {
            g.drawString((String) this.lines.elementAt(i), 0, i * 15, Graphics.TOP | Graphics.LEFT);
        }
    }
}
