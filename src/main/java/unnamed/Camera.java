/*
 * Keeps a shared 240 by 320 view position in static fields. centerOn converts a cell to pixels and
 * centers the view on it. follow drags the view toward a point only once that point leaves a dead
 * zone around the center. getViewport reports the view in one reused Rect.
 */
package unnamed;

public final class Camera
{
  
    public static int viewY;
    public static int viewX;
    public static Rect viewport;
    
    static
    {
        Camera.viewport = new Rect();
    }
    
    public Camera(int x, int y)
    {
    }
    
    public final void centerOn(int x, int y)
    {
        Vec2 pixel = Character.toPixel(new Vec2(x, y));
        viewX = pixel.horizontal - 120;
        viewY = pixel.vertical - 160;
    }

    public static Rect getViewport()
    {
        Camera.viewport.left = viewX;
        Camera.viewport.top = viewY;
        Camera.viewport.right = viewX + 240;
        Camera.viewport.bottom = viewY + 320;
        return Camera.viewport;
    }
    
    public static void follow(final int x, final int y)
    {
        final int centerX = Camera.viewX + 120;
        final int centerY = Camera.viewY + 160;
        final int dx = x - centerX;
        final int dy = y - centerY;
        // Outside the dead zone the view moves by half the excess. For example, dx = -45 gives
        // (-45 + 25) >> 1 = -10.
        if (dx < -25) {
            Camera.viewX += dx - -25 >> 1;
        }
        else if (dx > 25) {
            Camera.viewX += dx - 25 >> 1;
        }
        if (dy < -30) {
            Camera.viewY += dy - -30 >> 1;
        }
        else if (dy > 30) {
            Camera.viewY += dy - 30 >> 1;
        }
    }
}
