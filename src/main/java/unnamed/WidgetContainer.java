/*
 * Routes key input, timing and painting for a screen of widgets that the add methods chain
 * together. onKeyPressed first hands a key to the selected widget. It then either moves the
 * selection with findPrevSelectable or findNextSelectable, or reports the selected id and an
 * optional payload to the DataHandler. update drives the selected widget and, under flag 0x40,
 * steps scrollPos one pixel per 10 ms toward scrollTarget or back to zero. render paints from the
 * newest widget. Image buttons read graphics, the sheets and scrollPos through the static
 * accessors, so setGraphics must run before they can paint.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that owns a singly linked chain of widgets and routes keys, timing and painting to them.
 * Each add method puts the new widget at the head, so firstWidget is the newest and lastWidget the
 * oldest. A widget's child points toward older widgets and its sibling toward newer ones. In
 * boundHeight, bit 1 marks the selected widget, bit 2 a toggled state and bit 4 a widget that
 * keeps the arrow keys. A widgetId of -1 marks a widget that selection skips.
 */
public final class WidgetContainer implements Scene {
    /**
     * Null until setGraphics is called; while it is null, image buttons skip painting entirely,
     * including their older widgets.
     */
    public Graphics graphics;            // target of all painting
    private GameImage imageSheet;         // sprite sheet
    private GameImage fontSheet;          // font sprite sheet
    public GameImage footerLeft;
    public GameImage footerRight;
    public WidgetContainer parent;
    /**
     * Other bits read here: 0x10 lets the arrow codes report to the listener, 4 centres image
     * buttons on their x, and 8 hides image buttons that are neither selected nor toggled.
     */
    public int flags;               // style flags (0x40 = timed scrolling, 0x100 = keys move the selection)
    private DataHandler listener;           // callback listener
    /**
     * Source rectangles on the sprite sheet; within this class only tabFrame and frameTop are
     * read, both by image buttons.
     */
    public Rect frameCorner;    // (0,0)-(5,5)
    public Rect frameLeft;   // (0,5)-(5,10)
    public Rect  frameTop;    // (5,0)-(10,5)
    public Rect frameCenter;   // (5,5)-(10,10)
    public Rect  tabFrame;      // (21,0)-(27,12)
    public Rect frameBottomLeft;// (0,10)-(5,15)
    public Rect frameBottom; // (5,10)-(10,15)
    public Rect arrowUpFrame;    // (13,0)-(16,5)
    public Rect arrowDownFrame;  // (10,0)-(13,5)
    public Rect sliderLeftFrame; // (0,0)-(9,17)
    public Rect sliderRightFrame;// (9,0)-(18,17)
    /**
     * Cleared by setScrollTarget and set again only when a held scroll reaches zero in update;
     * while false, onKeyPressed resets idleTime and returns.
     */
    public boolean active;         // accepts key input
    public boolean held;           // scrolling back to zero
    private Widget firstWidget;      // head of the widget list (most recently added)
    private Widget lastWidget;     // last widget in list
    /**
     * Milliseconds since the last key or startHold; with flag 0x40, passing 5000 sends 720898 to
     * the listener and restarts the count.
     */
    private long idleTime;        // idle time
    /**
     * Elapsed time not yet turned into scroll steps, spent in 10 ms units by update.
     */
    private long tickTime;        // tick time
    /**
     * Horizontal offset added to the x of image-button icons, tabs and unstyled text.
     */
    private int scrollPos;       // scroll position
    private int scrollTarget;         // scroll target

