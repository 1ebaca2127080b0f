/*
 * Holds a kind code, a label and a size as plain public fields.
 */
package unnamed;

public final class EntryInfo {
    public byte   kind;
    public String label;
    public int    size;
}
