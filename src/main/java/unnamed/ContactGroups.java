/*
 * Builds a list of StringGroup entries from the device address book when the object is
 * constructed. Each entry holds a contact's formatted name and those of its telephone numbers
 * whose attributes match the mobile flag. The read-only contact list is closed in a finally block,
 * even when reading it throws.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactGroups
{

    public ContactGroups()
        throws PIMException
    {
        loadGroups(Contact.ATTR_MOBILE);
    }

    /**
     * groups stays null when no contact has a matching number, so code that reads it must check
     * for null.
     */
    private void loadGroups(int attributeMask)
        throws PIMException
    {
        ContactList contactlist = null;
        Vector groupList = new Vector();
        try
        {
            contactlist = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration enumeration = contactlist.items();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Contact contact = (Contact)enumeration.nextElement();
                Vector numberList = new Vector();
                // A number is kept when any bit of its attributes overlaps attributeMask.
                for(int j = 0; j < contact.countValues(Contact.TEL); j++)
                    if((contact.getAttributes(Contact.TEL, j) & attributeMask) != 0)
                        numberList.addElement(contact.getString(Contact.TEL, j));

                // Contacts with no matching number add no entry.
                if(numberList.isEmpty())
                    continue;
                String[] numbers = new String[numberList.size()];
                for(int k = 0; k < numbers.length; k++)
                    numbers[k] = (String)numberList.elementAt(k);

                // A contact without a formatted name is listed with an empty name.
                String name = contact.countValues(Contact.FORMATTED_NAME) > 0 ? contact.getString(Contact.FORMATTED_NAME, 0) : "";
                groupList.addElement(new StringGroup(name, numbers));
            } while(true);
            // The array is built only when at least one entry exists.
            if(!groupList.isEmpty())
            {
                groups = new StringGroup[groupList.size()];
                for(int l = 0; l < groups.length; l++)
                    groups[l] = (StringGroup)groupList.elementAt(l);

            }
        }
        finally
        {
            if(contactlist != null)
                contactlist.close();
        }
    }

    public StringGroup groups[];
}
