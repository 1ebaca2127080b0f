/*
 * Part of the stand-in for the phone's JSR-75 PIM API, written for MicroEmulator 2.0.4: one contact
 * of the file, with a formatted name and mobile numbers only.
 */
package javax.microedition.pim;

final class FileContact implements Contact {
    private final String name;
    private final String[] numbers;

    FileContact(String name, String[] numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    /**
     * FORMATTED_NAME has one value, or none when the name is empty; TEL one per number; other
     * fields have none.
     */
    private String[] values(int field) {
        if (field == FORMATTED_NAME) {
            return name.length() == 0 ? new String[0] : new String[] {name};
        }
        if (field == TEL) {
            return numbers;
        }
        return new String[0];
    }

    public int countValues(int field) {
        return values(field).length;
    }

    /** Every number in the file is a mobile number. */
    public int getAttributes(int field, int index) {
        return field == TEL ? ATTR_MOBILE : 0;
    }

    public String getString(int field, int index) {
        return values(field)[index];
    }
}
