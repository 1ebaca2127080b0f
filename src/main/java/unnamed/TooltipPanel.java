package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Panel with a logo, a title, scrolling markup text and up to four buttons along the bottom.
 * Pressing a button queues its id plus base through GameMain.queueMessage. Keys 24 and 25 move
 * the focus to the next button left or right, fire presses it, and keys 26 and 27 scroll the text;
 * the soft keys stay with the owner.
 */
public final class TooltipPanel implements Scene {
    private Graphics graphics;
    private Rect bounds;
    private String title;
    private GameImage logo;
    private MarkupTextView textBox;
    private int base;
    private String[] labels = new String[4];
    private int[] ids = new int[4];
    private int[] positions = new int[4];
    private int buttonCount = 0;
    private int focus = 0;

    /**
     * textMode and scrollMode are not used.
     */
    public TooltipPanel(Rect bounds, String title, String text, int textMode, boolean scrollMode, int base, GameImage logo) {
        this.bounds = bounds;
        this.title = title;
        this.base = base;
        this.logo = logo;
        // The logo sits in the top-left corner; title and text start to its right.
        int textLeft = bounds.left + 8;
        if (logo != null) {
            textLeft += logo.width + 4;
        }
        // Options 4 keep the view height and scroll the text inside it.
        textBox = new MarkupTextView(new Rect(textLeft, bounds.top + GameMain.getFontHeight() + 10, bounds.right - 12, bounds.bottom - GameMain.getFontHeight() - 16), 4, null);
        textBox.setText(text);
    }

    /**
     * xPercent places the button's centre across the panel width: 50 is the middle.
     */
    public final void addButton(int id, String label, int xPercent) {
        labels[buttonCount] = label;
        ids[buttonCount] = id;
        positions[buttonCount] = xPercent;
        buttonCount++;
    }

    /**
     * index counts the text's background-colour tags, from 0.
     */
    public final void setButtonColor(int color, int index) {
        textBox.setBackColor(color, index);
    }

    /**
     * Focuses the nearest button on the given side, if there is one.
     */
    private void moveFocus(boolean right) {
        int pick = -1;
        for (int i = 0; i < buttonCount; i++) {
            int d = positions[i] - positions[focus];
            if ((right ? d > 0 : d < 0) && (pick == -1 || Math.abs(d) < Math.abs(positions[pick] - positions[focus]))) {
                pick = i;
            }
        }
        if (pick != -1) {
            focus = pick;
        }
    }

    public final void onKeyPressed(int keyCategory, int mappedKey) {
        if (mappedKey == 32 && buttonCount > 0) {
            GameMain.queueMessage(null, ids[focus] + base);
        } else if (mappedKey == 24) {
            moveFocus(false);
        } else if (mappedKey == 25) {
            moveFocus(true);
        } else if (mappedKey == 26) {
            textBox.scrollUpLine();
        } else if (mappedKey == 27) {
            textBox.scrollDown(0);
        }
    }

    public final void present() {
    }

    public final void render() {
        if (graphics == null) {
            return;
        }
        Graphics g = graphics;
        WidgetContainer.drawFrame(g, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(), 0xE2ECF2, 5333104);
        if (logo != null) {
            logo.paint(g, bounds.left + 5, bounds.top + 5);
        }
        g.setFont(GameMain.defaultFont);
        g.setColor(0);
        g.drawString(title, textBox.bounds.left, bounds.top + 5, Graphics.TOP | Graphics.LEFT);
        textBox.paint(g);
        int buttonTop = bounds.bottom - GameMain.getFontHeight() - 10;
        for (int i = 0; i < buttonCount; i++) {
            int x = bounds.left + bounds.getWidth() * positions[i] / 100;
            int w = g.getFont().stringWidth(labels[i]) + 12;
            g.setColor(i == focus ? 0x85A0C3 : 0xC0C9D5);
            g.fillRect(x - (w >> 1), buttonTop, w, GameMain.getFontHeight() + 4);
            g.setColor(0);
            g.drawString(labels[i], x, buttonTop + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void dispose() {
        graphics = null;
    }

    public final void update(long deltaMs) {
    }

    public final void onKeyReleased(int keyCategory, int mappedKey) {
    }

    public final void pause() {
    }

    public final void handleNetworkMessage(byte id, DataInputStream dIn) {
    }
}
