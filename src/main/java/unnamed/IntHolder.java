/*
 * A mutable int box, starting at 0 or at a given value, that callers can share and change.
 */
package unnamed;

public final class IntHolder {
    public int value;

    public IntHolder() {
        this.value = 0;
    }

    public IntHolder(int v) {
        this.value = v;
    }
}
