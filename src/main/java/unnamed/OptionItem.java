package unnamed;

/**
 * Plain pair of a label and whether it is currently selected.
 */
public class OptionItem {
    public String text;
    public boolean selected;

    public OptionItem(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}
