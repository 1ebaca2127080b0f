package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Scene that lists FileBrowser2 entries in a ListBox hosted by a WidgetContainer. All widgets are
 * built in setGraphics, not in the constructor.
 */
public final class FileBrowser
    implements Scene, DataHandler
{
    public FileBrowser()
    {
        graphics = null;
        buttonBar = null;
        fileList = null;
        fileSystem = null;
    }

    /**
     * Fields are nulled after release, so a second call releases nothing twice. fileSystem is left
     * in place.
     */
    public final void dispose()
    {
        graphics = null;
        if(buttonBar != null)
        {
            buttonBar.dispose();
            buttonBar = null;
        }
        if(fileList != null)
        {
            fileList.release();
            fileList = null;
        }
    }

    public final void handleNetworkMessage(byte id, DataInputStream dIn)
    {
    }

    public final void onKeyReleased(int keyCategory, int mappedKey)
    {
        if(buttonBar != null)
            buttonBar.onKeyReleased(keyCategory, mappedKey);
    }

    public final void onKeyPressed(int keyCategory, int mappedKey)
    {
        if(buttonBar != null)
            buttonBar.onKeyPressed(keyCategory, mappedKey);
        switch(mappedKey)
        {
        default:
            break;

        // Key code 32 opens the selected entry and rebuilds the list. This needs setGraphics to
        // have run first, because fileList is used here without a null check. A file system that
        // failed to open leaves nothing to open.
        case 32:
            if(fileSystem == null)
                break;
            int k = fileList.getSelectedIndex();
            try
            {
                // If open fails, the trace is printed and the list is rebuilt from the entries of
                // the level that is still shown.
                fileSystem.open(k);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            OptionItem[] items = fileSystem.getEntries();
            fileList.clear();
            // Uses the same item layout as setGraphics. Directories pass 1 in the state
            // argument and the others pass 0.
            for(int l = 0; l < items.length; l++)
                fileList.addItem(items[l].text, 0xe2ecf2, 18, null, 0, 0, items[l].directory ? 1 : 0, 3, GameImage.loadImage("folder"), 0);

            break;
        }
    }

    public final void update(long deltaMs)
    {
        if(buttonBar != null)
            buttonBar.update(deltaMs);
    }

    public final void render()
    {
        try
        {
            if(graphics == null)
                return;
            if(buttonBar != null)
            {
                buttonBar.render();
                buttonBar.paintFooter();
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public final void pause()
    {
    }

    /**
     * Creates the file system view and the widgets. render draws nothing while graphics is null.
     * If the file system fails to open, the list stays empty.
     */
    public final void setGraphics(Graphics g)
    {
        graphics = g;
        try
        {
            fileSystem = new FileBrowser2(this);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        buttonBar = new WidgetContainer(GameImage.loadImage("buttons"), this, 769);
        buttonBar.graphics = g;
        buttonBar.footerLeft = GameImage.loadImage("ok");
        buttonBar.footerRight = GameImage.loadImage("back");
        fileList = buttonBar.addListBox(4113, this, "Path", 16400, 0, 0, 235, 290, 235, 0x12c, 0x10cc0);
        OptionItem[] items = fileSystem == null ? new OptionItem[0] : fileSystem.getEntries();
        for(int i = 0; i < items.length; i++)
            fileList.addItem(items[i].text, 0xe2ecf2, 18, null, 0, 0, items[i].directory ? 1 : 0, 3, GameImage.loadImage("folder"), 0);

    }

    /**
     * The back soft key leaves the browser: entering the main menu again disposes this overlay.
     */
    public final void present()
    {
        for(int i = 0; i < GameMain.queueSize; i++)
            if(GameMain.messageQueue[i].type == 61489)
                CommandDispatcher.getInstance(null).select(16);
    }

    public final void onData(int udp, byte[] data)
    {
    }

    /**
     * Writes 1024 zero bytes to "testfile" in the current folder. No separator is inserted, so
     * getCurrentUrl must already end with one. Failures are only logged.
     */
    public final void saveFile()
    {
        FileHandle filehandle = null;
        try
        {
            filehandle = new FileHandle((new StringBuffer()).append(fileSystem.getCurrentUrl()).append("testfile").toString());
            DebugLog.getInstance().append2((new StringBuffer()).append(fileSystem.getCurrentUrl()).append("testfile").toString());
            filehandle.writeAllBytes(new byte[1024], true);
            DebugLog.getInstance().append2("FileSaved");
        }
        catch(IOException ioexception)
        {
            String s = ioexception.toString();
            DebugLog.getInstance().append2(s);
        }
        finally
        {
            if(filehandle != null)
                filehandle.close();
        }
    }

    private Graphics graphics;
    private WidgetContainer buttonBar;
    private ListBox fileList;
    private FileBrowser2 fileSystem;
}
