/*
 * Keeps a catalogue record store named "FAT" whose record 1 holds one reserved byte and whose
 * other records each hold the name of a separate record store with file data. Reads try bundled
 * jar resources first, then either the catalogue with RecordFile, or a file handle rooted at the
 * last application argument. fillFat creates the catalogue on first run and otherwise recomputes
 * the static totalSize from the listed stores. beginWrite must run on the shared instance before
 * addFileToFat accepts names. Each operation opens and closes the catalogue itself, so no store
 * handle is held between calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FatStore implements DataHandler
{
/**
 * Created lazily by getInstance and reused by every later call.
 */
private static FatStore instance=null;
  
/**
 * Sum in bytes of the listed stores as computed by fillFat; beginWrite clears it. It is static, so
 * every caller shares it.
 */
public static int totalSize=0;
/**
 * Starts false and is set only by beginWrite; while false, addFileToFat does nothing.
 */
private boolean writeActive;

private ByteArrayOutputStream baos;

private FatStore()
    {
    writeActive=false;

    new Random();
    baos = new ByteArrayOutputStream();
    new DataOutputStream(baos);
    }

/**
 * The method is synchronized, so two threads cannot both see null and build two instances.
 */
public synchronized static FatStore getInstance()
    {
    if(instance==null)
        instance=new FatStore();
    return instance;
    }

public final void onData(int tag,byte[]data)
    {
    }

/**
 * Only tests for presence. The stream is closed right away, and a failed close still counts as
 * found.
 */
public final boolean resourceExists(String fileName){
    InputStream resource;
    if ((resource = ((getClass().getResourceAsStream("/resNokia6288/"+fileName)))) == null) return false;
    try
        {
        resource.close(); 
        resource = null;
        }
        catch (IOException e){}
    return true;
    }

/**
 * Works in two passes: it reads byte by byte to count the length and size the array, then reopens
 * the resource and copies it. It returns null when the resource is missing, empty, cut short or
 * fails. Example: a 3-byte resource gives length 3, and three reads then fill rawData[0..2].
 */
private byte[] loadResource(String fileName) 
    {
    InputStream resource;
    int length=0;
    
    if ((resource = ((getClass().getResourceAsStream("/resNokia6288/"+fileName)))) == null) return null;
    
    try
        {
        while(resource.read()!=-1) length++;
        resource.close();
        }
        catch (Exception e)
        {
        System.out.println("load static data".concat(e.toString()));
        DebugLog.getInstance().append2("load static data".concat(e.toString()));
        }
        
    // An empty resource is treated like a missing one, as is a failure before the first byte was
    // counted.
    if (length==0) return null;
    int data;
    byte[] rawData=new byte[length];
    
    // The counting pass consumed and closed the first stream, so the copy pass needs a fresh one
    // from the start.
    resource=getClass().getResourceAsStream("/resNokia6288/"+fileName);
    try
        {
        for (int i = 0; i < length; i++)
            {
            if ((data = resource.read ()) != -1)
                rawData[i]=(byte)(data & 0xFF);
            else 
                {
                System.out.println("Blad, data = -1");//Ta sytuacja nie powinna zaistniec
                DebugLog.getInstance().append2("Blad, data = -1");
                return null;
                }
            }
        return rawData;
        }
        catch (Exception e)
        {
        System.out.println("load static data ".concat(e.toString()));
        DebugLog.getInstance().append2("load static data ".concat(e.toString()));
        return null;
        }
	finally
        {
        // Runs on every exit from the copy pass, including the successful return.
        try {resource.close();} catch(Exception e){}
        }
    }

/**
 * Starts a write session: it enables addFileToFat, clears the buffer and totalSize, and overwrites
 * reserved record 1 with a single zero byte. The catalogue is opened without create, so it must
 * already exist, for example from fillFat. If it does not, the error is only logged and the
 * session stays enabled.
 */
public final void beginWrite()
    {
    writeActive=true;
    baos.reset();
    totalSize=0;
    
    RecordStore fat=null;
    byte[] bytes;
    try
        {
        fat=RecordStore.openRecordStore("FAT", false);
        bytes=new byte[1];
        fat.setRecord(1,bytes,0,bytes.length);
        }
        catch(Exception e)
        {
        System.out.println("BeginWrite:".concat(e.toString())); 
        DebugLog.getInstance().append2("BeginWrite:".concat(e.toString())); 
        }
	finally
        {
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("beg write exc Close!!!!");
            DebugLog.getInstance().append2("beg write exc Close!!!!");
            }
        }
    }
    
/**
 * Deletes every name record but keeps reserved record 1, so the catalogue keeps its layout. The
 * data stores the names point to are left in place. An enumeration error returns early, and the
 * finally block still closes the catalogue.
 */
