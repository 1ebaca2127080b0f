package unnamed;

/**
 * Holds a text string; only str is kept.
 */
public final class Label {
    public  String text;

    public Label(int maxLen, String str) {
        text = str;

    }
}
