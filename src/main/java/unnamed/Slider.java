package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slider built by WidgetContainer.addSlider. It steps value by step between minValue and
 * maxValue. With style 0x100 the knob moves along x; otherwise it moves along y.
 */
public final class Slider extends Widget {
    private WidgetContainer owner;      // container that supplies graphics, sheets and frame rects
    public int segmentCount = 0;
    public int trackWidth;
    public int minValue = 0;
    public int maxValue = 10;
    public int value = 0;
    public int stepSize = 0;
    public int knobOffset = 0;
    public int sliderStyle = 0;
    public int step = 1;
    public GameImage sliderImage = null;

    public Slider(WidgetContainer owner, int sliderId, int sliderX, int sliderY, int sliderWidth, int sliderFlags) {
        this.owner = owner;
        originX = sliderX;
        originY = sliderY;
        widgetId = sliderId;
        trackWidth = sliderWidth;
        child = null;
        boundHeight = 0;
        sliderStyle = sliderFlags;
        // Pixels the knob moves per step. A 100 px track with 10 steps moves 10 px per
        // step, and integer division drops any remainder. A later change of maxValue does
        // not recompute it.
        stepSize = trackWidth / maxValue;
        sliderImage = GameImage.loadImage("slider");
        // With the 3 px arrow rect, a 100 px track gives 33 segments.
        segmentCount = (trackWidth + 1) / owner.arrowUpFrame.getWidth();
        if ((owner.flags & 4) != 0) {
            // centre the track on the given x
            originX -= trackWidth >> 1;
        }
    }

    /**
     * Sets value and moves the knob stepSize px for each step above minValue.
     */
    public final void setValue(int v) {
        value = v;
        knobOffset = (v - minValue) / step * stepSize;
    }

    public final void update(long deltaMs) {
    }

    public final void release() {
        if (child != null) {
            child.release();
            child = null;
        }
    }

    public final synchronized void paint(Graphics g) {
        if (WidgetContainer.getGraphics(owner) != null && WidgetContainer.getImageSheet(owner) != null) {
            // Container style 8 hides widgets whose boundHeight is zero. Any state bit
            // makes them show.
            if (boundHeight != 0 || (owner.flags & 8) == 0) {
                drawKnob(boundHeight);
            }
            if (child != null) {
                child.paint(g);
            }
        }
    }

    // With style 0x100 the slider answers keys 24 and 25; without it, keys 26 and 27.
    public final void handleKey(int keyChar, int keyCode) {
        byte[] payload;
        switch (keyCode) {
            case 24:
            case 26:
                // key 24 acts with style 0x100, key 26 without it
                if (keyCode == 24 && (sliderStyle & 0x100) == 0) {
                    return;
                }
                if (keyCode == 26 && (sliderStyle & 0x100) != 0) {
                    return;
                }
                // At either end the value is clamped and the method returns, so the knob
                // does not move and nothing is sent.
                value -= step;
                if (value < minValue) {
                    value = minValue;
                    return;
                }
                knobOffset -= stepSize;
                // The value is sent as a single byte, so values above 127 wrap.
                payload = new byte[]{(byte) value};
                break;
            case 25:
            case 27:
                // key 25 acts with style 0x100, key 27 without it
                if (keyCode == 25 && (sliderStyle & 0x100) == 0) {
                    return;
                }
                if (keyCode == 27 && (sliderStyle & 0x100) != 0) {
                    return;
                }
                value += step;
                if (value > maxValue) {
                    value = maxValue;
                    return;
                }
                knobOffset += stepSize;
                payload = new byte[]{(byte) value};
                break;
            default:
                return;
        }
        GameMain.queueMessage(payload, widgetId);
    }

    private synchronized void drawKnob(int state) {
        // The left frame is drawn when boundHeight is zero, and the right frame for any
        // state bit.
        Rect frame = state == 0 ? owner.sliderLeftFrame : owner.sliderRightFrame;
        if (WidgetContainer.getImageSheet(owner) != null) {
            if ((sliderStyle & 0x100) != 0) {
                sliderImage.paintRegion(WidgetContainer.getGraphics(owner), frame.left, frame.top, frame.getWidth(), frame.getHeight(), 0, originX + knobOffset + 3, originY, Graphics.TOP | Graphics.RIGHT);
            } else {
                sliderImage.paintRegion(WidgetContainer.getGraphics(owner), frame.left, frame.top, frame.getWidth(), frame.getHeight(), 0, originX, originY + knobOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
