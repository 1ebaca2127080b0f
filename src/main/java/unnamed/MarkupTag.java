package unnamed;

/**
 * Byte fields limit each edge to -128..127.
 */
public final class MarkupTag
{
   public byte top;
   public byte bottom;
   public byte left;
   public byte right;
   public String text;
}
