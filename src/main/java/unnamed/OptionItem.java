package unnamed;

/**
 * Plain pair of a label and whether it names a directory.
 */
public class OptionItem {
    public String text;
    public boolean directory;

    public OptionItem(String text, boolean directory) {
        this.text = text;
        this.directory = directory;
    }
}
