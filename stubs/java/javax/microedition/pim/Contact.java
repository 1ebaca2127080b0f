/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.Contact), written for
 * MicroEmulator 2.0.4, which does not have it. Only the constants the app uses, with the JSR-75
 * values; the members it calls come from PIMItem.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int TEL = 115;
    int ATTR_MOBILE = 16;
}
