package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Message dialog with OK, Yes/No or three buttons. Pressing a button queues 0x10000 + base +
 * the button's code through GameMain.queueMessage; the owner's present handles that code. Style
 * bits: 4 centres the dialog on (x, y), 8 gives OK (code 0x10), 16 gives Yes (2) and No (1), 32
 * gives three buttons with codes 2, 4 and 8. Keys 24 and 25 move the focus and fire presses the
 * focused button; the soft keys stay with the owner.
 */
public final class AlertDialog implements Scene {
    /** Screen selected through CommandDispatcher after a press; -2 selects none. */
    public int nextState = -2;
    private Graphics graphics;
    private MarkupTextView textBox;
    private int base;
    private int left;
    private int top;
    private int width;
    private int height;
    private String[] labels;
    private int[] codes;
    private int focus = 0;

    /**
     * listener and owner are not used: presses go through the command queue.
     */
    public AlertDialog(int x, int y, int width, String text, int base, int style, DataHandler listener, Scene owner) {
        this.base = base;
        this.width = width;
        if ((style & 32) != 0) {
            labels = new String[]{"Cancel", "Retry", "Skip"};
            codes = new int[]{2, 4, 8};
        } else if ((style & 16) != 0) {
            labels = new String[]{"Yes", "No"};
            codes = new int[]{2, 1};
        } else {
            labels = new String[]{"OK"};
            codes = new int[]{0x10};
        }
        left = x;
        if ((style & 4) != 0) {
            left -= width >> 1;
        }
        // Options 0 make the text view grow to its content, which sets the dialog height.
        textBox = new MarkupTextView(new Rect(left + 8, 0, left + width - 8, 0), 0, null);
        textBox.setText(text);
        int textHeight = textBox.getViewHeight();
        height = textHeight + GameMain.getFontHeight() + 24;
        top = y;
        if ((style & 4) != 0) {
            top -= height >> 1;
        }
        textBox.bounds.top = top + 8;
        textBox.bounds.bottom = top + 8 + textHeight;
    }

    /**
     * Relabels standard button index; id is not used.
     */
    public final void addButton(int id, String label, int index) {
        labels[index] = label;
    }

    public final void onKeyPressed(int keyCategory, int mappedKey) {
        if (mappedKey == 24 && focus > 0) {
            focus--;
        } else if (mappedKey == 25 && focus < codes.length - 1) {
            focus++;
        } else if (mappedKey == 32) {
            GameMain.queueMessage(null, 0x10000 + base + codes[focus]);
            if (nextState != -2) {
                CommandDispatcher.getInstance(null).select(nextState);
            }
        }
    }

    public final void present() {
    }

    public final void render() {
        if (graphics == null) {
            return;
        }
        Graphics g = graphics;
        WidgetContainer.drawFrame(g, left, top, width, height, 0xE2ECF2, 5333104);
        textBox.paint(g);
        g.setFont(GameMain.defaultFont);
        int slot = (width - 8) / codes.length;
        int buttonTop = top + height - GameMain.getFontHeight() - 10;
        for (int i = 0; i < codes.length; i++) {
            int x = left + 4 + slot * i;
            if (i == focus) {
                g.setColor(0x85A0C3);
                g.fillRect(x + 2, buttonTop, slot - 4, GameMain.getFontHeight() + 4);
            }
            g.setColor(0);
            g.drawString(labels[i], x + (slot >> 1), buttonTop + 2, Graphics.TOP | Graphics.HCENTER);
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
