/*
 * Downloads one URL on its own worker thread, either whole into a FileHandle cache file (cacheName
 * constructor) or with resume into a RecordFile (fileName/localPath constructor), and reports the
 * outcome to its DownloadManager. Both constructors start the worker; run calls download, which
 * picks the path by whether cacheName is set, and closes the connection and files afterwards.
 * Bytes are read one at a time into a buffer of bufferKb KiB that is written out when full and at
 * end of stream. Each read holds the input's lock, the same lock closeConnections takes to close
 * it, and stop joins the worker after closing. restart starts a new thread only once the old one
 * has ended, keeping bytesReceived, bufferPos and totalLength.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class FileFetcher implements Runnable {
    private DownloadManager owner;
    private String url;
    private String fileName;
    private String localPath;
    /**
     * Bytes read but not yet written; bufferPos counts them and survives a restart, so
     * downloadPartial counts them as received.
     */
    private byte[] buffer;
    private int bufferPos;
    private RecordFile partialFile;
    private InputStream input;
    private HttpConnection connection;
    /**
     * Read by getProgress from the game thread while the worker counts it up.
     */
    private int bytesReceived;
    /**
     * -1 means unknown; ProgressInfo then reports 0 percent.
     */
    private int totalLength = -1;
    private Thread worker;
    private String cacheName;
    private FileHandle cacheFile;

    /**
     * bufferKb << 10 sizes the buffer: 1 gives 1024 bytes. totalLength stays -1 here and
     * downloadPartial learns it from the reply.
     */
    public FileFetcher(DownloadManager owner, String url, String fileName, String localPath, int bufferKb) {
        if (url == null) {
            throw new NullPointerException();
        } else if (bufferKb == 0) {
            throw new IllegalArgumentException();
        } else {
            this.owner = owner;
            this.url = url;
            this.fileName = fileName;
            this.localPath = localPath;
            this.buffer = new byte[bufferKb << 10];
            this.startThread();
        }
    }

    /**
     * The length comes from a separate connection on the caller's thread; an IOException from it
     * reaches the caller and no thread starts.
     */
    public FileFetcher(DownloadManager owner, String url, String cacheName, int bufferKb) throws IOException {
        if (url == null) {
            throw new NullPointerException();
        } else if (bufferKb == 0) {
            throw new IllegalArgumentException();
        } else {
            this.owner = owner;
            this.url = url;
            this.cacheName = cacheName;
            this.totalLength = getContentLength(url);
            this.buffer = new byte[bufferKb << 10];
            this.startThread();
        }
    }

    /**
     * HttpConnection.getLength gives -1 when the server sends no length; the connection is closed
     * in every case.
     */
    public static int getContentLength(String url) throws IOException {

        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);

            return (int) conn.getLength();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    public final ProgressInfo getProgress() {
        return new ProgressInfo(this.bytesReceived, this.totalLength);
    }

    /**
     * Any Exception becomes an onException callback. The finally block runs after success too,
     * closing with joinWorker false because this is the worker itself and joining itself would
     * never return.
     */
    public final void run() {
        try {
            this.download();
        } catch (Exception e) {
            this.notifyError(this.url, e);
            return;
        } finally {
            InputSampler.setFlags(240);
            this.closeConnections(false);
        }

    }

    /**
     * Taking the input's lock makes the close wait until a byte read in progress has returned. The
     * files are closed even when closing the connection throws.
     */
    private void closeConnections(boolean joinWorker) {
        try {
            if (this.input != null) {
                synchronized (this.input) {
                    this.input.close();
                    this.connection.close();
                }
            } else if (this.connection != null) {
                this.connection.close();
            }

            if (joinWorker) {
                this.worker.join();
            }

            this.input = null;
            this.connection = null;
        } catch (Exception e) {
        }

        if (this.partialFile != null) {
            this.partialFile.close();
            this.partialFile = null;
        }

        if (this.cacheFile != null) {
            this.cacheFile.close();
            this.cacheFile = null;
        }

    }

    /**
     * A fetch still running is left alone, so restart while active does nothing.
     */
    private void startThread() {
        if (this.worker == null || !this.worker.isAlive()) {
            this.worker = new Thread(this);
            this.worker.start();
        }

    }

    public final void restart() {
        this.startThread();
    }

    /**
     * Called from the game thread; it returns only after the worker has ended.
     */
    public final void stop() {
        this.closeConnections(true);
    }

    /**
     * An open-ended range: 5000 gives "bytes=5000-", everything from byte 5000 on.
     */
    private static String buildRangeHeader(int startByte) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("bytes=");
        buffer.append(startByte);
        buffer.append('-');
        return buffer.toString();
    }

    private void download() throws Exception {
        if (this.cacheName != null) {
            this.downloadCached();
        } else {
            this.downloadPartial();
        }
    }

    /**
     * No resume here: a file of any size other than totalLength is truncated and fetched from byte
     * 0.
     */
    private void downloadCached() throws Exception {
        int size;
        try {
            this.cacheFile = new FileHandle(this.cacheName, false, false);
        } catch (Exception e) {
            DebugLog.getInstance().append2("Aexc : " + e.toString());
        }
        // If the FileHandle could not be opened, cacheFile is null, this call throws, and run
        // reports it through onException.
        size = (int) this.cacheFile.size();

        DebugLog.getInstance().append2("size : " + size);
        // A file that already matches the length counts as done without a request and ends through
        // onTransferEnd.
        if (size == this.totalLength) {
            DebugLog.getInstance().append2("len == res_length");
            this.notifyFinished(this.url);
            return;
        }
        DebugLog.getInstance().append2("len != res_length");
        if (size != 0) {
            this.cacheFile.truncate();
        }
        DebugLog.getInstance().append2("start....");
        this.bufferPos = 0;
        this.bytesReceived = 0;
        InputSampler.setFlags(1);

        this.connection = (HttpConnection) Connector.open(this.url);

        InputSampler.setFlags(16);
        InputSampler.setFlags(2);
        int code = this.connection.getResponseCode();
        InputSampler.setFlags(32);
        DebugLog.getInstance().append2("histogram");

        // Integer division sorts the status: 404 gives 4, 503 gives 5, and every other code, 3xx
        // included, is read as the body. The 4xx and 5xx branches return after the callback and
        // run's finally closes the connection.
        switch (code / 100) {
            case 4:
                DebugLog.getInstance().append2("400,500");
                this.notifyClientError(this.url, code,
                        this.connection.getResponseMessage());
                break;
            case 5:
                DebugLog.getInstance().append2("500,600");
                this.notifyServerError(this.url, code,
                        this.connection.getResponseMessage());
                break;
            default:
                this.input = this.connection.openInputStream();
                InputSampler.setFlags(8);

                int read;
                while (true) {
                    synchronized (this.input) {
                        read = this.input.read();
                    }

                    // End of stream flushes the partly filled buffer in append mode, then reports.
                    if (read == -1) {
                        InputSampler.setFlags(128);
                        if (this.bufferPos != 0) {
                            this.cacheFile.writeBytes(this.buffer, this.bufferPos, true);
                            this.bufferPos = 0;
                        }
                        DebugLog.getInstance().append2("file downladed");

                        this.notifyFinished(this.url);
                        return;
                    }

                    this.buffer[this.bufferPos] = (byte) read;
                    ++this.bufferPos;
                    ++this.bytesReceived;
                    // A full buffer is appended and filling starts again at 0.
                    if (this.bufferPos == this.buffer.length) {
                        this.cacheFile.writeBytes(this.buffer, this.buffer.length, true);
                        this.bufferPos = 0;
                    }
                }
        }
    }

    private void downloadPartial() throws Exception {
        this.partialFile = new RecordFile(this.fileName, this.localPath);

        // The flag is set by markFlag when an earlier run read to end of stream, so a finished
        // record returns at once.
        if (this.partialFile.readFlag()) {
            this.notifySuccess(this.url);
            return;
        }

        int recordSize = this.partialFile.getDataSize(false, false);
        // On a first run totalLength is still -1, so this matches only on a restart after a reply
        // gave the length.
        if (recordSize == this.totalLength) {
            this.notifySuccess(this.url);
            return;
        }

        InputSampler.setFlags(1);

        this.connection = (HttpConnection) Connector.open(this.url);
        InputSampler.setFlags(16);
        // The resume point is what was stored plus what is still in the buffer: 3072 stored and
        // 500 buffered give 3572.
        this.bytesReceived = recordSize + this.bufferPos;
        // Everything has arrived but part of it was only in memory; flushing it finishes the file.
        if (this.bytesReceived == this.totalLength) {
            this.partialFile.appendRecord(this.buffer, this.bufferPos);
            this.bufferPos = 0;
            this.notifySuccess(this.url);
            return;
        }

        // resume from the already stored data
        if (this.bytesReceived != 0) {
            this.connection.setRequestProperty("Range", buildRangeHeader(this.bytesReceived));
        }

        InputSampler.setFlags(2);
        int code = this.connection.getResponseCode();
        InputSampler.setFlags(32);
        switch (code / 100) {
            case 4:
                this.notifyClientError(this.url, code,
                        this.connection.getResponseMessage());
                break;
            case 5:
                this.notifyServerError(this.url, code,
                        this.connection.getResponseMessage());
                break;
            default:
                // The length is taken from the first reply only; later restarts keep it.
                if (this.totalLength == -1) {
                    this.totalLength = (int) this.connection.getLength();
                    // A ranged reply's length counts only what follows the bytes already kept.
                    if (this.totalLength != -1 && code == 206) {
                        // Example: 3572 bytes kept and a ranged reply of 6428 bytes give 10000.
                        this.totalLength += this.bytesReceived;
                    }
                }

                // Empties the buffer when an earlier run stopped with it full, so the next byte
                // has room.
                if (this.bufferPos == this.buffer.length) {
                    this.partialFile.appendRecord(this.buffer, this.buffer.length);
                    this.bufferPos = 0;
                }

                this.input = this.connection.openInputStream();
                InputSampler.setFlags(8);
                // A server that ignores the range sends the whole file: the bytes already kept are
                // skipped.
                for (int n = code == 206 ? 0 : this.bytesReceived; n > 0 && this.input.read() != -1; n--) {
                }

                int read;
                while (true) {
                    synchronized (this.input) {
                        read = this.input.read();
                    }

                    if (read == -1) {
                        InputSampler.setFlags(128);
                        if (this.bufferPos != 0) {
                            this.partialFile.appendRecord(this.buffer, this.bufferPos);
                            this.bufferPos = 0;
                        }

                        // The flag is written after the last bytes so a later run can tell the
                        // record is complete.
                        this.partialFile.markFlag();
                        this.notifySuccess(this.url);
                        return;
                    }

                    this.buffer[this.bufferPos] = (byte) read;
                    ++this.bufferPos;
                    ++this.bytesReceived;
                    if (this.bufferPos == this.buffer.length) {
                        this.partialFile.appendRecord(this.buffer, this.buffer.length);
                        this.bufferPos = 0;
                    }
                }
        }
    }

    /**
     * Each notify method does nothing when owner is null; success maps to onComplete,
     * notifyFinished to onTransferEnd.
     */
    private void notifySuccess(String url) {
        if (this.owner != null) {
            this.owner.onComplete();
        }

    }

    private void notifyError(String url, Exception e) {
        if (this.owner != null) {
            this.owner.onException(url, e);
        }

    }

    /**
     * Only the response code reaches the owner; url and message are not passed on.
     */
    private void notifyClientError(String url, int responseCode, String responseMessage) {
        if (this.owner != null) {
            this.owner.onHttpError(responseCode);
        }

    }

    private void notifyServerError(String url, int responseCode, String message) {
        if (this.owner != null) {
            this.owner.onServerError(url, responseCode, message);
        }

    }

    private void notifyFinished(String url) {
        if (this.owner != null) {
            this.owner.onTransferEnd();
        }

    }

}
