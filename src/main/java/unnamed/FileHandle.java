/*
 * Wraps one FileConnection opened at construction and offers whole-file reads, writes from the
 * start or at the end, truncation and size. Each write or read opens and closes its own stream, so
 * these calls can follow in any order until close releases the connection. Each write is bracketed
 * by DebugLog entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileHandle {
    private FileConnection file;

    public FileHandle(String path, boolean readOnly, boolean mustExist) throws IOException {
        if (path == null) {
            throw new NullPointerException();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("file:///");
        sb.append(path);
        DebugLog.getInstance().append2(sb.toString());
        this.file = (FileConnection) Connector.open(sb.toString(), readOnly ? Connector.READ : Connector.READ_WRITE);
        if (!mustExist && !this.file.exists()) {
            this.file.create();
        }
    }

    /**
     * Takes the path as a complete URL, opens read-write, and creates the file when it does not
     * exist.
     */
    public FileHandle(String path) throws IOException {
        this.file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
        if (!this.file.exists()) {
            this.file.create();
        }
    }

    public final void truncate() throws IOException {
        this.file.truncate(0L);
    }

    public final long size() throws IOException {
        return this.file.fileSize();
    }

    /**
     * A failing close is swallowed, and in that case the field keeps its connection.
     */
    public final void close() {
        try {
            this.file.close();
            this.file = null;
        } catch (IOException ex) {
        }
    }

    /**
     * With append, writing starts at the current file size; otherwise it starts at offset 0. Only
     * the first len bytes of data are written. Writing from 0 does not shorten a longer file, so
     * truncate comes first when old content must go.
     */
    public final void writeBytes(byte[] data, int len, boolean append) throws IOException {
        DebugLog.getInstance().append2("SWriteA");
        OutputStream osOut = this.file.openOutputStream(append ? this.file.fileSize() : 0L);
        try {
            osOut.write(data, 0, len);
        } finally {
            osOut.close();
        }
        DebugLog.getInstance().append2("EWriteA");
    }

    /**
     * Same as writeBytes but writes the whole array.
     */
    public final void writeAllBytes(byte[] data, boolean append) throws IOException {
        DebugLog.getInstance().append2("SWriteB");
        OutputStream osOut = this.file.openOutputStream(append ? this.file.fileSize() : 0L);
        try {
            osOut.write(data);
        } finally {
            osOut.close();
        }
        DebugLog.getInstance().append2("EWriteB");
    }

    public final byte[] readAll() throws IOException {
        DataInputStream inStream = this.file.openDataInputStream();
        try {
            // The buffer is sized from fileSize, and readFully waits to fill it, so a file shorter
            // than the reported size ends in an EOFException.
            byte[] buf = new byte[(int) this.file.fileSize()];
            inStream.readFully(buf);
            return buf;
        } finally {
            inStream.close();
        }
    }
}
