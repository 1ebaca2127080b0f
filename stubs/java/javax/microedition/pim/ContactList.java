/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.ContactList), written for
 * MicroEmulator 2.0.4, which does not have it. The app calls only the PIMList members.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