    /**
     * Loads the "font" sheet at once; graphics is left null, so nothing can paint before
     * setGraphics.
     */
    public WidgetContainer(GameImage image, DataHandler listener, int flags) {
        this.imageSheet = null;
        this.fontSheet = null;
        this.firstWidget = null;
        this.lastWidget = null;
        this.idleTime = 0;
        this.tickTime = 0;
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.imageSheet = image;
        this.flags = flags;
        this.listener = listener;
        this.fontSheet = GameImage.loadImage("font");
        this.parent = null;
        this.frameCorner   = new Rect(0, 0, 5, 5);
        this.frameLeft     = new Rect(0, 5, 5, 10);
        this.frameTop      = new Rect(5, 0, 10, 5);
        this.frameCenter   = new Rect(5, 5, 10, 10);
        this.frameBottomLeft = new Rect(0, 10, 5, 15);
        this.frameBottom   = new Rect(5, 10, 10, 15);
        this.tabFrame        = new Rect(21, 0, 27, 12);
        this.arrowUpFrame   = new Rect(13, 0, 16, 5);
        this.arrowDownFrame  = new Rect(10, 0, 13, 5);
        this.sliderLeftFrame  = new Rect(0, 0, 9, 17);
        this.sliderRightFrame  = new Rect(9, 0, 18, 17);
        this.active = true;
        this.held = false;
    }

    /**
     * Turns off key input; with flag 0x40, update then moves scrollPos toward the new target one
     * pixel per step.
     */
    public final void setScrollTarget(int scrollTarget, int val) {
        this.active = false;
        this.held = false;
        this.scrollTarget = scrollTarget;
    }

    /**
     * Makes update move scrollPos back to zero, and input is re-enabled when it gets there;
     * idleTime restarts so the 5 s idle message is not sent mid-scroll.
     */
    public final void startHold() {
        this.held = true;
        this.idleTime = 0;
    }

    public final void handleNetworkMessage(byte type, DataInputStream payload) {
    }

    public final void onKeyReleased(int keyChar, int keyCode) {
        idleTime = 0;
    }

    /**
     * The selected widget sees every key first; the container then moves the selection or reports
     * to the listener, according to the key code and flags.
     */
    public final void onKeyPressed(int keyChar, int keyCode) {
        idleTime = 0;
        if (!active) return;

        Widget selected;
        selected = null;
        // On an empty chain getSelected returns null; the resulting exception is logged here, and
        // the key is still handled below.
        try {
            selected = getSelected();
            selected.handleKey(keyChar, keyCode);
        } catch (Exception e) {
            System.out.println("kp exc :" + e.toString());
            DebugLog.getInstance().append2("kp exc :" + e.toString());
        }
        // Key chars from 10 up to 10 plus the key table length, both ends included, count as text
        // input already given to the widget; for example, keyChar 10 gives index 0 and returns.
        int charIndex = keyChar - 10;
        if (charIndex >= 0 && charIndex <= TextInputField.keyTable[0].length) return;
        byte[] payload = null;
        switch (keyCode) {
            // With 0x100 clear, this code steps the selection backward unless the selected widget
            // keeps the keys (bit 4). With 0x100 set, it releases a kept bit 4 and steps back,
            // then reports with a null payload only when 0x10 is set.
            case 27:
                selected = getSelected();
                if ((flags & 0x100) == 0) {
                    if (selected != null && (selected.boundHeight & 4) == 0) {
                        findPrevSelectable();
                    }
                    return;
                }
                if (selected != null && (selected.boundHeight & 4) != 0) {
                    selected.boundHeight ^= 4;
                    findPrevSelectable();
                }
                if ((flags & 0x10) == 0) {
                    return;
                }
                break;

            // Mirrors code 27, except that with 0x100 clear it steps forward; with 0x100 set it
            // still steps backward after releasing bit 4.
            case 26:
                selected = getSelected();
                if ((flags & 0x100) == 0) {
                    if (selected != null && (selected.boundHeight & 4) == 0) {
                        findNextSelectable();
                    }
                    return;
                }
                if (selected != null && (selected.boundHeight & 4) != 0) {
                    selected.boundHeight ^= 4;
                    findPrevSelectable();
                }
                if ((flags & 0x10) == 0) {
                    return;
                }
                break;

            // With 0x100 set this code moves the selection back; otherwise, with 0x10, it reports
            // the selected id with payload {2}.
            case 25:
                selected = getSelected();
                if ((flags & 0x100) != 0) {
                    if (selected != null && (selected.boundHeight & 4) == 0) {
                        findPrevSelectable();
                    }
                    return;
                } else if ((flags & 0x10) != 0) {
                    payload = new byte[]{2};
                } else {
                    return;
                }
                break;

            // Forward counterpart of code 25: it moves the selection forward under 0x100, or
            // reports payload {1} under 0x10.
            case 24:
                selected = getSelected();
                if ((flags & 0x100) != 0) {
                    if (selected != null && (selected.boundHeight & 4) == 0) {
                        findNextSelectable();
                    }
                    return;
                } else if ((flags & 0x10) != 0) {
                    payload = new byte[]{1};
                } else {
                    return;
                }
                break;

            // Sends two messages in order: the selected id, then the fixed code 720899, both
            // without payload.
            case 32:
                if (listener == null) return;
                listener.onData(getSelectedId(), null);
                listener.onData(720899, null);
                return;

            // Unmatched codes report the raw keyChar instead of a widget id.
            default:
                if (listener == null) return;
                listener.onData(keyChar, null);
                return;
        }
        // Reached only through the break cases above; unlike codes 32 and default, the listener is
        // not checked for null here.
        listener.onData(getSelectedId(), payload);
    }

