package unnamed;

/**
 * DownloadManager.present reads size as a message code, not a byte count.
 */
public final class ByteBlock {
    public byte[] data = null;
    public int size = 0;

    private ByteBlock(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public static ByteBlock create(byte[] data, int size) {
        return new ByteBlock(data, size);
    }
}
