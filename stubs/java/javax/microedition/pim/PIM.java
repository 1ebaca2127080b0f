/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.PIM), written for MicroEmulator
 * 2.0.4, which does not have it. Members are limited to those the app calls. The contact list is
 * read from a text file: system property "pim.contacts", default stubs/data/contacts.txt relative
 * to the working directory.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /**
     * Only the read-only contact list is served. Each line of the file is "formatted name; mobile
     * number; ...": blank lines and lines starting with '#' are skipped, and a missing file gives
     * an empty list.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only CONTACT_LIST in READ_ONLY mode is served");
        }
        Path file = Paths.get(System.getProperty("pim.contacts", "stubs/data/contacts.txt"));
        Vector<Contact> contacts = new Vector<>();
        if (Files.exists(file)) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";");
                List<String> numbers = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].trim().length() > 0) {
                        numbers.add(parts[i].trim());
                    }
                }
                contacts.addElement(new FileContact(parts[0].trim(), numbers.toArray(new String[0])));
            }
        }
        return new FileContactList(contacts);
    }
}