public static void resetFat()
    {
    RecordStore fat=null;
    try
        {
        fat=RecordStore.openRecordStore("FAT", false);
        RecordEnumeration re;
        try
            {
            re = fat.enumerateRecords(null, null, false);
            while (re.hasNextElement())
                {
                int record=re.nextRecordId();
                if (record!=1 && record!=0) //rekord 1 jest zarezerwowany, pozostale trzymaja nazwy plikow
                    fat.deleteRecord(record);
                }
            }
            catch (Exception ex)
            {
            System.out.println("blad enumeracji"); 
            DebugLog.getInstance().append2("blad enumeracji"); 
            return;
            }
        }
        catch (Exception ex)
        {
        System.out.println("reset fat".concat(ex.toString()));
        DebugLog.getInstance().append2("reset fat".concat(ex.toString()));
        }
	finally
        {
        try {if (fat!=null) fat.closeRecordStore();} catch(Exception e){}
        }
    }

/**
 * On a new or empty catalogue it adds only the reserved record, which then takes ID 1, and returns
 * without touching totalSize. Otherwise it sums the sizes of the listed stores, header included
 * and free space excluded. Example: two listed stores of 100 and 250 bytes give totalSize 350.
 */
public static void fillFat()
    {
    //Na podstawie nazw plikow zapisanych w FAT wylicza totalSize
    RecordStore fat=null;
    byte[] bytes;
    try
        {
        fat=RecordStore.openRecordStore("FAT", true);
        if (fat.getNumRecords()==0) //Zaloz rekord z informacja o roznych pomniejszych bajtach
            {
            bytes=new byte[1];
            fat.addRecord(bytes,0,bytes.length);
            try
                {
                if (fat   !=null) {fat.closeRecordStore(); fat=null;}
                }
                catch(Exception e)
                {
                System.out.println("reset fat Close!!!!");
                DebugLog.getInstance().append2("reset fat Close!!!!");
                }
            return;
            }
        
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("Close !!!!");
            DebugLog.getInstance().append2("Close !!!!");
            }            
            
        fat=RecordStore.openRecordStore("FAT", false); 
        
        RecordEnumeration re;

        try
            {
            re = fat.enumerateRecords(null, null, false);
            String name=null;
            // Cleared only once the enumeration exists, so a failure to open the catalogue leaves
            // the previous total in place.
            totalSize=0;
            while (re.hasNextElement())
                {
                int record=re.nextRecordId();
                if (record!=1 && record!=0) //rekord 1 jest zarezerwowany, pozostale trzymaja nazwy plikow
                    {
                    bytes=fat.getRecord(record); //Dla kazdego rekordu jest nazwa pliku
                    if (bytes==null) continue;
                    name=new String(bytes);
                    // A listed store that cannot be opened throws out of the loop into the catch
                    // below, leaving totalSize as the partial sum reached so far.
                    totalSize+=RecordFile.getStoreSize(name,true,false);
                    }
                }
            }
            catch (Exception ex)
            {
            System.out.println("dm blad enumeracji"); 
            DebugLog.getInstance().append2("dm blad enumeracji"); 
            }
     
        bytes=new byte[1];
        // After each recount, reserved record 1 is reset to one zero byte, the same way beginWrite
        // resets it.
        fat.setRecord(1,bytes,0,bytes.length);
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("Close!!!!");
            DebugLog.getInstance().append2("Close!!!!");
            return;
            }
        }catch(Exception e){System.out.println("FillFat:".concat(e.toString()));DebugLog.getInstance().append2("FillFat:".concat(e.toString())); 
        RecordStore.listRecordStores();}
    }

/**
 * Instance-level entry point to the static recount.
 */
public final void refreshFat(){fillFat();}
    
/**
 * Scans the catalogue linearly for an exact, case-sensitive match with a name decoded in the
 * default charset. Any exception, including a missing catalogue, is reported as not present.
 */
private static boolean fileExistsInFat(String fileName)
    {
    RecordStore fat=null;
    RecordEnumeration re;
    byte[]bytes;
    try
        {
        fat=RecordStore.openRecordStore("FAT", false);
        re=fat.enumerateRecords(null,null,true);
        String entryName=null;
        while (re.hasNextElement())
            {
            int record=re.nextRecordId();
            if (record!=1 && record!=0) //rekord 1 jest zarezerwowany, pozostale trzymaja nazwy plikow
                {
                bytes=fat.getRecord(record); //Dla kazdego rekordu jest nazwa pliku
                entryName=new String(bytes);
                if (fileName.compareTo(entryName)==0) return true;
                }
            }
        return false;
        }
        catch(Exception e)
        {
        System.out.println("isFileExists:".concat(e.toString())); 
        DebugLog.getInstance().append2("isFileExists:".concat(e.toString()));
        return false;
        }
	finally
        {
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("Close!!!!");
            DebugLog.getInstance().append2("Close!!!!");
            }
        }
    }

