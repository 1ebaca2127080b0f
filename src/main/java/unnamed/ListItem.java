package unnamed;

/**
 * Plain holder for a media item from the login reply; fields start at 0 or null.
 */
public final class ListItem {
    public int    itemId;
    public String itemLabel;
    public int    categoryId;
}