    /**
     * Exceptions from the selected widget's update are logged and do not stop the scroll stepping.
     */
    public final void update(long deltaMs) {
        try {
            Widget selected;
            selected = null;
            selected = getSelected();
            if (selected != null) {
                selected.update(deltaMs);
            }
        } catch (Exception e) {
            System.out.println("GetCurSellButton().Update)");
            DebugLog.getInstance().append2("GetCurSellButton().Update)");
        }
        // Example: scrollPos 0, target 3 and deltaMs 35 give three steps, to 1, 2 and 3, leaving
        // tickTime 5; the next call with more than 10 ms banked finds the target reached and
        // zeroes tickTime.
        if ((flags & 0x40) != 0) {
            tickTime += deltaMs;
            idleTime += deltaMs;
            // The listener must be non-null under flag 0x40, since this call does not check it.
            if (idleTime > 5000) {
                idleTime = 0;
                listener.onData(720898, null);
            }
            while (tickTime > 10) {
                // A hold moves toward zero from either side; reaching zero re-enables input and
                // drops leftover time.
                if (held) {
                    if (scrollPos > 0) {
                        scrollPos += -1;
                    } else {
                        if (scrollPos >= 0) {
                            active = true;
                            tickTime = 0;
                            return;
                        }
                        scrollPos += 1;
                    }
                } else if (scrollPos > scrollTarget) {
                    scrollPos += -1;
                } else {
                    // Zeroing tickTime at the target keeps idle time from piling up into a burst
                    // of steps on the next move.
                    if (scrollPos >= scrollTarget) {
                        tickTime = 0;
                        return;
                    }
                    scrollPos += 1;
                }
                tickTime -= 10;
            }
        }
    }

