/*
 * Part of the stand-in for the phone's JSR-75 PIM API, written for MicroEmulator 2.0.4: the
 * read-only contact list that PIM.openPIMList returns, holding the contacts read from the file.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class FileContactList implements ContactList {
    private final Vector<Contact> contacts;

    FileContactList(Vector<Contact> contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public void close() {
    }
}
