package unnamed;

/**
 * Plain holder; fields start null or 0.
 */
public final class ScreenSlot {
    /** Pixel position of the cell on the map. */
    public Vec2      screen       = null;
    /** Spawn on this cell, or null. */
    public MarkupTag handler      = null;
    /** Number of units standing on the cell. */
    public byte      state        = 0;
}
