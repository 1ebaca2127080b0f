/*
 * An InputStream over a record store that hands out the bytes of records 2 up to the last record
 * id in turn, as one stream. Only the array form of read yields data, and one call never returns
 * more than what is left of the current record.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream 
{
	private RecordStore store; 
  private int recordIndex;
  private int bufferOffset;
  private byte[] buffer;
  private int lastIndex;
  
  
  public final void close() throws IOException 
  {
    // Closing twice is harmless, because store is cleared after the first close.
    if (store == null) return;
    try 
    {
      store.closeRecordStore();
      store = null;
    } catch (RecordStoreException e) 
    {
    	System.out.println("Exc close: "+e.toString());
    	DebugLog.getInstance().append2("Exc close: "+e.toString());
      throw new IOException(e.getMessage());
    }
  }
  
  private int readNext(byte[] b, int off, int len) throws IOException 
  {
    if (buffer == null) 
    { 
      return -1;
    }

    try 
    {
      // This copies at most what is left of the current record, so with len 100 and 30 bytes left
      // it returns 30. Callers must loop to read further.
      int bytesInBuffer = Math.min(len, buffer.length - bufferOffset);
      
      System.arraycopy(buffer, bufferOffset, b, off, bytesInBuffer);

      bufferOffset += bytesInBuffer;
      
      if (bufferOffset == buffer.length) 
      {
        // With 4 records lastIndex is 3, so records 2, 3 and 4 are read and buffer is cleared
        // after record 4. Later reads return -1.
        if (recordIndex == (lastIndex+1)) 
        {
          buffer = null;
        } else 
        {
          recordIndex++;
          bufferOffset = 0;
          buffer = store.getRecord(recordIndex);
        }
      }

      return bytesInBuffer;
    } catch (RecordStoreException e) 
    {
    	System.out.println("Exc readNext: "+e.toString());
    	DebugLog.getInstance().append2("Exc readNext: "+e.toString());
      throw new IOException(e.getMessage());
    }             
  }
   
  public final int read(byte[] b, int off, int len) throws IOException 
  {
    if (b == null) 
    {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || (off + len) > b.length) 
    {
        throw new IndexOutOfBoundsException();
    } else if (len == 0) 
    {
        return 0;
    }
    return readNext(b, off, len);
  }
  
  public final int read() throws IOException 
  {
    // Single-byte reads always report end of stream.
    return -1;
  }
  
  public RecordStoreInputStream( final String name ) throws RecordStoreException
  {
      store = RecordStore.openRecordStore(name, false);
      lastIndex = store.getNumRecords();
      // An empty store leaves buffer null, so every read returns -1.
      if(lastIndex == 0 ) return;
      lastIndex--;
      recordIndex = 2;
      try
      {
        buffer = store.getRecord(recordIndex);
      } catch (RecordStoreException e)
      {
        // The store is closed before rethrowing so that a failed constructor does not leave it
        // open.
        store.closeRecordStore();
        throw e;
      }
  }
}
