package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the requests that MessageSender sends. Each request is one byte of type followed by its
 * fields, big-endian as DataOutputStream writes them. Types 5 (move) and 8 (poll) are the ones
 * MessageSender keeps only the newest of; type 1 heads a batch.
 */
public final class MessageEncoder {

    private static ByteArrayOutputStream buffer;

    private static DataOutputStream begin(int type) throws IOException {
        buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(type);
        return out;
    }

    private static byte[] end(DataOutputStream out) throws IOException {
        out.flush();
        return buffer.toByteArray();
    }

    private static DataOutputStream session(int type, int sid, int key) throws IOException {
        DataOutputStream out = begin(type);
        out.writeInt(sid);
        out.writeInt(key);
        return out;
    }

    /** A request that has no session of its own carries the sender's, so the server knows whose it is. */
    private static DataOutputStream sender(int type) throws IOException {
        return withInt(begin(type), GameMain.sessionId);
    }

    public static synchronized byte[] encodeBatchHeader(int count) throws IOException {
        DataOutputStream out = begin(1);
        out.writeByte(count);
        return end(out);
    }

    /** Registration: login, password, e-mail, female, phone, age. */
    public static synchronized byte[] encodeStringRecord(String login, String password, String email, boolean female,
            String phone, byte age) throws IOException {
        DataOutputStream out = begin(2);
        out.writeUTF(login);
        out.writeUTF(password);
        out.writeUTF(email);
        out.writeBoolean(female);
        out.writeUTF(phone);
        out.writeByte(age);
        return end(out);
    }

    /** Login: login, password, screen width and height, skin code (-1 = none). */
    public static synchronized byte[] encodeNamedShorts(String login, String password, short width, short height,
            int skin) throws IOException {
        DataOutputStream out = begin(3);
        out.writeUTF(login);
        out.writeUTF(password);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(skin);
        return end(out);
    }

    /** Logout. */
    public static synchronized byte[] encodeIntPair(int sid, int key) throws IOException {
        return end(session(4, sid, key));
    }

    /** Move: five bytes of the unit's state. */
    public static synchronized byte[] encodeByteSeven(int sid, int key, byte b0, byte b1, byte b2, byte b3, byte b4)
            throws IOException {
        DataOutputStream out = session(5, sid, key);
        out.writeByte(b0);
        out.writeByte(b1);
        out.writeByte(b2);
        out.writeByte(b3);
        out.writeByte(b4);
        return end(out);
    }

    /** Enter or leave a map: x, y, city id, map id. */
    public static synchronized byte[] encodeByteSix(int sid, int key, byte x, byte y, byte cityId, byte mapId)
            throws IOException {
        DataOutputStream out = session(6, sid, key);
        out.writeByte(x);
        out.writeByte(y);
        out.writeByte(cityId);
        out.writeByte(mapId);
        return end(out);
    }

    /** Chat: target 0 is everyone on the map. */
    public static synchronized byte[] encodeIntIntString(int sid, int key, int target, String text) throws IOException {
        DataOutputStream out = session(7, sid, key);
        out.writeInt(target);
        out.writeUTF(text);
        return end(out);
    }

    /** Poll. */
    public static synchronized byte[] encodeTypedPair(int sid, int key) throws IOException {
        return end(session(8, sid, key));
    }

    /** Media search. */
    public static synchronized byte[] encodeComplexRecord(int sid, int key, int deviceCode, short subcategory,
            short category, String search, String pageKey, byte pageSize) throws IOException {
        DataOutputStream out = session(9, sid, key);
        out.writeInt(deviceCode);
        out.writeShort(subcategory);
        out.writeShort(category);
        out.writeUTF(search);
        out.writeUTF(pageKey);
        out.writeByte(pageSize);
        return end(out);
    }

    /** Asset info. */
    public static synchronized byte[] encodeIntTriple(int sid, int key, int id) throws IOException {
        return end(withInt(session(10, sid, key), id));
    }