    /**
     * Fills the inside 2 px in, then draws two nested outlines; for x=0 and w=10 the fill covers
     * pixels 2 to 8 and the outlines lie at 0 to 10 and 1 to 9.
     */
    public static synchronized void drawFrame(Graphics g, int x, int y, int w, int h, int color, int outlineColor) {
        g.setColor(color);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(outlineColor);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Despite the names, w is the scaled height and h the scaled width. For example, a rect 4 wide
     * and 2 high at scales 3 and 5 gives a 13 by 11 fill, with two outlines 1 and 2 px outside it
     * in a fixed colour.
     */
    public static synchronized void drawScaledFrame(Graphics g, Rect srcRect, int x, int y, int scaleX, int scaleY, int color) {
        int w = srcRect.getHeight() * scaleY;
        int h = srcRect.getWidth() * scaleX;
        g.setColor(color);
        g.fillRect(x, y, h + 1, w + 1);
        g.setColor(5333104);
        g.drawRect(x - 1, y - 1, h + 2, w + 2);
        g.drawRect(x - 2, y - 2, h + 4, w + 4);
    }

    /**
     * By placement, srcTopRight is the top-left corner at (x,y), srcLeft the top-right corner,
     * srcRight the bottom-left and srcTopLeft the bottom-right. sizeRight and sizeBottom are the
     * inner span between them; for example, contentW 40 with 5 px corners gives 30. The background
     * fill is done even when image is null.
     */
    public static synchronized void drawNineSlice(Graphics g, GameImage image, Rect srcTopRight, Rect srcLeft, Rect srcRight, Rect srcTopLeft, Rect srcTop, Rect srcRightEdge, Rect srcCenter, Rect srcBottom, int x, int y, int contentW, int contentH, int fakeTransparentColor) {
        int sizeRight = contentW - (srcTopRight.getWidth() + srcLeft.getWidth());
        int sizeBottom = contentH - (srcTopRight.getHeight() + srcLeft.getHeight());
        g.setColor(fakeTransparentColor);
        g.fillRect(x + srcTopRight.getWidth(), y + srcTopRight.getHeight(), sizeRight, sizeBottom);
        if (image != null) {
            image.paintRegion(g, srcTopRight.left, srcTopRight.top, srcTopRight.getWidth(), srcTopRight.getHeight(), 0, x, y, 20);
            image.paintRegion(g, srcLeft.left, srcLeft.top, srcLeft.getWidth(), srcLeft.getHeight(), 0, x + sizeRight + srcTopRight.getWidth(), y, 20);
            image.paintRegion(g, srcRight.left, srcRight.top, srcRight.getWidth(), srcRight.getHeight(), 0, x, y + sizeBottom + srcTopRight.getHeight(), 20);
            image.paintRegion(g, srcTopLeft.left, srcTopLeft.top, srcTopLeft.getWidth(), srcTopLeft.getHeight(), 0, x + sizeRight + srcTopRight.getWidth(), y + sizeBottom + srcTopRight.getHeight(), 20);

            // Edge pieces are stamped at every 1 px offset rather than once per piece width, each
            // cut at the span's end so it does not reach the far corner.
            for (int i = 0; i < sizeRight; ++i) {
                // srcTop tiles the top edge; for sizeRight 30 and a 5 px piece, the stamp at i=27
                // is cut to 3 px so it ends at the span's end.
                image.paintRegion(g, srcTop.left, srcTop.top, Math.min(srcTop.getWidth(), sizeRight - i), srcTop.getHeight(), 0, x + i + srcTopRight.getWidth(), y, 20);
            }

            for (int i = 0; i < sizeRight; ++i) {
                // srcCenter tiles the bottom edge, along the row where the bottom corners sit.
                image.paintRegion(g, srcCenter.left, srcCenter.top, Math.min(srcCenter.getWidth(), sizeRight - i), srcCenter.getHeight(), 0, x + i + srcTopRight.getWidth(), y + sizeBottom + srcTopRight.getHeight(), 20);
            }

            for (int i = 0; i < sizeBottom; ++i) {
                // srcBottom tiles the left edge, its height cut near the end of the vertical span.
                image.paintRegion(g, srcBottom.left, srcBottom.top, srcBottom.getWidth(), Math.min(srcBottom.getHeight(), sizeBottom - i), 0, x, y + i + srcTopRight.getHeight(), 20);
            }

            for (int i = 0; i < sizeBottom; ++i) {
                // srcRightEdge tiles the right edge, in the column of the right-hand corners.
                image.paintRegion(g, srcRightEdge.left, srcRightEdge.top, srcRightEdge.getWidth(), Math.min(srcRightEdge.getHeight(), sizeBottom - i), 0, x + sizeRight + srcTopRight.getWidth(), y + i + srcTopRight.getHeight(), 20);
            }

        }
    }

    /**
     * Only the head is painted here; an image button paints its child after itself, so older
     * widgets end up drawn over newer ones.
     */
    public final void render() {
        if (firstWidget != null) {
            firstWidget.paint(this.graphics);
        }
    }

    /**
     * Footer images are anchored to the bottom corners of a fixed 240 by 320 area, not to the
     * Graphics clip.
     */
    public final void paintFooter() {
        if (footerLeft != null) {
            footerLeft.paintAt(graphics, 0, 320 - footerLeft.height, 20);
        }
        if (footerRight != null) {
            footerRight.paintAt(graphics, 240 - footerRight.width, 320 - footerRight.height, 20);
        }
    }

    public final void pause() {
    }

    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }

