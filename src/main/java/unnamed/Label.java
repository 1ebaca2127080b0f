/*
 * Holds one text string; the id passed to the constructor is dropped.
 */
package unnamed;

public final class Label {
    public  String text;

    public Label(int id, String str) {
        text = str;

    }
}
