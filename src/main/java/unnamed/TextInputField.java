/*
 * Implements a single-line phone-keypad text field. Keypad keys cycle through the characters of
 * one keyTable string. The current character is committed when another keypad key is pressed, when
 * a one-character string wraps, or when update sees more than a second pass with no key.
 * insertChar takes every committed character, holds text within maxLength and moves caretPos and
 * the horizontal scroll through adjustScroll. paint draws the frame, the text and a blinking
 * caret; while a key is pending it also draws a popup of that key's characters with the candidate
 * inverted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget {
    /**
     * Milliseconds since the caret last toggled; update flips cursorVisible once this passes 500.
     */
    private long blinkTimer = 0; 
    /**
     * Milliseconds since the last key; more than 1000 while a key is pending commits its
     * character.
     */
    private long keyTimer = 0;
    private boolean cursorVisible = false;
    private int fontHeight = 0;
    public String text;
    public int caretPos;
    /**
     * Pixels the text is shifted left to keep the caret in view; never below 0.
     */
    private int scrollX;
    /**
     * Column of keyTable being cycled, or -1 when nothing waits to be committed.
     */
    private int pendingKey = -1;
    /**
     * Index, within that column's string, of the character that would be committed.
     */
    private int pendingCharIndex;
    public int textColor = 0;
    private int left;
    private int top;
    private int width;
    public int maxLength = 50;
    public int flags = 0;
    /**
     * Row of keyTable in use, fixed by the constructor from flags.
     */
    private int mode = 0; 
    /**
     * One row per mode and one string per keypad key 0-9; repeated presses step through a string
     * in order and wrap. Rows 1 and 4 hold mostly single digits, so those keys give their digit on
     * each press.
     */
    public static final String[][] keyTable = {
            { " +0", ".,-?!'@:;/()1", "abc2ABC", "def3DEF", "ghi4GHI",
                    "jkl5JKL", "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" },
            { "0", "1", "2", "3", "4","5", "6", "7", "8", "9" },
            { "0", ".-@1", "abc2ABC", "def3DEF", "ghi4GHI","jkl5JKL", "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" }, 
            { "0", "-1", "abc2ABC", "def3DEF", "ghi4GHI","jkl5JKL", "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" }, 
            { "0+", "1", "2", "3", "4","5", "6", "7", "8", "9" } 
    };

    public TextInputField(int widgetId, int lineHeight, int left, int top,
            int width, int height, int flags) {
        this.flags = flags;
        this.widgetId = widgetId;
        this.fontHeight = lineHeight;
        caretPos = 0;
        scrollX = 0;
        text = new String("");
        this.left = left;
        this.top = top;
        this.width = width;
        // fontHeight ends as the global font height whatever lineHeight was.
        this.fontHeight = GameMain.getFontHeight();
        // Flag 4 centres the field on the given left: with width 100 the box starts 50 pixels
        // further left.
        if ((4 & this.flags) != 0) {
            this.left -= this.width >> 1;
        }
        // The first matching flag wins, tested as 0x2000, 0x20000, 0x40000, then 0x200000; with
        // none set, row 0 is used.
        if ((flags & 0x2000) != 0) {
            mode = 1;
        } else if ((flags & 0x20000) != 0) {
            mode = 2;
        } else if ((flags & 0x40000) != 0) {
            mode = 3;
        } else if ((flags & 0x200000) != 0) {
            mode = 4;
        } else {
            mode = 0;
        }
    }

    /**
     * Drops the text, then releases and detaches any child widget.
     */
    public final void release() {
        text = null;
        if (child != null) {
            child.release();
            child = null;
        }
    }

    public final synchronized void paint(Graphics g) {
        if (child != null) {
            child.paint(g);
        }
        g.setColor(0xffffff);
        // The first clip starts 2 pixels in from left and is 3 pixels narrower than the field, so
        // scrolled text is cut at the frame.
        g.setClip(this.left + 2, this.top - 2 - this.fontHeight,
                this.width - 3, this.fontHeight + 4 + this.fontHeight);

        // Bit 1 of boundHeight picks the white fill, and the caret below needs it too; otherwise
        // another fill colour is used.
        if ((boundHeight & 1) != 0) {
            WidgetContainer.drawFrame(g, left + 2, top, width - 4, fontHeight,
                    0xffffff, 0x516070);
        } else {
            WidgetContainer.drawFrame(g, left + 2, top, width - 4, fontHeight,
                    0xcdd8df, 0x516070);
        }

        try {
            if (cursorVisible && (boundHeight & 1) != 0) {
                // Caret x is the pixel width of the text before caretPos, shifted by the same
                // 5-pixel inset and scrollX as the text.
                int subStringWidth = TextLayout.substringWidth(text, 0,
                        caretPos);
                g.drawLine(left + subStringWidth + 5 - scrollX, top,
                        left + subStringWidth + 5 - scrollX, top + fontHeight);
            }
            g.setFont(GameMain.defaultFont);
            if (text.length() > 0) {
                g.setColor(textColor);
                g.drawString(text, left + 5 - scrollX, top,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The wider clip covers the full field width plus one pixel and the rows above and
            // below the box, where the popup may go.
            g.setClip(this.left, this.top - 2 - this.fontHeight, this.width + 1,
                    fontHeight * 3 + 3);
            // popup listing the characters of the key being cycled
            if (pendingKey != -1) {
                int keyWidth = TextLayout
                        .stringWidth(keyTable[mode][pendingKey]);
                int candidateX = TextLayout.substringWidth(keyTable[mode][pendingKey], 0, pendingCharIndex);
                int candidateWidth = TextLayout.substringWidth(keyTable[mode][pendingKey], pendingCharIndex, 1);
                int tempY = 0;
                // The popup goes on the line above the box; if that would start above y 0, it
                // moves to just below the box.
                tempY = top - 2 - fontHeight;
                if (tempY < 0) {
                    tempY = top + fontHeight;
                }
                // The whole string is drawn white on black, then the candidate is redrawn black on
                // a white cell at its own offset, so it stands out.
                g.setColor(0);
                g.fillRect(left, tempY, keyWidth, fontHeight);
                g.setColor(0xffffff);
                g.drawString(keyTable[mode][pendingKey], left + 1, tempY,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.fillRect(left + candidateX, tempY, candidateWidth, fontHeight);
                g.setColor(0);
                g.drawChar(keyTable[mode][pendingKey].charAt(pendingCharIndex),
                        left + candidateX, tempY, Graphics.TOP | Graphics.LEFT);
            }
            // With flag 0x200, bit 4 of boundHeight, toggled by key code 32, shows as a red
            // outline.
            if ((flags & 0x200) != 0 && (boundHeight & 4) != 0) {
                g.setColor(16711680);
                g.drawRect(left, top, width, fontHeight);
            }
        } catch (Exception e) {
            // Drawing errors are logged with mode and pending key instead of being thrown, and the
            // clip below is still reset.
            System.out.println(new StringBuffer()
                    .append("Draw exc :").append(e.toString())
                    .append(" m_Mode : ").append(mode).append(", keyMajor : ")
                    .append(pendingKey).toString());
            DebugLog.getInstance().append2(new StringBuffer()
                    .append("Draw exc :").append(e.toString())
                    .append(" m_Mode : ").append(mode).append(", keyMajor : ")
                    .append(pendingKey).toString());
        }
        // Restores the full 240 by 320 clip for whatever paints next.
        g.setClip(0, 0, 240, 320);
        if ((flags & 0x100000) != 0) {
            g.setColor(16711680);
            g.drawRect(left, top, width, fontHeight);
        }
    }

    /**
     * Splits text at caretPos and puts c between the halves; when text is at maxLength the
     * character is dropped and neither caret nor scroll changes.
     */
    private void insertChar(char c) {
        if (text.length() >= maxLength) {
            return;
        }
        String left = text.substring(0, caretPos);
        String right = text.substring(caretPos, text.length());
        text = new StringBuffer().append(left).append(c).append(right)
                .toString();
        caretPos++;
        adjustScroll(TextLayout.charWidth(c));
    }

    /**
     * Needs the elapsed milliseconds on each call; it is the only place a pending character is
     * committed after a pause.
     */
    public final void update(long deltaMs) {
        blinkTimer += deltaMs;
        keyTimer += deltaMs;
        if (blinkTimer > 500) {
            cursorVisible = !cursorVisible;
            blinkTimer = 0;
        }
        if (keyTimer > 1000 && pendingKey != -1) {
            insertChar(keyTable[mode][pendingKey].charAt(pendingCharIndex));
            pendingKey = -1;
            pendingCharIndex = 0;
            keyTimer = 0;
        }
    }

    /**
     * Compares the caret's pixel offset with the visible window and moves scrollX by one character
     * width per call: right when past width - 8, left when within 16 pixels of the view's left
     * edge, never below 0. Example: width 100, caret at 95 px, scrollX 0 and a 6-pixel character
     * give 95 > 92, so scrollX becomes 6.
     */
    private void adjustScroll(int charWidth) {
        int characterOffset = TextLayout.substringWidth(text, 0, caretPos);
        if (characterOffset - scrollX > width - 8) {
            scrollX += charWidth;
        }
        if (characterOffset - scrollX < 16) {
            scrollX -= charWidth;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
    }

    /**
     * Does nothing while boundHeight is 0; keyChar 10 to 20 is a keypad entry with index keyChar -
     * 10, and any other key is read by keyCode.
     */
    public final void handleKey(int keyChar, int keyCode) {
        if (boundHeight == 0) {
            return;
        }
        int keyIdx = keyChar - 10;
        if (keyIdx >= 0 && keyIdx <= keyTable[mode].length) {
            // With flag 0x200, typing a character turns bit 4 on.
            if ((boundHeight & 4) == 0 && (flags & 0x200) != 0) {
                boundHeight |= 4;
            }
            // A full field drops the pending key instead of cycling.
            if (text.length() >= maxLength) {
                pendingKey = -1;
                pendingCharIndex = 0;
                return;
            }
            // A different key first commits what the previous key had pending, then starts its own
            // cycle at index 0; index 10 passes the outer test but sets no pendingKey.
            if (keyIdx != pendingKey) {
                if (keyIdx < keyTable[mode].length) {
                    if (pendingKey != -1 && text.length() < maxLength) {
                        insertChar(keyTable[mode][pendingKey]
                                .charAt(pendingCharIndex));
                    }
                    pendingKey = keyIdx;
                }
                pendingCharIndex = 0;
            } else {
                // The same key advances the candidate and wraps at the end of its string. The
                // index returns to its old value only for a one-character string: that character
                // is inserted at once and stays pending, so in mode 1, pressing 5 twice and
                // pausing gives "55".
                int tempCharIdx = pendingCharIndex;
                pendingCharIndex++;
                if (pendingCharIndex >= keyTable[mode][pendingKey].length()) {
                    pendingCharIndex = 0;
                }
                if (tempCharIdx == pendingCharIndex
                        && text.length() < maxLength) {
                    pendingKey = keyIdx;
                    pendingCharIndex = 0;
                    insertChar(keyTable[mode][pendingKey]
                            .charAt(pendingCharIndex));
                }
            }
            // Each keypad press restarts the one-second commit timer.
            keyTimer = 0;
            return;
        }
        // With flag 0x200, key code 32 toggles bit 4, and until that bit is on, key codes 24 and
        // 25 are ignored.
        if (keyCode == 32 && (flags & 0x200) != 0) {
            boundHeight ^= 4;
        }
        if ((boundHeight & 4) == 0 && (flags & 0x200) != 0
                && (keyCode == 24 || keyCode == 25)) {
            return;
        }
        int length;
        // Key codes 24 and 50 delete the character before the caret, adjusting scroll by that
        // character's width before the string changes. The caret moves back only when it was at
        // the end: "abc" with caret 3 becomes "ab" with caret 2.
        if (keyCode == 24 || keyCode == 50) {
            length = text.length();
            if (length > 0) {
                if (caretPos > 0) {
                    String left = text.substring(0, caretPos - 1);
                    String right = text.substring(caretPos, text.length());
                    adjustScroll(TextLayout.charWidth(
                            text.charAt(caretPos - 1)));
                    text = new StringBuffer().append(left).append(right)
                            .toString();
                    if (caretPos > length - 1) {
                        caretPos--;
                    }
                    pendingKey = -1;
                    pendingCharIndex = 0;
                }
            }
        }
        // Key code 25 inserts a space unless the field is full or flag 0x2000, which also selects
        // digit mode, is set.
        if (keyCode == 25) {
            if (text.length() >= maxLength) {
                return;
            }
            if ((flags & 8192) != 0) {
                return;
            }
            insertChar(' ');
            pendingKey = -1;
            pendingCharIndex = 0;
            keyTimer = 0;
        }
        // Key codes 27 and 26 commit the pending character; on a full field, 27 also resets the
        // timer and drops the pending key.
        if (keyCode == 27) {
            if (text.length() >= maxLength) {
                pendingKey = -1;
                pendingCharIndex = 0;
                keyTimer = 0;
                return;
            }
            if (pendingKey != -1) {
                insertChar(keyTable[mode][pendingKey].charAt(pendingCharIndex));
            }
            pendingKey = keyIdx;
            pendingCharIndex = 0;
            keyTimer = 0;
        }
        if (keyCode == 26) {
            if (text.length() >= maxLength) {
                return;
            }
            if (pendingKey != -1) {
                insertChar(keyTable[mode][pendingKey].charAt(pendingCharIndex));
            }
            pendingKey = keyIdx;
            pendingCharIndex = 0;
            keyTimer = 0;
        }
        // Each non-keypad path that reaches here ends with nothing pending, whatever 26 or 27
        // assigned above.
        pendingKey = -1;
    }

    /**
     * Re-reads the global font height and resets the text colour to 0.
     */
    public final void refreshMetrics() {
        fontHeight = GameMain.getFontHeight();
        textColor = 0;
    }

    /**
     * Empties the field and resets caret, pending key, timer and scroll; maxLength, flags and mode
     * are kept.
     */
    public final void clear() {
        text = "";
        caretPos = 0;
        pendingKey = -1;
        pendingCharIndex = 0;
        keyTimer = 0;
        scrollX = 0;
    }
}
