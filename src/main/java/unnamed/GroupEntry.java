package unnamed;

/**
 * Plain holder pairing a media type id with its name; fields start at 0 or null.
 */
public final class GroupEntry {
    public int    id;
    public String name;
}
