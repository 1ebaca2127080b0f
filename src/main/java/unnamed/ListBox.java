package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of rows, used inside a WidgetContainer or on its own as a popup. Keys 26 and 27
 * move the selection up and down, or 24 and 25 in a list one row high. The box is width pixels
 * wide and grows with its rows from minHeight to at most maxHeight. Style bit 4 centres the box on
 * x and bit 0x800 draws the title bar; other bits are not used.
 */
public final class ListBox extends Widget {
    private Vector items = new Vector();
    private String title;
    private int actionBase;
    private int style;
    private int width;
    private int minHeight;
    private int maxHeight;
    private int selected = 0;
    private int firstVisible = 0;

    /**
     * listener and w are not used: the owners read the selection when they handle the fire key,
     * and the box is width pixels wide.
     */
    public ListBox(int id, DataHandler listener, String title, int actionBase, int x, int y, int w, int minHeight, int width, int maxHeight, int style) {
        widgetId = id;
        boundHeight = 0;
        child = null;
        this.title = title;
        this.actionBase = actionBase;
        this.style = style;
        this.width = width;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        originX = x;
        originY = y;
        if ((style & 4) != 0) {
            originX -= width >> 1;
        }
    }

    /**
     * The sixth argument is always 0 and not used, and rowFlags is not used. state picks the frame
     * of an icon strip of iconFrames frames.
     */
    public final void addItem(String text, int color, int rowHeight, String data, int id, int unused, int state, int iconFrames, GameImage icon, int rowFlags) {
        ListBoxItem item = new ListBoxItem();
        item.name = text;
        item.color = color;
        item.height = rowHeight;
        // A whole image row is at least as tall as the image.
        if (icon != null && iconFrames == 0 && icon.height > rowHeight) {
            item.height = icon.height;
        }
        item.data = data;
        item.id = id;
        item.state = state;
        item.frames = iconFrames;
        item.icon = icon;
        items.addElement(item);
    }

    /**
     * Changes text and state of every row with this id.
     */
    public final void updateRow(int id, String text, int state) {
        for (int i = 0; i < items.size(); i++) {
            ListBoxItem item = (ListBoxItem) items.elementAt(i);
            if (item.id == id) {
                item.name = text;
                item.state = state;
            }
        }
    }

    public final void removeRow(int id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((ListBoxItem) items.elementAt(i)).id == id) {
                items.removeElementAt(i);
            }
        }
        setSelected(selected);
    }

    public final void clear() {
        items.removeAllElements();
        selected = 0;
        firstVisible = 0;
    }

    public final int size() {
        return items.size();
    }

    public final ListBoxItem getItem(int index) {
        return (ListBoxItem) items.elementAt(index);
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * The index is clamped to the rows present.
     */
    public final void setSelected(int index) {
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        selected = index;
        if (selected < firstVisible) {
            firstVisible = selected;
        }
    }

    /**
     * An empty list answers id -1, which its owners treat as a row that sends nothing.
     */
    public final int getSelectedId() {
        return items.isEmpty() ? -1 : getItem(selected).id;
    }

    /**
     * Action base plus the selected index; for example, base 16400 gives 16400 for the first row.
     */
    public final int getSelectedAction() {
        return actionBase + selected;
    }

    /**
     * An empty list answers "", which MediaCentre's search checks for, and null from
     * getSelectedName, which the media player checks for.
     */
    public final String getSelectedText() {
        return items.isEmpty() ? "" : getItem(selected).name;
    }

    public final String getSelectedName() {
        return items.isEmpty() ? null : getItem(selected).name;
    }

    public final String getSelectedData() {
        return items.isEmpty() ? null : getItem(selected).data;
    }

    public final boolean hasName(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(((ListBoxItem) items.elementAt(i)).name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows need no activation; the selection is read as it is.
     */
    public final void activate() {
    }

    public final void update(long deltaMs) {
    }

    /**
     * A list one row high (Gender, Cities, CONNECT METHOD) steps with left and right (24, 25), so
     * that up and down pass the focus through it without changing its value.
     */
    public final void handleKey(int keyChar, int keyCode) {
        int up = !items.isEmpty() && maxHeight < 2 * getItem(0).height ? 24 : 26;
        if (keyCode == up && selected > 0) {
            setSelected(selected - 1);
        } else if (keyCode == up + 1 && selected < items.size() - 1) {
            setSelected(selected + 1);
        }
    }

    private int titleHeight() {
        return (style & 0x800) != 0 ? GameMain.getFontHeight() + 4 : 0;
    }

    public final synchronized void paint(Graphics g) {
        int titleH = titleHeight();
        int height = titleH + 4;
        for (int i = 0; i < items.size(); i++) {
            height += getItem(i).height;
        }
        if (height < minHeight) {
            height = minHeight;
        }
        if (height > maxHeight) {
            height = maxHeight;
        }
        WidgetContainer.drawFrame(g, originX, originY, width, height, 0xE2ECF2, 5333104);
        g.setFont(GameMain.defaultFont);
        if (titleH > 0) {
            g.setColor(0x85A0C3);
            g.fillRect(originX + 2, originY + 2, width - 3, titleH);
            g.setColor(0);
            g.drawString(title, originX + 5, originY + 4, Graphics.TOP | Graphics.LEFT);
        }
        int top = originY + 2 + titleH;
        int bottom = originY + height - 1;
        // Scrolls down until the selected row fits above the bottom edge.
        int rowsHeight = 0;
        for (int i = firstVisible; i <= selected && i < items.size(); i++) {
            rowsHeight += getItem(i).height;
        }
        while (firstVisible < selected && top + rowsHeight > bottom) {
            rowsHeight -= getItem(firstVisible).height;
            firstVisible++;
        }
        g.setClip(originX + 2, top, width - 3, bottom - top);
        int y = top;
        for (int i = firstVisible; i < items.size() && y < bottom; i++) {
            ListBoxItem item = getItem(i);
            g.setColor(i == selected ? 0x85A0C3 : item.color);
            g.fillRect(originX + 2, y, width - 3, item.height);
            int textX = originX + 5;
            if (item.icon != null) {
                if (item.frames > 0) {
                    int frameWidth = item.icon.width / item.frames;
                    item.icon.paintRegion(g, item.state * frameWidth, 0, frameWidth, item.icon.height, 0, textX, y + ((item.height - item.icon.height) >> 1), Graphics.TOP | Graphics.LEFT);
                    textX += frameWidth + 3;
                } else {
                    item.icon.paint(g, textX, y);
                }
            }
            if (item.name != null) {
                g.setColor(0);
                g.drawString(item.name, textX, y + ((item.height - GameMain.getFontHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            y += item.height;
        }
        g.setClip(0, 0, 240, 320);
        if (child != null) {
            child.paint(g);
        }
    }

    public final void release() {
        items.removeAllElements();
        if (child != null) {
            child.release();
            child = null;
        }
    }

    public final void dispose() {
        release();
    }
}
