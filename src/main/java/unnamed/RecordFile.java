/*
 * Stores one file's bytes in its own record store. Record 1 is a header whose first byte is a flag
 * and whose remaining bytes are the display name, and records from ID 2 onward hold data chunks in
 * the order they were appended. The public constructor creates the store and header, the private
 * one opens an existing store, and the static helpers each open, read and close their own
 * instance. readData returns content only after markFlag has set the header flag. isSizeSufficient
 * creates the store before measuring its free space.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordFile {
    private RecordStore store;

    /**
     * If the store is empty but its next ID is not 1 because earlier records were deleted, the
     * store is deleted and recreated so the header lands on ID 1, which every reader assumes. A
     * store that already has records is left untouched, and displayName is then ignored.
     */
    public RecordFile(String name, String displayName)
            throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            if (store.getNextRecordID() != 1) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
            }
            byte[] displayNameBytes = displayName != null
                    ? displayName.getBytes()
                    : new byte[0];
            // The flag byte stays 0 from array creation. Example: display name "ab" gives the
            // 3-byte header {0,'a','b'}, and null gives a 1-byte header.
            byte[] header = new byte[1 + displayNameBytes.length];
            System.arraycopy(displayNameBytes, 0, header, 1,
                    displayNameBytes.length);
            store.addRecord(header, 0, header.length);
        }
    }

    /**
     * Opens without create, so it throws when the store does not exist.
     */
    private RecordFile(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, false);
    }

    /**
     * The field is cleared only when the close succeeds.
     */
    public final void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Reads consecutive IDs, which assumes no gaps. For example, with 4 records and includeHeader
     * false, count=3 and recordId=2, so IDs 2 to 4 are summed. With includeHeader true, IDs 1 to 4
     * are summed.
     */
    public final int getDataSize(boolean includeHeader, boolean includeFree)
            throws RecordStoreException {
        int size = 0;
        int count = store.getNumRecords() - (includeHeader ? 0 : 1);
        int recordId = 2 - (includeHeader ? 1 : 0);
        for (int l = 0; l < count; l++) {
            size += store.getRecordSize(recordId++);
        }
        if (includeFree) {
            size += store.getSizeAvailable();
        }
        return size;
    }

    /**
     * Joins records 2 onward into one array sized by getDataSize, which walks the same consecutive
     * IDs. Example: chunks of 10 and 5 bytes give a 15-byte array, with the second chunk copied at
     * position 10.
     */
    private byte[] readAllData() throws RecordStoreException {
        byte[] data = new byte[getDataSize(false, false)];
        int pos = 0;
        int numDataRecords = store.getNumRecords() - 1;
        for (int recordIndex = 2, i = 0; i < numDataRecords; i++) {
            byte[] record = store.getRecord(recordIndex++);
            System.arraycopy(record, 0, data, pos, record.length);
            pos += record.length;
        }
        return data;
    }

    private String readName() throws RecordStoreException {
        byte[] header = store.getRecord(1);
        // Skips the flag byte and decodes the rest in the default charset. A header written with a
        // null display name gives "".
        return new String(header, 1, header.length - 1);
    }

    final boolean readFlag() throws RecordStoreException {
        byte[] header = store.getRecord(1);
        return header[0] != 0;
    }

    /**
     * Rewrites the whole header, so the name is kept and only the flag byte changes.
     */
    public final void markFlag() throws RecordStoreException {
        byte[] header = store.getRecord(1);
        header[0] = 1;
        store.setRecord(1, header, 0, header.length);
    }

    /**
     * Each call adds one record at the next ID, and readAllData returns the chunks in that order.
     */
    public final void appendRecord(byte[] data, int length)
            throws RecordStoreException {
        store.addRecord(data, 0, length);
    }

    public static boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public static int getStoreSize(String name, boolean includeHeader, boolean includeFree)
            throws RecordStoreException {
        RecordFile rf = new RecordFile(name);
        int size = rf.getDataSize(includeHeader, includeFree);
        rf.close();
        return size;
    }

    public static String readStoreName(String name)
            throws RecordStoreException {
        RecordFile rf = new RecordFile(name);
        String s = rf.readName();
        rf.close();
        return s;
    }

    public static boolean hasFlag(String name) throws RecordStoreException {
        RecordFile rf = new RecordFile(name);
        boolean flag = rf.readFlag();
        rf.close();
        return flag;
    }

    /**
     * hasFlag opens and closes the store by itself, and then the store is reopened to read the
     * data.
     */
    public static byte[] readData(String name) throws RecordStoreException {
        if (!hasFlag(name)) {
            return null;
        }
        RecordFile rf = new RecordFile(name);
        byte[] data = rf.readAllData();
        rf.close();
        return data;
    }

    /**
     * Creates the store if needed, then takes its header size plus free space and requires at
     * least 20480 bytes more than the content length reported for path. Example: 100000 available
     * and content of 70000 give 79520 >= 70000, which is true. The store remains even when the
     * result is false.
     */
    public static boolean isSizeSufficient(String temporaryName, String displayName,
                                           String path) throws RecordStoreException, IOException {
        RecordFile rf = new RecordFile(temporaryName, displayName);
        rf.close();
        int availableSize = getStoreSize(temporaryName, true, true);
        return availableSize - 20480 >= FileFetcher.getContentLength(path);
    }
}