    public final void present() {
    }

    /**
     * Release starts at the newest widget; an image button's release recurses into its child
     * before clearing the link.
     */
    public final void dispose() {
        if (firstWidget != null) {
            firstWidget.release();
            firstWidget = null;
        }
        frameCorner = null;
        frameLeft = null;
        frameBottomLeft = null;
        frameBottom = null;
        frameTop = null;
        frameCenter = null;
        this.imageSheet = null;
        this.fontSheet = null;
        tabFrame = null;
    }

    /**
     * Scans from newest to oldest for bit 1. With nothing marked it falls back to the newest
     * widget, and on an empty chain it returns null.
     */
    public final Widget getSelected() {
        Widget current = firstWidget;
        while (current != null) {
            if ((current.boundHeight & 1) != 0) return current;
            current = current.child;
        }
        return firstWidget;  // default: first child
    }

    public final Widget findWidget(int widgetId) {
        Widget current = firstWidget;
        while (current != null) {
            if (current.widgetId == widgetId) return current;
            current = current.child;
        }
        return null;
    }

    /**
     * Counts from the newest widget as 0; with none selected it returns the widget count, for
     * example 3 for three widgets.
     */
    public final int getSelectedIndex() {
        int idx = 0;
        Widget current = firstWidget;
        while (current != null) {
            if ((current.boundHeight & 1) != 0) return idx;
            idx++;
            current = current.child;
        }
        return idx;
    }

    /**
     * Returns 0 when nothing is selected, which cannot be told apart from a widget whose id is 0.
     */
    public final int getSelectedId() {
        Widget current = firstWidget;
        while (current != null) {
            if ((current.boundHeight & 1) != 0) return current.widgetId;
            current = current.child;
        }
        return 0;  // nothing selected
    }

    /**
     * Every widget with a matching id is marked. The 0xfe mask clears bit 1 on the others and
     * keeps bits 2 and 4; if no id matches, nothing is marked and getSelected falls back to the
     * head.
     */
    public final void selectById(int widgetId) {
        Widget current = firstWidget;
        while (current != null) {
            if (current.widgetId == widgetId) {
                current.boundHeight |= 1;
            } else {
                current.boundHeight &= 0xfe;
            }
            current = current.child;
        }
    }

    /**
     * Walks toward older widgets and wraps to the newest, skipping ids of -1. For example, in
     * chain A, B, C with B selected and C at -1, it passes C, wraps and selects A. Coming back to
     * the start marks the start again, and a widget that keeps the keys is returned unchanged.
     */
    private Widget findNextSelectable() {
        Widget w = null;
        try {
            Widget cur = getSelected();
            if ((cur.boundHeight & 4) != 0) return cur;

            // walk forward, wrapping to the first widget, until a selectable widget or the current one is found
            cur.boundHeight &= 0xfe;
            w = cur.child;
            boolean hasNext = (w != null);
            while (true) {
                if (!hasNext) {
                    w = firstWidget;
                    hasNext = true;
                    continue;
                }
                if (w == cur) break;
                if (w.widgetId != -1) {
                    w.boundHeight |= 1;
                    break;
                }
                w = w.child;
                hasNext = (w != null);
            }
        } catch(Exception e) {
            System.out.println("tttttttt");
            DebugLog.getInstance().append2("tttttttt");
        }
        w.boundHeight |= 1;
        return w;
    }

