/*
 * Lays out a small markup text as a vertical list of items and paints it in a clipped, scrollable
 * box, with an optional tiled frame and a scrollbar. setText walks the text, wraps words to the
 * box width through addWord, and turns each tag in angle brackets into control items through
 * parseTag. It then measures the items, records named section anchors, and either fits the box to
 * the content or sizes the scrollbar thumb. paint replays the items in order, so each control item
 * changes alignment, color or background for the items after it. scrollDown, scrollUpLine and
 * scrollTo move a zero-or-negative scrollOffset that paint adds to every row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MarkupTextView {

    /**
     * The box in screen pixels. adjustScroll and setText move its bottom edge.
     */
    public Rect bounds = null;
    /**
     * Bit 4 makes setText size the scrollbar thumb instead of fitting the box to the content. Bit
     * 8 hides the scrollbar.
     */
    public int options = 0;

    private Vector items;
    /**
     * One entry per named section, with pixel spans measured from the top of the content.
     */
    private Vector anchors;

    /**
     * Zero or negative, and added to each row's y. At -30 the content is drawn 30 pixels higher.
     */
    private int scrollOffset = 0;
    /**
     * Both in pixels along the scrollbar track. thumbOffset is measured from the box top.
     */
    private int thumbLength = 0;
    private int thumbOffset = 0;

    private GameImage scrollbarImage = null;
    private GameImage backgroundImage = null;

    private int lineHeight = 0;
    /**
     * Source region of the middle frame tile in the background image: 32 pixels wide and one font
     * line tall.
     */
    private Rect tileRect;

    /**
     * Counts of 32-pixel tiles across and of line-high tiles down. adjustScroll sets rowCount.
     */
    private int columnCount = 0;
    private int rowCount = 0;

    public MarkupTextView(Rect bounds, int options, GameImage backgroundImage) {
        this.options = options;
        items = new Vector();
        anchors = new Vector();
        this.bounds = bounds;
        
        GameImage.loadImage("buttons");
        scrollbarImage = GameImage.loadImage("scrollbar");
        lineHeight = GameMain.getFontHeight();
        this.backgroundImage = backgroundImage;
        // The tile width is 32, so a box 200 wide gets 200 / 32 = 6 columns.
        tileRect = new Rect(8, 16, 40, 16 + lineHeight);
        columnCount = bounds.getWidth() / 32;
        rowCount = 1;
    }

    /**
     * Snaps the box height down to whole tile rows, after first shrinking it to the content if the
     * content is shorter. For example, a height of 100 with 15-pixel lines gives 6 rows, bottom =
     * top + 90 and rowCount 6.
     */
    public final void adjustScroll() {
        int height = computeContentHeight();
        if(height < bounds.getHeight()) {
            int rows = height / tileRect.getHeight();
            bounds.bottom = bounds.top + rows * tileRect.getHeight();
        }

        int rows = bounds.getHeight() / tileRect.getHeight();
        bounds.bottom = bounds.top + rows * tileRect.getHeight();
        rowCount = bounds.getHeight() / lineHeight;
    }

    /**
     * Adds one font height per text item and each image's height. Section markers (flag 64) add
     * nothing, because paint never draws them.
     */
    private int computeContentHeight() {
        int totalHeight = 0;
        Item item = null;
        for(int i = 0; i < this.items.size(); ++i) {
            item = (Item)this.items.elementAt(i);
            if(item.text != null && (item.flags & 64) == 0) {
                totalHeight += GameMain.getFontHeight();
            }
            if(item.image != null) {
                totalHeight += item.image.height;
            }
        }
        return totalHeight;
    }

    public final int getViewHeight() {
        return bounds.getHeight();
    }

    public final void paint(Graphics g) {
        int bg = 0xE2ECF2;
        int y = bounds.top;
        int lineMax = 0;
        int align = 0;
        int color = 0;
        // The clip keeps scrolled rows from being drawn above or below the box.
        g.setClip(bounds.left - 5, bounds.top, bounds.getWidth() + 21, bounds.getHeight());
        g.setColor(bg);
        if(backgroundImage == null) {
            g.fillRect(bounds.left - 4, bounds.top - 1, bounds.getWidth() + 10, bounds.getHeight() + 1);
        }
        else {
            // The frame is drawn outside the box, so the clip is widened to the whole screen until
            // the frame is done.
            g.setClip(0, 0, 240, 320);
            int left = bounds.left - 4;
            int top = bounds.top - 1;
            int col;
            for(col = 0; col < columnCount; ++col) {
                int row;
                for(row = 0; row < rowCount; ++row) {
                    backgroundImage.paintRegion(g, tileRect.left, tileRect.top, tileRect.getWidth(), tileRect.getHeight(), 0, left + tileRect.getWidth() * col, top + tileRect.getHeight() * row, 20);
                }
            }

            for(col = 0; col < columnCount * 2; ++col) {
                // Top and bottom edges are drawn as 16-pixel halves, two per column. Step 3 lands
                // at left + 32 * 1 + 16 = left + 48.
                backgroundImage.paintRegion(g, 16, 0, 16, 16, 0, left + 32 * (col / 2) + 16 * (col % 2), top - 16, 20);
                backgroundImage.paintRegion(g, 16, 48, 16, 16, 0, left + 32 * (col / 2) + 16 * (col % 2), bounds.bottom - 1, 20);
            }

            // The loop variable counts rows here, drawing the left and right side pieces once per
            // tile row.
            for(col = 0; col < rowCount; ++col) {
                backgroundImage.paintRegion(g, 0, 16, 16, tileRect.getHeight(), 0, left - 16, top + col * tileRect.getHeight(), 20);
                backgroundImage.paintRegion(g, 32, 16, 16, tileRect.getHeight(), 0, bounds.right - 4, top + col * tileRect.getHeight(), 20);
            }

            // The four 16 by 16 corners come from the image's corners at x 0 or 32 and y 0 or 48.
            backgroundImage.paintRegion(g, 0, 0, 16, 16, 0, left - 16, top - 16, 20);
            backgroundImage.paintRegion(g, 0, 48, 16, 16, 0, left - 16, bounds.bottom - 1, 20);
            backgroundImage.paintRegion(g, 32, 0, 16, 16, 0, bounds.right - 4, top - 16, 20);
            backgroundImage.paintRegion(g, 32, 48, 16, 16, 0, bounds.right - 4, bounds.bottom - 1, 20);
            g.setClip(bounds.left - 5, bounds.top, bounds.getWidth() + 21, bounds.getHeight());
        }

        g.setColor(0);
        // align, color, bg and lineMax carry from item to item. y advances only at a flag 1 item,
        // by the tallest text or image since the previous break.
        for(int i = 0; i < this.items.size(); ++i) {
            Item item = (Item)this.items.elementAt(i);
            int offsetX = 0;
            // align comes from an earlier ADJUST item. Centering a 80-wide item in a 200-wide box
            // gives an offset of 60.
            if(align == 1) {
                offsetX = (bounds.getWidth() >> 1) - (item.width >> 1);
            }

            if(item.text != null) {
                // Text is drawn only if its row overlaps the box. Section markers are measured and
                // drawn never.
                if(y + this.scrollOffset <= bounds.bottom && y + this.scrollOffset + GameMain.getFontHeight() >= bounds.top && (item.flags & 64) == 0) {
                    // With no background image, each text row is first filled with the current
                    // background color, which is how BACKCOLOR shows behind text.
                    if(this.backgroundImage == null) {
                        g.setColor(bg);
                        g.fillRect(bounds.left - 3, y + this.scrollOffset, bounds.getWidth() + 9, GameMain.getFontHeight());
                    }

                    g.setColor(color);
                    g.drawString(item.text, bounds.left + offsetX, y + this.scrollOffset, 20);
                }

                if((item.flags & 64) == 0 && lineMax < GameMain.getFontHeight()) {
                    lineMax = GameMain.getFontHeight();
                }
            }

            if(item.image != null) {
                if(y + this.scrollOffset <= bounds.bottom && y + this.scrollOffset + item.image.height >= bounds.top) {
                    g.setColor(bg);
                    g.fillRect(bounds.left - 3, y + this.scrollOffset, bounds.getWidth() + 9, item.image.height);
                    item.image.paint(g, bounds.left + offsetX, y + this.scrollOffset);
                }

                if(lineMax < item.image.height) {
                    lineMax = item.image.height;
                }
            }

            if((item.flags & 8) != 0) {
                align = item.value;
            }

            // A flag 1 item ends the row and resets the row height.
            if((item.flags & 1) != 0) {
                y += lineMax;
                lineMax = 0;
            }

            if((item.flags & 2) != 0) {
                color = item.color;
            }

            if((item.flags & 16) != 0) {
                // the style value is ignored; one font serves every style
                g.setFont(GameMain.defaultFont);
            }

            if((item.flags & 32) != 0) {
                bg = item.color;
            }
        }

        g.setClip(0, 0, 240, 320);
        // Options bit 8 hides the scrollbar.
        if((8 & this.options) == 0 && this.thumbLength > 1) {
            // The track is a 2-pixel cap followed by one 1-pixel slice for each of height + 4
            // pixels. The thumb is a 2-pixel top, thumbLength slices and a 2-pixel bottom, all 6
            // pixels wide at right + 10.
            int height = bounds.getHeight();
            if(this.scrollbarImage != null && this.bounds != null) {
                this.scrollbarImage.paintRegion(g, 0, 0, 6, 2, 0, bounds.right + 10, bounds.top - 2, 20);
                for(int i = 0; i < height + 4; ++i) {
                    this.scrollbarImage.paintRegion(g, 0, 2, 6, 1, 0, bounds.right + 10, bounds.top + i, 20);
                }

                this.scrollbarImage.paintRegion(g, 0, 4, 6, 2, 0, bounds.right + 10, bounds.top + this.thumbOffset, 20);
                for(int i = 0; i < this.thumbLength; ++i) {
                    this.scrollbarImage.paintRegion(g, 0, 6, 6, 1, 0, bounds.right + 10, bounds.top + this.thumbOffset + 2 + i, 20);
                }

                this.scrollbarImage.paintRegion(g, 0, 8, 6, 2, 0, bounds.right + 10, bounds.top + this.thumbOffset + 2 + this.thumbLength, 20);
            }
        }
    }

    /**
     * Takes characters from the front of text until the accumulated width reaches the box width or
     * the text runs out. It stores them as one text item and returns the rest. On an exception it
     * logs and returns "", so the rest of that text is dropped.
     */
    private String addWord(String text) {
        if(text.length() == 0) {
            return "";
        }

        try {
            int count = 0;
            String fitted = "";
            while(true) {
                if(TextLayout.stringWidth(fitted) >= bounds.getWidth() || count >= text.length()) {
                    break;
                }

                fitted = new StringBuffer().append(fitted).append(text.charAt(count)).toString();
                ++count;
            }

            Item item = new Item();
            item.color = 0;
            item.text = fitted;
            item.flags = 0;
            item.image = null;
            item.width = TextLayout.stringWidth(fitted);
            items.addElement(item);
            return text.substring(count, text.length());
        }
        catch(Exception e) {
            System.out.println(new StringBuffer().append(" AddSingleString : ").append(e.toString()).toString());
            DebugLog.getInstance().append2(new StringBuffer().append(" AddSingleString : ").append(e.toString()).toString());
            return "";
        }
    }

    /**
     * Expects a tag of the form "<NAME value>" starting at start. For "<COLOR FF0000>" at 0: space
     * is 6, tagName is "COLOR", end is 13 and value is "FF0000". It returns the index of '>', so
     * the caller's loop increment steps past the tag. An unknown name adds no item but is still
     * skipped.
     */
    private int parseTag(String text, int start) {
        if(text.length() == 0) {
            return start;
        }

        int space = text.indexOf(' ', start);
        String tagName = text.substring(start + 1, space);
        int end = text.indexOf('>', space);

        String value;
        int number;
        // A bare row break: an item with no text or image and only flag 1.
        if(tagName.compareTo("LR") == 0) {
            Item item = new Item();
            item.color = 0;
            item.text = null;
            item.image = null;
            item.width = 0;
            item.flags = 1;
            items.addElement(item);
        }

        // The section name is kept as text under flag 64, so it is neither drawn nor measured.
        // setText reads it back to build anchors.
        if(tagName.compareTo("SECTION") == 0) {
            value = text.substring(space + 1, end);
            Item item = new Item();
            item.color = 0;
            item.text = value;
            item.image = null;
            item.width = 0;
            item.flags = 64;
            items.addElement(item);
        }

        if(tagName.compareTo("STYLE") == 0) {
            int style = 0;
            value = text.substring(space + 1, end);
            // Any style other than NORMAL becomes 1.
            if(value.compareTo("NORMAL") == 0) {
                style = 0;
            }
            else {
                style = 1;
            }

            Item item = new Item();
            item.color = 0;
            item.text = null;
            item.image = null;
            item.width = 0;
            item.flags = 16;
            item.value = style;
            items.addElement(item);
        }

        if(tagName.compareTo("BACKCOLOR") == 0) {
            value = text.substring(space + 1, end);
            // Colors are hexadecimal, so "FF0000" gives 0xFF0000. BACKCOLOR sets the fill behind
            // later rows, and COLOR sets the text color.
            number = Integer.parseInt(value, 16);
            Item item = new Item();
            item.color = number;
            item.text = null;
            item.image = null;
            item.width = 0;
            item.flags = 32;
            items.addElement(item);
        }

        if(tagName.compareTo("COLOR") == 0) {
            value = text.substring(space + 1, end);
            number = Integer.parseInt(value, 16);
            Item item = new Item();
            item.color = number;
            item.text = null;
            item.image = null;
            item.width = 0;
            item.flags = 2;
            items.addElement(item);
        }

        if(tagName.compareTo("Image") == 0) {
            value = text.substring(space + 1, end);
            Item item = new Item();
            item.color = 0;
            item.text = null;
            item.flags = 0;
            System.out.println(new StringBuffer().append("strImg : ").append(value).toString());
            // The value is an image name. The row break added after the item gives the image a row
            // of its own.
            item.image = GameImage.loadImage(value);
            item.width = item.image.width;
            items.addElement(item);
            parseTag("<LR >", 0);
        }

        if(tagName.compareTo("ADJUST") == 0) {
            number = 0;
            value = text.substring(space + 1, end);
            // CENTER gives 1 and any other value gives 0, which paint treats as left-aligned.
            if(value.compareTo("CENTER") == 0) {
                number = 1;
            }

            Item item = new Item();
            item.color = 0;
            item.text = null;
            item.image = null;
            item.width = 0;
            item.flags = 8;
            item.value = number;
            items.addElement(item);
        }

        return end;
    }

    /**
     * Changes the index-th BACKCOLOR item, counting from zero in paint order. If there are fewer
     * such items, nothing changes.
     */
    public final void setBackColor(int color, int index) {
        int count = -1;
        int i;
        for(i = 0; i < this.items.size(); ++i) {
            Item item = (Item)this.items.elementAt(i);
            if((item.flags & 32) != 0) {
                ++count;
                if(index == count) {
                    item.color = color;
                    this.items.setElementAt(item, i);
                    return;
                }
            }
        }
    }

    public final Vector getAnchorNames() {
        Vector names = new Vector();
        for(int i = 0; i < anchors.size(); ++i) {
            names.addElement(((Anchor)this.anchors.elementAt(i)).name);
        }

        return names;
    }

    /**
     * scrollOffset is never positive, so its absolute value is how far the content has scrolled.
     * It returns the first anchor overlapping the visible span, or 0 if none does. At offset -100
     * with height 120, that is the first anchor with top < 220 and bottom > 100.
     */
    public final int findAnchorIndex() {
        for(int i = 0; i < anchors.size(); ++i) {
            Anchor anchor = (Anchor)this.anchors.elementAt(i);
            if(anchor.top < Math.abs(scrollOffset) + bounds.getHeight() && anchor.bottom > Math.abs(scrollOffset)) {
                return i;
            }
        }

        return 0;
    }

    private void addAnchor(String name, int top, int bottom) {
        Anchor anchor = new Anchor();
        anchor.name = name;
        anchor.top = top;
        anchor.bottom = bottom;
        anchors.addElement(anchor);
    }

    /**
     * Adds a line and a word not ended by a space; a word that does not fit goes to a row of its
     * own.
     */
    private void flushLine(String line, String word) {
        // For example, in a 100-wide box a 70-wide line and a 40-wide word make 110, so the line
        // gets a row of its own.
        if (TextLayout.stringWidth(line) + TextLayout.stringWidth(word) >= bounds.getWidth()) {
            addWord(line);
            parseTag("<LR >", 0);
            line = "";
        }
        addWord(new StringBuffer().append(line).append(word).toString());
    }

    public final void setText(String text) {
        String word = "";
        TextLayout.stringWidth(text);
        String line = "";
        int i;
        for(i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == '<') {
                // Text before a tag, with a word not yet ended by a space, is flushed and its row
                // ended, so each tag starts a fresh row.
                flushLine(line, word);
                line = "";
                word = "";
                parseTag("<LR >", 0);
                // i lands on '>', and the loop increment moves past it.
                i = parseTag(text, i);
            }
            else {
                // A word grows one character at a time, keeping its trailing space, and is
                // measured only once that space arrives.
                word = new StringBuffer().append(word).append(text.charAt(i)).toString();
                if(text.charAt(i) == ' ') {
                    int wordWidth = TextLayout.stringWidth(word);
                    int lineWidth = TextLayout.stringWidth(line);
                    if(wordWidth >= bounds.getWidth()) {
                        line = new StringBuffer().append(word).append(addWord(line)).toString();
                        parseTag("<LR >", 0);
                        while(true) {
                            if(wordWidth < bounds.getWidth()) {
                                break;
                            }

                            line = addWord(line);
                            parseTag("<LR >", 0);
                            wordWidth = TextLayout.stringWidth(line);
                        }
                    }
                    else if(wordWidth + lineWidth >= bounds.getWidth()) {
                        addWord(line);
                        parseTag("<LR >", 0);
                        line = word;
                    }
                    else {
                        line = new StringBuffer().append(line).append(word).toString();
                    }

                    word = "";
                }
            }
        }

        // The last line and any unfinished word are flushed, then the row is closed.
        flushLine(line, word);
        parseTag("<LR >", 0);
        String section = "";
        int sectionTop = 0;
        int total = 0;
        i = 0;
        // A second pass measures like computeContentHeight. Each SECTION item closes the previous
        // section at the running total. For example, section A, five 15-pixel rows, then section B
        // gives A the span 0 to 75.
        while(i < items.size()) {
            Item item = (Item)items.elementAt(i);
            if(item.text != null && (item.flags & 64) == 0) {
                total += GameMain.getFontHeight();
            }

            if(item.image != null) {
                total += item.image.height;
            }

            if((item.flags & 64) != 0) {
                if(section.length() > 0) {
                    addAnchor(section, sectionTop, total);
                    sectionTop = total;
                }

                section = item.text;
            }

            ++i;
        }

        if(section.length() > 0) {
            addAnchor(section, sectionTop, total);
        }

        // With options bit 4 clear, the box is fitted to the content height.
        if((4 & options) == 0) {
            bounds.bottom = bounds.top + total;
        }
        else {
            // The visible share is computed in thousandths, with max guarding an empty content.
            // Height 120 with content 480 gives 250, so the thumb is 120 * 250 / 1000 = 30.
            total = bounds.getHeight() * 1000 / Math.max(1, this.computeContentHeight());
            thumbLength = this.bounds.getHeight() * total / 1000;
            if(thumbLength > this.bounds.getHeight()) {
                thumbLength = this.bounds.getHeight();
            }
        }
    }

    /**
     * Sets the offset, then clamps it. An offset past the end pins the view to the last screen, or
     * to 0 when the content is shorter than the box. A positive offset becomes 0. It returns true
     * when it clamps and leaves thumbOffset unchanged.
     */
    public final boolean scrollTo(int offset) {
        scrollOffset = offset;
        if(bounds.getHeight() > computeContentHeight() + scrollOffset) {
            scrollOffset = Math.min(0, bounds.getHeight() - computeContentHeight());
            return true;
        }

        if(scrollOffset > 0) {
            this.scrollOffset = 0;
            return true;
        }

        return false;
    }

    /**
     * A non-positive amount scrolls one font line. It returns -1 when the thumb fills the track, 0
     * when it hits the end and 1 otherwise.
     */
    public final int scrollDown(int amount) {
        int step = 0;
        if(amount > 0) {
            step = amount;
        }
        else {
            step = GameMain.getFontHeight();
        }

        if(thumbLength >= bounds.getHeight()) {
            return -1;
        }

        scrollOffset -= step;
        if(bounds.getHeight() > computeContentHeight() + scrollOffset) {
            scrollOffset = bounds.getHeight() - computeContentHeight();
            return 0;
        }

        // The thumb follows the offset in proportion. Offset -60, thumb 30 and height 120 give 15.
        thumbOffset = Math.abs(scrollOffset) * thumbLength / bounds.getHeight();
        return 1;
    }

    /**
     * Moves toward the top by one font line plus one pixel. It returns -1 when the thumb fills the
     * track, 0 once it reaches the top, and 1 otherwise.
     */
    public final int scrollUpLine() {
        if(thumbLength >= bounds.getHeight()) {
            return -1;
        }

        scrollOffset += GameMain.getFontHeight() + 1;
        if(scrollOffset > 0) {
            scrollOffset = 0;
            return 0;
        }

        thumbOffset = Math.abs(scrollOffset) * thumbLength / bounds.getHeight();
        return 1;
    }

    /**
     * A named section's span in content pixels, counted from the top of the content.
     */
    private static final class Anchor {

        public int top;
        public int bottom;
        public String name;

    }

    /**
     * One entry of the layout. Flags: 1 ends a row, 2 sets the text color, 8 sets alignment from
     * value, 16 sets a style, 32 sets the background color, and 64 marks a section name.
     */
    private static final class Item {

        public int width;
        public String text;
        public int color;
        public int flags;
        public int value;
        public GameImage image;

    }

}
