/*
 * Each send method encodes its arguments with MessageEncoder into a byte array and passes it to
 * enqueueOrSend while holding the object lock. In HTTP mode the bytes are queued. The background
 * thread started by the constructor takes them off the queue singly or in a batch, posts each one
 * over a new connection and passes the reply bytes to the listener's queueMessage. In datagram
 * mode the calling thread sends at once, over a connection opened on first use and then kept. The
 * background thread blocks receiving datagrams once that connection exists. stop ends the loop by
 * clearing thread, then empties the queue and closes any open connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.HttpConnection;

/**
 * Sends encoded messages by HTTP POST (mode 0) or datagram (mode 1) and passes every reply to the
 * GameMain listener from a background thread.
 */
public final class MessageSender
    implements Runnable
{

    /**
     * The thread starts last, after every field that run and pollOnce read has been set.
     */
    public MessageSender(GameMain gamescreen, int i, String s, boolean flag)
    {
        queue = new Vector();
        sessionStarted = false;
        if(i != 0 && i != 1)
            throw new IllegalArgumentException();
        if(s == null)
        {
            throw new NullPointerException();
        } else
        {
            listener = gamescreen;
            mode = i;
            url = buildUrl(i, s);
            batch = flag;
            thread = new Thread(this);
            thread.start();
            return;
        }
    }

    private static String buildUrl(int i, String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        switch(i)
        {
        case 0:
            stringbuffer.append("http://");
            break;

        case 1:
            stringbuffer.append("datagram://");
            break;
        }
        stringbuffer.append(s);
        return stringbuffer.toString();
    }

    /**
     * The run thread keeps posting for one second, so a request queued just before (the logout
     * sent when the app is left) still goes out; nulling thread then makes run leave its loop
     * after the current pass. The wait holds the object lock, so send calls block until stop
     * returns.
     */
    public final synchronized void stop()
    {
        try
        {
            sleepQuietly(1000L);
            thread = null;
            clearQueue();
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch(Exception exception)
        {
            DebugLog.getInstance().append2((new StringBuffer()).append("nc error 2:").append(exception.toString()).toString());
        }
    }

    /**
     * Clearing pending also drops a message waiting to be sent again after a failed post.
     */
    public final synchronized void clearQueue()
    {
        pending = null;
        queue.removeAllElements();
    }

    /**
     * An interruption is logged and not passed on, so the caller just carries on.
     */
    private static void sleepQuietly(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException interruptedexception)
        {
            DebugLog.getInstance().append2((new StringBuffer()).append("nc error 3:").append(interruptedexception.toString()).toString());
        }
    }

    /**
     * The connection is opened only on the first send. It is then shared with the receive loop,
     * which starts receiving once it is non-null. When the connection already exists, the logged
     * open time is close to zero. The paired InputSampler flag values mark the start and end of
     * the open and of the send.
     */
    private void sendDatagram(byte abyte0[])
        throws IOException
    {
        long l = System.currentTimeMillis();
        if(connection == null)
        {
            InputSampler.setFlags(1);
            connection = Connector.open(url);
            InputSampler.setFlags(16);
            markSessionStarted();
        }
        l = System.currentTimeMillis() - l;
        System.out.println((new StringBuffer()).append("open datagram connection... (").append(l).append("ms)").toString());
        DebugLog.getInstance().append2((new StringBuffer()).append("open datagram connection... (").append(l).append("ms)").toString());
        long l1 = System.currentTimeMillis();
        DatagramConnection datagramconnection = (DatagramConnection)connection;
        Datagram datagram = datagramconnection.newDatagram(abyte0, abyte0.length);
        l1 = System.currentTimeMillis() - l1;
        System.out.println((new StringBuffer()).append("allocate datagram for sending... (").append(l1).append("ms)").toString());
        DebugLog.getInstance().append2((new StringBuffer()).append("allocate datagram for sending... (").append(l1).append("ms)").toString());
        long l2 = System.currentTimeMillis();
        InputSampler.setFlags(4);
        datagramconnection.send(datagram);
        InputSampler.setFlags(64);
        l2 = System.currentTimeMillis() - l2;
        System.out.println((new StringBuffer()).append("sending datagram after... (").append(l2).append("ms)").toString());
        DebugLog.getInstance().append2((new StringBuffer()).append("sending datagram after... (").append(l2).append("ms)").toString());
    }

    /**
     * This call blocks until a datagram arrives. Only getLength bytes are copied out of the
     * 1024-byte buffer, so the returned array is exactly as long as the data received.
     */
    private byte[] receiveDatagram()
        throws IOException
    {
        long l = System.currentTimeMillis();
        DatagramConnection datagramconnection = (DatagramConnection)connection;
        Datagram datagram = datagramconnection.newDatagram(1024);
        l = System.currentTimeMillis() - l;
        System.out.println((new StringBuffer()).append("allocate datagram for receiving... (").append(l).append("ms)").toString());
        DebugLog.getInstance().append2((new StringBuffer()).append("allocate datagram for receiving... (").append(l).append("ms)").toString());
        long l1 = System.currentTimeMillis();
        InputSampler.setFlags(8);
        datagramconnection.receive(datagram);
        InputSampler.setFlags(128);
        l1 = System.currentTimeMillis() - l1;
        System.out.println((new StringBuffer()).append("receive datagram after... (").append(l1).append("ms)").toString());
        DebugLog.getInstance().append2((new StringBuffer()).append("receive datagram after... (").append(l1).append("ms)").toString());
        long l2 = System.currentTimeMillis();
        byte abyte0[] = new byte[datagram.getLength()];
        System.arraycopy(datagram.getData(), 0, abyte0, 0, abyte0.length);
        l2 = System.currentTimeMillis() - l2;
        System.out.println((new StringBuffer()).append("System.arraycopy... (").append(l2).append("ms)").append(" (len=").append(datagram.getLength()).toString());
        return abyte0;
    }

    /**
     * The InputSampler ticks are reset only by the first connection this sender opens.
     */
    private void markSessionStarted()
    {
        if(!sessionStarted)
        {
            InputSampler.resetTicks();
            sessionStarted = true;
        }
    }

    /**
     * Every post opens a new connection and closes it in the finally block. Any 4xx or 5xx status
     * returns null. Other statuses, 3xx included, are read as a body.
     */
    private byte[] postHttp(byte abyte0[])
        throws IOException
    {
        OutputStream outputstream = null;
        InputStream inputstream = null;
        try
        {
            InputSampler.setFlags(1);
            connection = Connector.open(url);
            InputSampler.setFlags(16);
            markSessionStarted();
            HttpConnection httpconnection = (HttpConnection)connection;
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
            outputstream = httpconnection.openOutputStream();
            InputSampler.setFlags(4);
            outputstream.write(abyte0);
            InputSampler.setFlags(64);
            InputSampler.setFlags(2);
            int i = httpconnection.getResponseCode();
            InputSampler.setFlags(32);
            if(i >= 400 && i < 500)
            {
                httpconnection.getResponseMessage();
                return null;
            }
            if(i >= 500 && i < 600)
            {
                httpconnection.getResponseMessage();
                return null;
            }
            // getLength gives -1 when the length is unknown, so k never equals j and the whole
            // stream is read. Each byte is read before k is checked. With j = 3, bytes 0 to 2 are
            // kept, and the fourth byte read is dropped and the stream drained.
            int j = (int)httpconnection.getLength();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            inputstream = httpconnection.openInputStream();
            int k = 0;
            InputSampler.setFlags(8);
            int l;
            for(; (l = inputstream.read()) != -1 && k != j; k++)
                bytearrayoutputstream.write(l);

            // drain whatever follows the declared content length
            while(inputstream.read() != -1) ;
            InputSampler.setFlags(128);
            return bytearrayoutputstream.toByteArray();
        }
        finally
        {
            // Runs on every exit path, so the closing flag value is set even after an error or a
            // 4xx or 5xx return.
            InputSampler.setFlags(240);
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(outputstream != null)
                    outputstream.close();
                if(connection != null)
                {
                    connection.close();
                    connection = null;
                }
            }
            catch(IOException ioexception)
            {
                DebugLog.getInstance().append2((new StringBuffer()).append("nc error 3:").append(ioexception.toString()).toString());
            }
        }
    }

    public final synchronized void sendStringRecord(String s, String s1, String s2, boolean flag, String s3, byte byte0)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeStringRecord(s, s1, s2, flag, s3, byte0);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendNamedShorts(String s, String s1, short word0, short word1, int i)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeNamedShorts(s, s1, word0, word1, i);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendShortPair(int i, int j, short word0, short word1)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeShortPair(i, j, word0, word1);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntPair(int i, int j)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntPair(i, j);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendByteSeven(int i, int j, byte byte0, byte byte1, byte byte2, byte byte3, byte byte4)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeByteSeven(i, j, byte0, byte1, byte2, byte3, byte4);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendByteSix(int i, int j, byte byte0, byte byte1, byte byte2, byte byte3)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeByteSix(i, j, byte0, byte1, byte2, byte3);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntString(int i, int j, String s)
        throws IOException
    {
        // Same as sendIntIntString with the third int set to 0.
        byte abyte0[] = MessageEncoder.encodeIntIntString(i, j, 0, s);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntIntString(int i, int j, int k, String s)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntIntString(i, j, k, s);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendTypedPair(int i, int j)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeTypedPair(i, j);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendComplexRecord(int i, int j, int k, short word0, short word1, String s, String s1, byte byte0)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeComplexRecord(i, j, k, word0, word1, s, s1, byte0);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntTriple(int i, int j, int k)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntTriple(i, j, k);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntQuad(int i, int j, int k, int l)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntQuad(i, j, k, l);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendTypedQuad(int i, int j, int k, int l)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeTypedQuad(i, j, k, l);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendTypedTriple(int i, int j, int k)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeTypedTriple(i, j, k);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendTimedFlag(int i, int j, boolean flag, long l)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeTimedFlag(i, j, flag, l);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendInt(int i)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeInt(i);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntByteInt(int i, byte byte0, int j)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntByteInt(i, byte0, j);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntIntIntByte(int i, int j, int k, byte byte0)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntIntIntByte(i, j, k, byte0);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendLongPair(long l, long l1)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeLongPair(l, l1);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendLong(long l)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeLong(l);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendSignal()
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeSignal();
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendBoolean(boolean flag)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeBoolean(flag);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendCodedTriple(int i, int j, int k)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeCodedTriple(i, j, k);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendStringInt(String s, int i)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeStringInt(s, i);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendPing()
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodePing();
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendString(String s)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeString(s);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendIntIntByte(int i, int j, byte byte0)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeIntIntByte(i, j, byte0);
        enqueueOrSend(abyte0);
    }

    public final synchronized void sendCodedPair(int i, int j)
        throws IOException
    {
        byte abyte0[] = MessageEncoder.encodeCodedPair(i, j);
        enqueueOrSend(abyte0);
    }

    private void notifyListener(byte abyte0[])
    {
        if(listener != null)
            listener.queueMessage(abyte0);
    }

    /**
     * Datagram mode sends on the calling thread, so a send method holds the object lock while the
     * network is in use. Failures are logged here and never thrown back to the send methods.
     */
    private void enqueueOrSend(byte abyte0[])
    {
        try
        {
            if(mode == 1)
            {
                sendDatagram(abyte0);
                return;
            }
            if(mode == 0)
            {
                queue.addElement(abyte0);
            }
        }
        catch(Exception exception)
        {
            DebugLog.getInstance().append2((new StringBuffer()).append("nc error 4:").append(exception.toString()).toString());
        }
    }

    /**
     * The loop ends after the pass in which stop sets thread to null. An exception skips the 10 ms
     * sleep, so a failed post is tried again at once.
     */
    public final void run()
    {
        while(thread == Thread.currentThread()) 
            try
            {
                pollOnce();
                sleepQuietly(10L);
            }
            catch(Exception exception)
            {
                DebugLog.getInstance().append2((new StringBuffer()).append("nc error 5:").append(exception.toString()).toString());
            }
    }

    /**
     * In HTTP mode the message is stored in pending before the post and cleared only after
     * postHttp returns. If the post throws, the next pass sends the same bytes again. A null reply
     * from a 4xx or 5xx status is not retried, and it is still passed to the listener.
     */
    private void pollOnce()
        throws IOException
    {
        byte abyte0[];
        if(mode == 1)
        {
            if(connection == null)
                return;
            abyte0 = receiveDatagram();
        } else
        if(mode == 0)
        {
            byte abyte1[] = pending != null ? pending : dequeueNext();
            if(abyte1 == null)
                return;
            pending = abyte1;
            abyte0 = postHttp(abyte1);
            pending = null;
        } else
        {
            return;
        }
        // This flag value is set just before each reply is passed on.
        InputSampler.setFlags(256);
        notifyListener(abyte0);
    }

    /**
     * Batches only when the batch flag is set and more than one message is queued; otherwise sends
     * the oldest message alone. The queue is held throughout, so a send or clearQueue waits for
     * the batch.
     */
    private byte[] dequeueNext()
        throws IOException
    {
        // Holding the queue lock keeps other code that locks on queue out until the message or
        // batch has been taken off.
        synchronized(queue)
        {
            if(queue.size() == 0)
                return null;
            byte abyte0[] = null;
            if(batch && queue.size() > 1)
            {
                abyte0 = combineQueued();
            } else
            {
                abyte0 = (byte[])queue.elementAt(0);
                queue.removeElementAt(0);
            }
            return abyte0;
        }
    }

    // keeps only the most recently queued message of the given type
    private void removeQueued(byte byte0)
    {
        // Walks from the newest end. The first match sets flag and is kept, and each older match
        // is removed. Types [8,3,8,8] become [3,8]. Removing at i leaves the lower indices
        // unchanged, so the walk stays correct.
        boolean flag = false;
        int i = queue.size() - 1;
        do
        {
            if(i < 0)
                return;
            byte abyte0[] = (byte[])queue.elementAt(i);
            if(abyte0[0] == byte0)
            {
                if(flag)
                    queue.removeElementAt(i);
                else
                    flag = !flag;
            }
            i--;
        } while(true);
    }

    // packs up to 255 queued messages behind a batch header
    private byte[] combineQueued()
        throws IOException
    {
        // Only the newest message of types 8 and 5 goes into the batch.
        removeQueued((byte)8);
        removeQueued((byte)5);
        // With 300 messages queued, 255 are packed now and 45 wait for a later pass.
        int count = Math.min(queue.size(), 255);
        byte abyte0[] = MessageEncoder.encodeBatchHeader(count);
        int i = abyte0.length;
        for(int j = 0; j < count; j++)
            i += ((byte[])queue.elementAt(j)).length;

        byte abyte1[] = new byte[i];
        System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
        int k = abyte0.length;
        for(int l = 0; l < count; l++)
        {
            // Index 0 is always taken because each message copied is removed, which keeps the
            // batch in queue order.
            byte abyte2[] = (byte[])queue.elementAt(0);
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            queue.removeElementAt(0);
            k += abyte2.length;
        }

        return abyte1;
    }

    private GameMain listener;
    private int mode;
    private String url;
    private boolean batch;
    /**
     * run compares itself with this field on every pass, so setting it to null stops the loop.
     */
    private volatile Thread thread;
    private volatile Connection connection;
    private volatile Vector queue;
    /**
     * Holds the bytes of the post in progress so that a failed post can be sent again.
     */
    private byte pending[];
    public boolean sessionStarted;
}
