/*
 * Abstract widget: subclasses supply update, paint, key handling and release. Each widget holds an
 * origin, an id, a height, an alignment, and child and sibling references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{

    public Widget()
    {
    }

    public abstract void update(long deltaMs);

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyChar, int keyCode);

    public abstract void release();

    public int originX;
    public int originY;
    public int widgetId;
    public int boundHeight;
    public int alignment;
    public Widget child;
    public Widget sibling;
}