    /** Remove a friend. */
    public static synchronized byte[] encodeTypedTriple(int sid, int key, int id) throws IOException {
        return end(withInt(session(11, sid, key), id));
    }

    /** Save the skin code. */
    public static synchronized byte[] encodeCodedTriple(int sid, int key, int code) throws IOException {
        return end(withInt(session(12, sid, key), code));
    }

    /** Add a friend (kind 1) or an ignored player (kind 0). */
    public static synchronized byte[] encodeIntQuad(int sid, int key, int id, int kind) throws IOException {
        return end(withInt(withInt(session(13, sid, key), id), kind));
    }

    /** Change a friend's flag. */
    public static synchronized byte[] encodeTypedQuad(int sid, int key, int id, int kind) throws IOException {
        return end(withInt(withInt(session(14, sid, key), id), kind));
    }

    /** Wallet. */
    public static synchronized byte[] encodeCodedPair(int sid, int key) throws IOException {
        return end(session(15, sid, key));
    }

    /** Enter the lobby server: screen width and height. */
    public static synchronized byte[] encodeShortPair(int sid, int key, short width, short height) throws IOException {
        DataOutputStream out = session(16, sid, key);
        out.writeShort(width);
        out.writeShort(height);
        return end(out);
    }

    /** City population. */
    public static synchronized byte[] encodeIntIntByte(int sid, int key, byte cityId) throws IOException {
        DataOutputStream out = session(17, sid, key);
        out.writeByte(cityId);
        return end(out);
    }

    /** Handset makes. */
    public static synchronized byte[] encodePing() throws IOException {
        return end(begin(18));
    }

    /** Handset models of a make. */
    public static synchronized byte[] encodeString(String make) throws IOException {
        DataOutputStream out = begin(19);
        out.writeUTF(make);
        return end(out);
    }

    /** Recommend the game to a phone number. */
    public static synchronized byte[] encodeStringInt(String phone, int value) throws IOException {
        DataOutputStream out = begin(20);
        out.writeUTF(phone);
        out.writeInt(value);
        return end(out);
    }

    /** Open the quiz for real (true) or virtual money. */
    public static synchronized byte[] encodeBoolean(boolean flag) throws IOException {
        DataOutputStream out = sender(21);
        out.writeBoolean(flag);
        return end(out);
    }

    /** Join a quiz session. */
    public static synchronized byte[] encodeTimedFlag(int sid, int key, boolean flag, long quizSession)
            throws IOException {
        DataOutputStream out = session(22, sid, key);
        out.writeBoolean(flag);
        out.writeLong(quizSession);
        return end(out);
    }

    /** Next question or use of an item. */
    public static synchronized byte[] encodeIntByteInt(int sid, byte item, int target) throws IOException {
        DataOutputStream out = begin(23);
        out.writeInt(sid);
        out.writeByte(item);
        out.writeInt(target);
        return end(out);
    }

    /** Answer a question. */
    public static synchronized byte[] encodeIntIntIntByte(int sid, int key, int questionId, byte answer)
            throws IOException {
        DataOutputStream out = session(24, sid, key);
        out.writeInt(questionId);
        out.writeByte(answer);
        return end(out);
    }

    /** Leave the quiz. */
    public static synchronized byte[] encodeInt(int sid) throws IOException {
        return end(withInt(begin(25), sid));
    }

    /** Latest quiz results. */
    public static synchronized byte[] encodeSignal() throws IOException {
        return end(sender(26));
    }

    /** Winners of a quiz session. */
    public static synchronized byte[] encodeLong(long quizSession) throws IOException {
        DataOutputStream out = sender(27);
        out.writeLong(quizSession);
        return end(out);
    }

    /** Quiz sessions in a range of ids. */
    public static synchronized byte[] encodeLongPair(long first, long last) throws IOException {
        DataOutputStream out = sender(28);
        out.writeLong(first);
        out.writeLong(last);
        return end(out);
    }

    private static DataOutputStream withInt(DataOutputStream out, int value) throws IOException {
        out.writeInt(value);
        return out;
    }
}
