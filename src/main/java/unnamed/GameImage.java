/*
 * Wraps lcdui images in GameImage objects that keep their size and name. The objects are held in a
 * static cache keyed by name, so loading a name a second time returns the cached object and counts
 * one more reference. initCache must run before any load or clearCache, because those methods use
 * the cache vector without a null check. Drawing goes through paintRegion, which does nothing when
 * the image is null and prints drawRegion errors instead of throwing them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage
{

    /**
     * refCount starts at 0 on the first load, so it counts only the later loads that hit the
     * cache.
     */
    private GameImage(String s, int i, int j, Image image1, boolean flag)
    {
        fromData = false;
        refCount = 0;
        name = s;
        width = i;
        height = j;
        image = image1;
        fromData = flag;
        refCount = 0;
    }

    /**
     * The vector is created only on the first call. Later calls keep the entries already cached.
     */
    public static void initCache(int i, int j)
    {
        if(cache == null)
            cache = new Vector();
    }

    /**
     * Objects already handed out keep their own Image reference, so they can still be drawn after
     * the cache is cleared.
     */
    public static void clearCache()
    {
        cache.removeAllElements();
        loadedCount = 0;
        totalBytes = 0;
    }

    /**
     * Returns the first cached entry whose name matches exactly, or null when none does.
     */
    private static GameImage findCached(String s)
    {
        Enumeration enumeration = cache.elements();
        GameImage gameimage2;
        do
        {
            if(!enumeration.hasMoreElements())
                return null;
            GameImage gameimage1 = (GameImage)enumeration.nextElement();
            if(gameimage1.name.compareTo(s) != 0)
                continue;
            gameimage2 = gameimage1;
            break;
        } while(true);
        return gameimage2;
    }

    /**
     * On a load failure the error is printed and null is returned, and nothing is cached.
     */
    public static GameImage loadImage(String s)
    {
        GameImage gameimage = findCached(s);
        if(gameimage == null)
            try
            {
                // The resource path is a fixed folder, the name and ".png".
                Image image = Image.createImage((new StringBuffer()).append("/resNokia6288/").append(s).append(".png").toString());
                int i = image.getWidth();
                int j = image.getHeight();
                gameimage = new GameImage(s, i, j, image, false);
                cache.addElement(gameimage);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("Error loading image GameImage :: createImage(String) ").append(s).append(" Wyjatek ").append(exception.toString()).toString());
            }
        else
            gameimage.refCount++;
        return gameimage;
    }

    /**
     * Only images built here add to loadedCount and totalBytes.
     */
    public static GameImage loadImageSlice(String s, byte abyte0[], int i, int j)
    {
        GameImage gameimage = findCached(s);
        if(gameimage == null)
            try
            {
                Image image = Image.createImage(abyte0, i, j);
                int k = image.getWidth();
                int l = image.getHeight();
                gameimage = new GameImage(s, k, l, image, true);
                cache.addElement(gameimage);
                loadedCount++;
                // The estimate is two bytes per pixel, so a 10 by 20 image adds 400.
                totalBytes += (k * l) * 2;
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("Error loading image GameImage :: createImage(String) ").append(s).append(" Wyjatek ").append(exception.toString()).toString());
                return null;
            }
        else
            gameimage.refCount++;
        return gameimage;
    }

    /**
     * The whole array is decoded, and the image is marked as not built from data, unlike
     * loadImageSlice.
     */
    public static GameImage loadImageBytes(String s, byte abyte0[])
    {
        GameImage gameimage = findCached(s);
        if(gameimage == null)
            try
            {
                Image image = Image.createImage(abyte0, 0, abyte0.length);
                int i = image.getWidth();
                int j = image.getHeight();
                GameImage gameimage1 = new GameImage(s, i, j, image, false);
                cache.addElement(gameimage1);
                return gameimage1;
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("Error loading image GameImage :: createImage(String) ").append(s).append(" Wyjatek ").append(exception.toString()).toString());
                return null;
            }
        gameimage.refCount++;
        return gameimage;
    }

    /**
     * The method is synchronized so that draws of the same image run one at a time. A bad source
     * region shows up as IllegalArgumentException, which is printed with every argument so it can
     * be traced.
     */
    public final synchronized void paintRegion(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor)
    {
        if(image == null)
            return;
        try
        {
            g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            System.out.println((new StringBuffer()).append("blad: x_src =").append(srcX).append(",y_src = ").append(srcY).append(",width_src = ").append(srcWidth).append(",height_src = ").append(srcHeight).append("transform").append(transform).append(",x_dest = ").append(x).append(", y_dest =").append(y).append(", anchor = ").append(anchor).append(", name = ").append(name).append(",").append(illegalargumentexception.toString()).toString());
        }
        catch(NullPointerException nullpointerexception)
        {
            System.out.println((new StringBuffer()).append("Game image, null").append(nullpointerexception.toString()).toString());
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Game image,").append(exception.toString()).toString());
        }
    }

    /**
     * Transform 0 is TRANS_NONE; the image is drawn whole with its top left corner at x, y.
     */
    public final void paint(Graphics g, int x, int y)
    {
        paintRegion(g, 0, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same as paint, except that the caller chooses the anchor.
     */
    public final void paintAt(Graphics g, int x, int y, int anchor)
    {
        paintRegion(g, 0, 0, width, height, 0, x, y, anchor);
    }

    private static Vector cache = null;
    public int width;
    public int height;
    public Image image;
    public boolean fromData;
    /**
     * Only loadImageSlice increases this count, and only clearCache resets it.
     */
    public static int loadedCount = 0;
    public static int totalBytes = 0;
    /**
     * Nothing shown here lowers this count.
     */
    private int refCount;
    public String name;

}
