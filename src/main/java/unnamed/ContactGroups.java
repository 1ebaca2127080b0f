package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Reads the device contact list and groups each contact's phone numbers that carry the attribute
 * mask under the contact's formatted name.
 */
public final class ContactGroups
{

    public ContactGroups()
        throws PIMException
    {
        loadGroups(16);
    }

    private void loadGroups(int i)
        throws PIMException
    {
        ContactList contactlist = null;
        Vector vector = new Vector();
        try
        {
            // Opens the contact list read-only (PIM.CONTACT_LIST, PIM.READ_ONLY). The finally
            // block always closes it.
            contactlist = (ContactList)PIM.getInstance().openPIMList(1, 1);
            Enumeration enumeration = contactlist.items();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Contact contact = (Contact)enumeration.nextElement();
                Vector vector1 = new Vector();
                // 115 is Contact.TEL. The mask 16 passed by the constructor is
                // Contact.ATTR_MOBILE.
                for(int j = 0; j < contact.countValues(115); j++)
                    if((contact.getAttributes(115, j) & i) != 0)
                        vector1.addElement(contact.getString(115, j));

                if(vector1.isEmpty())
                    continue;
                String as[] = new String[vector1.size()];
                for(int k = 0; k < as.length; k++)
                    as[k] = (String)vector1.elementAt(k);

                // 105 is Contact.FORMATTED_NAME. A contact without one is listed with an empty name.
                String s = contact.countValues(105) > 0 ? contact.getString(105, 0) : "";
                vector.addElement(new StringGroup(s, as));
            } while(true);
            // groups stays null when no contact matches.
            if(!vector.isEmpty())
            {
                groups = new StringGroup[vector.size()];
                for(int l = 0; l < groups.length; l++)
                    groups[l] = (StringGroup)vector.elementAt(l);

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