    /**
     * Walks toward newer widgets through sibling and wraps to the oldest, skipping ids of -1.
     * Reaching the starting widget again passes the test and re-marks it, so the loop ends even
     * when no other widget can be selected.
     */
    private Widget findPrevSelectable() {
        Widget cur = getSelected();
        if ((cur.boundHeight & 4) != 0) return cur;

        // walk backward, wrapping to the last widget, until a selectable widget or the current one is found
        cur.boundHeight &= 0xfe;
        Widget w = cur.sibling;
        boolean hasPrev = (w != null);
        while (true) {
            if (!hasPrev) {
                w = lastWidget;
                hasPrev = true;
                continue;
            }
            if (w != cur && w.widgetId == -1) {
                w = w.sibling;
                hasPrev = (w != null);
                continue;
            }
            w.boundHeight |= 1;
            return w;
        }
    }

    /**
     * Every add method inserts at the head: the old head becomes the new widget's child and gets
     * it as sibling. The first widget added stays lastWidget.
     */
    public final ToolTip addToolTip(int id, String text, int x, int y, int w, int h) {
        ToolTip label = new ToolTip(id, x, y, w, h, text);
        if (firstWidget == null) lastWidget = label;
        label.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = label;
        firstWidget = label;
        return label;
    }

    public final TextInputField addTextField(int id, int x, int y, int width, int flags) {
        // The current font height becomes the field's line height; the width argument sets its
        // width.
        int fontH = GameMain.getFontHeight();  // font height
        TextInputField textField = new TextInputField(id, fontH, x, y, width, 0, flags);
        if (firstWidget == null) lastWidget = textField;
        textField.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = textField;
        firstWidget = textField;
        return textField;
    }

    public final Label2 addButton(int x, int y, String label, int labelStyle) {
        // Built without a background rect; addButtonWithBounds is the variant that supplies one.
        Label2 button = new Label2(x, y, label, labelStyle, null);
        if (firstWidget == null) lastWidget = button;
        button.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = button;
        firstWidget = button;
        return button;
    }

    public final Label2 addButtonWithBounds(int x, int y, String label, int labelStyle, Rect background) {
        Label2 button = new Label2(x, y, label, labelStyle, background);
        if (firstWidget == null) lastWidget = button;
        button.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = button;
        firstWidget = button;
        return button;
    }

    public final RingMenu addRingMenu(int id, int x, int y, int w, int h, int itemCount, int radius, int style, int unused) {
        // Built through RingMenu's factory rather than a constructor, then linked in like the
        // others.
        RingMenu bar = RingMenu.create(id, x, y, w, h, itemCount, radius, style, unused);
        if (firstWidget == null) lastWidget = bar;
        bar.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = bar;
        firstWidget = bar;
        return bar;
    }

    /**
     * Slider that steps value between minValue and maxValue; see Slider.
     */
    public final Slider addSlider(int sliderId, int sliderX, int sliderY, int sliderWidth, int sliderFlags) {
        // The slider gets this container, so it can reach the container's shared state.
        Slider slider = new Slider(this, sliderId, sliderX, sliderY, sliderWidth, sliderFlags);
        if (firstWidget == null) lastWidget = slider;
        slider.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = slider;
        firstWidget = slider;
        return slider;
    }

