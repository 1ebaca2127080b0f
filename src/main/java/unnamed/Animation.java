package unnamed;

/**
 * Plain holder pairing a media category id with its name; fields start at 0 or null.
 */
public final class Animation {
    public int    id;
    public String name;
}
