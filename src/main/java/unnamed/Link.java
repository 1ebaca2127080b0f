package unnamed;

/**
 * Connection between two spawns of a level, given by their ids; MapView follows it both ways.
 */
public final class Link {
    public int fromId;
    public int toId;
}