    /**
     * Builds an anonymous widget whose painting depends on the container's flags, scroll position
     * and sheets. The style bits used are 0x10 for side tabs, 0x100 for always highlighted with
     * tabs above and below, 0x200 for a three-frame toggle icon and 0x800 for text that is not
     * measured.
     */
    public final Widget addImageButton(final int buttonId, final String label, final int buttonX, final int buttonY, final int minWidth, final int buttonHeight, final GameImage image, final int buttonFlags) {
        Widget button = new Widget() {
            public int labelWidth;
            public int labelHeight;
            public String text;
            public GameImage icon = null;
            public int style = 0;
            public int columns = 0;
            public int rows = 0;

            {
                text = label;
                originX = buttonX;
                originY = buttonY;
                style = buttonFlags;
                widgetId = buttonId;
                labelHeight = buttonHeight;
                icon = image;
                // With style 0x800 the label is not measured, so labelWidth comes only from
                // minWidth.
                if ((style & 0x800) == 0) {
                    labelWidth = TextLayout.measure(label, style);
                }
                if (minWidth > labelWidth) {
                    labelWidth = minWidth;
                }
                child = null;
                boundHeight = 0;
                // Size rounds to 5 px cells; for example, labelWidth 48 gives (48+2)/5 = 10
                // columns and a 50 px box for the tabs.
                columns = (labelWidth + 2) / 5;
                rows = (labelHeight + 2) / 5;
                if ((WidgetContainer.this.flags & 4) != 0) {
                    // centre the button on the given x
                    originX -= labelWidth >> 1;
                }
            }

            // highlight only decides whether the tabs appear; the icon frame is chosen from
            // boundHeight alone.
            private synchronized void drawDecorations() {
                int highlight = boundHeight;
                if ((style & 0x100) != 0) {
                    highlight |= 1;
                }
                int boxHeight = 5 * rows;
                int boxWidth = 5 * columns;
                if (icon != null) {
                    int srcX = 0;
                    int frameWidth;
                    // Two-frame strip: any nonzero state, even a toggle alone, picks the right
                    // half.
                    if ((0x200 & style) == 0) {
                        // icon strip holds two frames: normal and highlighted
                        frameWidth = icon.width >> 1;
                        if (boundHeight != 0) {
                            srcX = icon.width >> 1;
                        }
                    } else {
                        // icon strip holds three frames, chosen by the selected and toggled bits
                        frameWidth = icon.width / 3;
                        if (boundHeight == 0) {
                            srcX = 0;
                        }
                        if ((boundHeight & 1) != 0) {
                            srcX = frameWidth;
                        }
                        if ((boundHeight & 2) != 0) {
                            srcX = (boundHeight & 1) != 0 ? frameWidth : frameWidth << 1;
                        }
                    }
                    // The icon is centred in the label box, with its x shifted by scrollPos.
                    icon.paintRegion(WidgetContainer.getGraphics(WidgetContainer.this), srcX, 0, frameWidth, icon.height, 0,
                            originX + WidgetContainer.getScrollPos(WidgetContainer.this) + (labelWidth >> 1) - (frameWidth >> 1),
                            originY + (labelHeight >> 1) - (icon.height >> 1), 20);
                }
                if ((style & 0x10) != 0 && highlight != 0) {
                    Rect tab = WidgetContainer.this.tabFrame;
                    // Style 0x100 puts one tab above the box and one below it; otherwise one tab
                    // sits 8 px left of the box and one 8 px right, centred vertically on it.
                    if ((style & 0x100) != 0) {
                        WidgetContainer.getImageSheet(WidgetContainer.this).paintRegion(WidgetContainer.getGraphics(WidgetContainer.this),
                                tab.left, tab.top, tab.getWidth(), tab.getHeight(), 5,
                                originX + WidgetContainer.getScrollPos(WidgetContainer.this) - 2, originY - 4, 36);
                        WidgetContainer.getImageSheet(WidgetContainer.this).paintRegion(WidgetContainer.getGraphics(WidgetContainer.this),
                                tab.left, tab.top, tab.getWidth(), tab.getHeight(), 6,
                                originX + WidgetContainer.getScrollPos(WidgetContainer.this) - 2, originY + 4 + boxHeight, 20);
                    } else {
                        WidgetContainer.getImageSheet(WidgetContainer.this).paintRegion(WidgetContainer.getGraphics(WidgetContainer.this),
                                tab.left, tab.top, tab.getWidth(), tab.getHeight(), 0,
                                originX + WidgetContainer.getScrollPos(WidgetContainer.this) - 8,
                                originY + (boxHeight >> 1) - (tab.getHeight() >> 1), 24);
                        WidgetContainer.getImageSheet(WidgetContainer.this).paintRegion(WidgetContainer.getGraphics(WidgetContainer.this),
                                tab.left, tab.top, tab.getWidth(), tab.getHeight(), 3,
                                originX + WidgetContainer.getScrollPos(WidgetContainer.this) + boxWidth + 8,
                                originY + (boxHeight >> 1) - (tab.getHeight() >> 1), 20);
                    }
                }
            }

            public final void update(long deltaMs) {
            }

            // Nothing, not even older widgets, is painted until both graphics and the image sheet
            // exist. Under flag 8, a widget with no state bits skips its own drawing but still
            // paints its child.
            public final synchronized void paint(Graphics g) {
                if (WidgetContainer.getGraphics(WidgetContainer.this) != null && WidgetContainer.getImageSheet(WidgetContainer.this) != null) {
                    if (boundHeight != 0 || (WidgetContainer.this.flags & 8) == 0) {
                        drawDecorations();
                        int textStyle = 4;
                        if ((boundHeight & 1) != 0) {
                            textStyle = 12;
                        }
                        // Measured text is drawn in style 12 when selected and 4 otherwise.
                        // Unmeasured (0x800) text appears only while the button has a state bit
                        // and the container is active, placed past half the icon and raised by
                        // frameTop's height, with no scroll offset.
                        if ((style & 0x800) == 0) {
                            if (WidgetContainer.getFontSheet(WidgetContainer.this) != null) {
                                TextLayout.drawText(WidgetContainer.getGraphics(WidgetContainer.this), WidgetContainer.getFontSheet(WidgetContainer.this),
                                        text, originX + WidgetContainer.getScrollPos(WidgetContainer.this), originY, textStyle, labelWidth, labelHeight);
                            }
                        } else if (WidgetContainer.getFontSheet(WidgetContainer.this) != null && boundHeight != 0 && WidgetContainer.this.active) {
                            TextLayout.drawText(WidgetContainer.getGraphics(WidgetContainer.this), WidgetContainer.getFontSheet(WidgetContainer.this),
                                    text, originX + 1 + (icon == null ? 0 : icon.width >> 1), originY - WidgetContainer.this.frameTop.getHeight(), 8, labelWidth, labelHeight);
                        }
                    }
                    if (child != null) {
                        child.paint(g);
                    }
                }
            }

            public final void release() {
                icon = null;
                if (child != null) {
                    child.release();
                    child = null;
                }
            }

            // In toggle mode (0x200), code 32 from a key outside the text range flips bit 2. The
            // container then also reports the id and 720899 for the same key.
            public final void handleKey(int keyChar, int keyCode) {
                int charIndex = keyChar - 10;
                if ((style & 0x200) != 0 && (charIndex < 0 || charIndex > TextInputField.keyTable[0].length) && keyCode == 32) {
                    boundHeight ^= 2;
                }
            }
        };
        if (firstWidget == null) lastWidget = button;
        button.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = button;
        firstWidget = button;
        return button;
    }

    public final ListBox addListBox(int id, DataHandler listener, String title, int actionBase, int x, int y, int w, int minHeight, int width, int maxHeight, int style) {
        ListBox listBox = new ListBox(id, listener, title, actionBase, x, y, w, minHeight, width, maxHeight, style);
        if (firstWidget == null) lastWidget = listBox;
        listBox.child = firstWidget;
        if (firstWidget != null) firstWidget.sibling = listBox;
        firstWidget = listBox;
        return listBox;
    }

    /**
     * These static accessors let the anonymous image button read the container's private painting
     * state.
     */
    public static Graphics getGraphics(WidgetContainer g) {
        return g.graphics;
    }

    public static GameImage getImageSheet(WidgetContainer g) {
        return g.imageSheet;
    }

    public static int getScrollPos(WidgetContainer g) {
        return g.scrollPos;
    }

    public static GameImage getFontSheet(WidgetContainer g) {
        return g.fontSheet;
    }
}
