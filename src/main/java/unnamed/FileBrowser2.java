/*
 * Walks the device file system through FileConnection, with open as the single step that moves
 * through it. Entering a root reuses the connection opened for it at construction. Entering a
 * folder lists it and makes its connection current. Choosing ".." at depth 1 returns to the roots,
 * and choosing a file calls back the owner. getEntries returns the roots or the current folder's
 * listing depending on depth, so callers pass an index from that array to open. An IOException
 * from opening any root escapes the constructor.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Depth 0 shows the file system roots. Deeper levels open a FileConnection for each folder
 * entered.
 */
public final class FileBrowser2 {
    /**
     * May be null; notifyOwner checks before calling it.
     */
    private FileBrowser       owner;
    /**
     * One read-only connection per root, opened once and reused each time that root is entered.
     */
    private FileEntry[]       roots;
    /**
     * 0 while the roots are shown; each folder entered adds one and each ".." removes one.
     */
    private int               depth;
    /**
     * Listing of the current folder, always with ".." at index 0, followed by the names in the
     * order FileConnection.list gave them.
     */
    private OptionItem[]      entries;
    /**
     * Folder whose listing is in entries; its URL ends in '/', so names can be appended directly.
     */
    private FileConnection    connection;
    /**
     * Passed to FileConnection.list as the include-hidden flag; nothing here sets it, so it stays
     * false.
     */
    private boolean           showHidden;

    public FileBrowser2(FileBrowser owner) throws IOException {
        this.owner       = owner;
        this.roots       = listRoots();
    }

    /**
     * The null result at depth 0 marks that no folder is open.
     */
    public final String getCurrentUrl() {
        if (this.depth > 0)
            return this.connection.getURL();
        return null;
    }

    public final OptionItem[] getEntries() {
        if (this.depth == 0) {
            return this.roots;
        }
        return this.entries;
    }

    /**
     * At depth 0, idx indexes roots, and the root's own connection is listed without opening a new
     * one, which brings depth to 1. At deeper levels, idx indexes entries.
     */
    public final void open(int idx) throws IOException {
        if (this.depth == 0) {
            this.connection = this.roots[idx].file;
            this.entries = this.listEntries(null);
            this.depth++;
            return;
        }
        String entryName = this.entries[idx].text;
        if (isDirectory(entryName)) {
            // Index 0 is always "..", which goes up a level; any other directory goes down.
            // Reaching depth 0 returns to the roots without listing. A failed listing keeps the level.
            int newDepth = (idx == 0) ? this.depth - 1 : this.depth + 1;
            if (newDepth > 0) {
                this.entries = this.listEntries(entryName);
            }
            this.depth = newDepth;
        } else {
            this.notifyOwner(new StringBuffer().append(this.connection.getURL()).append(entryName).toString());
        }
    }

    private void notifyOwner(String url) {
        if (this.owner != null) {
            this.owner.saveFile();
        }
    }

    /**
     * Folder names from FileConnection.list end in '/', and ".." is treated as a folder too. An
     * empty name would make charAt(-1) throw.
     */
    private static boolean isDirectory(String text) {
        return text.compareTo("..") == 0 || text.charAt(text.length() - 1) == '/';
    }

    /**
     * With a null dirName, the current connection itself is listed; otherwise a child or parent
     * URL is built and opened read-only.
     */
    private OptionItem[] listEntries(String dirName) throws IOException {
        FileConnection folder = this.connection;
        if (dirName != null) {
            // The folder is opened anew, as setFileConnection does nothing in MicroEmulator 2.0.4;
            // ".." cuts the last folder off the URL.
            String url = this.connection.getURL();
            url = dirName.compareTo("..") == 0 ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1)
                    : url + dirName;
            folder = (FileConnection) Connector.open(url, Connector.READ);
        }
        Vector vec    = new Vector();
        Enumeration enumObj = folder.list("*", this.showHidden);
        while (enumObj.hasMoreElements()) {
            vec.addElement(enumObj.nextElement());
        }
        // The connection is replaced only after listing succeeds, so a failed list or open leaves
        // the previous folder current.
        this.connection = folder;
        // One extra slot for the ".." entry at index 0.
        OptionItem[] result  = new OptionItem[vec.size() + 1];
        result[0] = new OptionItem("..", true);
        for (int i = 1; i < result.length; i++) {
            String nm = (String) vec.elementAt(i - 1);
            result[i] = new OptionItem(nm, isDirectory(nm));
        }
        return result;
    }

    private static FileEntry[] listRoots() throws IOException {
        Vector     vec    = new Vector();
        Enumeration enumObj = FileSystemRegistry.listRoots();
        while (enumObj.hasMoreElements()) {
            vec.addElement(enumObj.nextElement());
        }
        FileEntry[] result  = new FileEntry[vec.size()];
        for (int k = 0; k < result.length; k++) {
            String rootName       = (String) vec.elementAt(k);
            FileConnection fc     = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(rootName).toString(), Connector.READ);
            result[k] = new FileEntry(rootName, true, fc);
        }
        return result;
    }
}
