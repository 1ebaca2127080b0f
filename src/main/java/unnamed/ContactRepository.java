package unnamed;

import javax.microedition.pim.PIMException;

public final class ContactRepository {
    public ContactGroups contacts;

    /**
     * If ContactGroups throws, contacts stays null and getItems then returns null.
     */
    public ContactRepository() {
        try {
            this.contacts = new ContactGroups();
        } catch (PIMException e) {
            e.printStackTrace();
        }
    }

    public final StringGroup[] getItems() {
        return this.contacts == null ? null : this.contacts.groups;
    }
}
