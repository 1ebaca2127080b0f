package unnamed;

/**
 * Plain holder; fields start null or 0.
 */
public final class ScreenSlot {
    public Vec2      screen       = null;
    public MarkupTag handler      = null;
    public byte      state        = 0;
}
