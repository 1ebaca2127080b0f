package unnamed;

/**
 * A queued command: its type and the bytes that go with it, which may be null.
 */
public final class ByteBlock {
    public byte[] data = null;
    public int type = 0;

    private ByteBlock(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public static ByteBlock create(byte[] data, int type) {
        return new ByteBlock(data, type);
    }
}