/**
 * Exact, case-sensitive comparison against every record store name. False while there are none.
 */
public static boolean recordStoreExists(String name)
    {
    String[]names=null;
    names=RecordStore.listRecordStores();
    for (int i=0;names!=null && i<names.length;i++)
        {
        if (names[i].compareTo(name)==0)
            return true;
        }
    return false;
    }
    
/**
 * Removes both the catalogue entry and the data store of that name, and stops at the first match.
 * The preliminary fileExistsInFat check opens the catalogue on its own, so a name that is absent
 * causes no second open.
 */
public static void removeFileFromFat(String fileName)
    {
    //usuwa z fat podany plik
    RecordStore fat=null;
    RecordEnumeration re;
    byte[]bytes;
    try
        {
        if (fileExistsInFat(fileName)==false) return; //Jesli nie istnieje to nie probuj usuwac
            
        fat=RecordStore.openRecordStore("FAT", false);
        re=fat.enumerateRecords(null,null,false);
        String entryName=null;
        while (re.hasNextElement())
            {
            int record=re.nextRecordId();
            if (record!=1 && record!=0) //rekord 1 jest zarezerwowany, pozostale trzymaja nazwy plikow
                {
                bytes=fat.getRecord(record); //Dla kazdego rekordu jest nazwa pliku
                // A record with no data yields null and cannot be a name, so it is skipped.
                if (bytes==null) continue;
                entryName=new String(bytes);
                if (fileName.compareTo(entryName)==0)
                    {     
                    fat.deleteRecord(record); //Usun z fat info o pliku
                    // The boolean result is ignored: the catalogue entry is gone even if the data
                    // store had already been deleted.
                    RecordFile.deleteStore(fileName); //Usun z systemu repo plik
                    break;
                    }
                }
            }
        re.destroy();
        }
        catch(Exception e)
        {
        System.out.println("Remove file from fat:".concat(e.toString())); 
        DebugLog.getInstance().append2("Remove file from fat:".concat(e.toString()));
        }
	finally
        {
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("Close!!!!");
            DebugLog.getInstance().append2("Close!!!!");
            }
        }
    }
    
/**
 * Ignored unless beginWrite has run. Duplicates are skipped through fileExistsInFat. The name is
 * stored as default-charset bytes, the same encoding the scans use to decode it.
 */
public final void addFileToFat(String fileName) 
    {  
    if (writeActive==false) return;
    RecordStore fat=null;
    try
        {
        if (fileExistsInFat(fileName)) return; //Jesli plik juz jest w fat to go nie dodawaj
        fat=RecordStore.openRecordStore("FAT", false);
        byte[]bytes=fileName.getBytes();
        fat.addRecord(bytes,0,bytes.length);
        }catch(Exception e){System.out.println("AddFileToFat:".concat(e.toString()));DebugLog.getInstance().append2("AddFileToFat:".concat(e.toString()));  }
	finally
        {
        try
            {
            if (fat   !=null) {fat.closeRecordStore(); fat=null;}
            }
            catch(Exception e)
            {
            System.out.println("Close!!!!");
            DebugLog.getInstance().append2("Close!!!!");
            }
        }
    }
    
/**
 * Lookup order: the bundled resource wins regardless of the flag. Otherwise, when the flag is
 * false, the file comes from the catalogue through RecordFile.readData, which yields null for a
 * store whose header flag was never set. When the flag is true, the path is read through
 * FileHandle. Any failure is logged, and the result is null or whatever data was obtained.
 */
public final byte[] readFile(String fileName,boolean useAbsoluteFileName)
    {     
    byte [] data=null;
    try{
        if ((data=loadResource(fileName))!=null) return data;
        if (useAbsoluteFileName==false) 
            {
            if (fileExistsInFat(fileName))
                data=RecordFile.readData(fileName);
            else
                {
                System.out.println("### File is not exist");
                DebugLog.getInstance().append2("### File is not exist");
                return null;
                }
        } else
            { 
            try 
                {
                // The prefix and name are joined by plain concatenation, so "/data/" and "a.bin"
                // give "/data/a.bin". No separator is inserted.
                FileHandle fh=new FileHandle(GameMain.args[GameMain.args.length-1]+fileName,true,true);
                data=fh.readAll();
                }
                catch (Exception e) 
                {
                System.out.println("Lipa : ".concat(e.toString()));
                DebugLog.getInstance().append2("Lipa : ".concat(e.toString()));
                }
            }
        }
        catch(Exception e){System.out.println("UpLoadFile :".concat(e.toString()));DebugLog.getInstance().append2("UpLoadFile :".concat(e.toString())); }
        return data;
        
        }
}
