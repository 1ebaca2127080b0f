/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.PIMItem), written for
 * MicroEmulator 2.0.4, which does not have it. Members are limited to those the app calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);
}
