package unnamed;

/**
 * One row of a ListBox.
 */
public final class ListBoxItem {
    public String name;      // row text
    public int color;        // row background colour
    public int height;       // row height in pixels
    public String data;      // caller's string, read back through ListBox.getSelectedData
    public int id;
    public int state;        // frame of the icon strip; QuizGameScreen treats 3 as enabled, 2 as disabled
    public int frames;       // frames in the icon strip; 0 draws the whole icon
    public GameImage icon;
}
