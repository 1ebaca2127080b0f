/*
 * Runs a queue of downloads one at a time and shows their progress as a scene with a progress bar,
 * a size label and refresh/cancel buttons. Each item is handed to a FileFetcher, whose worker
 * thread reports back through onComplete, onTransferEnd, onHttpError, onServerError or
 * onException; these clear busy or open an alert. Meanwhile update, on the game thread, starts the
 * next item whenever busy is false. Key presses and onData put messages into GameMain's queue, and
 * present reads them to stop, restart or drop the fetcher and to select successCode or failCode.
 * configure must come before setGraphics, which reads mode, and setGraphics before update, which
 * reads progressBarImage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreFullException;

public final class DownloadManager implements Scene, DataHandler
{
	/**
	 * Drawing target set by setGraphics; render draws nothing while it is null.
	 */
	private Graphics graphics;
	/**
	 * Items run in the order enqueued; update removes the head only after its FileFetcher is
	 * built, so an item whose fetcher fails to start stays first.
	 */
	private Vector pendingDownloads = null;
	/**
	 * Set by update when it starts an item and cleared by fetcher callbacks or messages. While it
	 * is true, update starts nothing new and setGraphics leaves FatStore alone.
	 */
	private boolean busy = false;
	public GameImage progressBarImage = null;
	/**
	 * update polls the fetcher's progress only once elapsedMs passes this many milliseconds.
	 */
	private long updateIntervalMs = 1000L;
	private long elapsedMs = 0L;
	/**
	 * Used as a pixel width: render paints this many columns of the bar image, and update caps it
	 * at the image width, so a 100-pixel bar shows 57 columns at 57 percent.
	 */
	private int percent = 0;
	/**
	 * Sizes shown in the status label, refreshed at each progress poll.
	 */
	private int totalKb = 0;
	private int downloadedKb = 0;
	/**
	 * Mode 0 makes setGraphics call refreshFat. Mode 1 makes it call beginWrite and makes
	 * onComplete add each finished file. finishDownloads sets -1, which does neither.
	 */
	private int mode = 0;
	/**
	 * While set, the dialog alone gets key presses and updates, and it is drawn over everything
	 * else.
	 */
	private Scene dialog = null;
	private WidgetContainer buttons = null;
	/**
	 * Command ids passed to CommandDispatcher.select when message 4608 or 4610 is handled; -1
	 * selects nothing.
	 */
	private int successCode = 0;
	private int failCode = 0;
	public FatStore fatStore = null;
	/**
	 * The item being fetched; in mode 1 onComplete adds currentFileName to the FAT.
	 */
	private String currentFileName = null;
	private String currentUrl = null;
	private String currentLocalPath = null;
	/**
	 * Written with writeUTF into each message 4608 that finishDownloads queues.
	 */
	private String userData = "";
	/**
	 * Fetcher of the current item; starting a new item stops the old one first, and messages 4608,
	 * 4610 and 69890 drop it.
	 */
	private FileFetcher fetcher = null;
	private Label2 statusLabel = null;
	/**
	 * When true, setGraphics adds a cancel button beside refresh and key 32 turns the selected
	 * button into a message; when false, only refresh is shown and key 32 does nothing here.
	 */
	private boolean allowRefresh = true;
	/**
	 * Picks the FileFetcher constructor: true fetches the whole file to a path under the last
	 * GameMain.args entry, false resumes into a RecordFile. It also makes HTTP 416 skip the item
	 * quietly.
	 */
	private boolean resumable = true;
	/**
	 * barX centres the bar on x = 120: a 100-pixel image gives 120 - 50 = 70.
	 */
	private int barWidth = 0;
	private int barX = 0;

	public DownloadManager(String userData)
	{
		pendingDownloads = new Vector();
		this.userData = userData;
	}

	/**
	 * Nothing starts here; update picks the item up on its next idle pass.
	 */
	public final void enqueue(String url, String fileName, String localPath)
	{
		PendingDownload item = new PendingDownload();
		item.fileName = fileName;
		item.url = url;
		item.localPath = localPath;
		this.pendingDownloads.addElement(item);
	}

	/**
	 * percent restarts at 0 so the bar starts empty; mode decides what setGraphics does to
	 * FatStore and whether onComplete records files.
	 */
	public final void configure(int mode, int successCode, int failCode, boolean allowRefresh, boolean resumable)
	{
		this.allowRefresh = allowRefresh;
		this.mode = mode;
		this.successCode = successCode;
		this.failCode = failCode;
		this.resumable = resumable;
		this.percent = 0;
	}

	/**
	 * Called from the fetcher's worker thread after a RecordFile download ends or is found already
	 * complete. Clearing busy lets the next update start the next item.
	 */
	public final void onComplete()
	{
		if(mode == 1)
		{
			fatStore.addFileToFat(currentFileName);
		}

		busy = false;
	}

	/**
	 * Called from the worker when a cached-file download ends or the file already has the expected
	 * size; nothing is added to the FAT.
	 */
	public final void onTransferEnd()
	{
		busy = false;
	}

	/**
	 * Reads one writeUTF string from the start of data; null, or data that fail to decode, give
	 * "".
	 */
	public static String readUtf(byte[] data)
	{
		String result = "";

		if(data != null)
		{
			try
			{
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data, 0, data.length);
				DataInputStream dataIn = new DataInputStream(byteIn);
				result = dataIn.readUTF();
				dataIn.close();
			}
			catch(IOException e)
			{
				System.out.println("Exc GetName: " + e.toString());
				DebugLog.getInstance().append2("Exc GetName: " + e.toString());
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Every branch replaces any open dialog with an alert whose nextState is -2. busy is left
	 * true, and while a dialog is set update drives only the dialog, so no further item starts.
	 */
	public final void onException(String url, Exception e)
	{
		AlertDialog alert;

		// An interrupted read gets a question whether to abort; the three other branches differ
		// only in their message text.
		if(e instanceof InterruptedIOException)
		{
			System.out.println("### InterruptedIOException : " + e.toString() + ", url : " + url);
			DebugLog.getInstance().append2("IIO :" + e.toString() + ", url : " + url);
			alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Abort downloading ? ", 0x1100, 20, this, this);
			alert.setGraphics(graphics);
			alert.nextState = -2;
			if(dialog != null) dialog.dispose();
			dialog = alert;
			return;
		}

		if(e instanceof RecordStoreFullException)
		{
			System.out.println("### RecordStoreFullException : " + e.toString() + ", url : " + url);
			DebugLog.getInstance().append2("RSFULL : " + e.toString() + ", url : " + url);
			alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER> Download error. Not enought memory. ", 4096, 36, this, this);
			alert.setGraphics(graphics);
			alert.nextState = -2;
			if(dialog != null) dialog.dispose();
			dialog = alert;
			return;

		}
		else if(e instanceof ConnectionNotFoundException)
		{
			System.out.println("### ConnectionNotFoundException : " + e.toString() + ", url : " + url);
			DebugLog.getInstance().append2("CNF : " + e.toString() + ", url : " + url);
			alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Download error. Connection not found. ", 4096, 36, this, this);
			alert.setGraphics(graphics);
			alert.nextState = -2;
			if(dialog != null) dialog.dispose();
			dialog = alert;
			return;

		}
		else
		{
			System.out.println("### Other exception : " + e.toString() + ", url : " + url);
			DebugLog.getInstance().append2("#OE : " + e.toString() + ", url : " + url);
			alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Download error. ", 4096, 36, this, this);
			alert.setGraphics(graphics);
			alert.nextState = -2;
			if(dialog != null) dialog.dispose();
			dialog = alert;
			return;
		}
	}

	/**
	 * Reached from FileFetcher for 4xx replies only.
	 */
	public final void onHttpError(int code)
	{
		AlertDialog alert;
		switch(code)
		{
		// With resumable set, 416 clears busy so update moves to the next item without a dialog.
		case 416:
			if(resumable) {
				busy = false;
				return;
			} else {
				alert = new AlertDialog(120, 160, 115, "RC:" + code + " ", 4096, 36, this, this);
				alert.setGraphics(graphics);
				alert.nextState = -2;
				if(dialog != null) dialog.dispose();
				dialog = alert;
				return;
			}
		// A missing file is skipped: busy clears and the queue goes on.
		case 404:
			busy = false;
			return;
		default:
			alert = new AlertDialog(120, 160, 115, "RC:" + code + " ", 4096, 36, this, this);
			alert.setGraphics(graphics);
			alert.nextState = -2;
			if(dialog != null) dialog.dispose();
			dialog = alert;
			return;
		}
	}

	/**
	 * Only logs. busy stays true and no dialog opens, so the queue waits until a message such as
	 * 4368 restarts the fetcher or 4608/4610 clears busy.
	 */
	public final void onServerError(String url, int code, String message)
	{
		System.out.println("### resourceHTTPServerError , code : " + code + ", mess : " + message + ", url : " + url);
		DebugLog.getInstance().append2("### resourceHTTPServerError , code : " + code + ", mess : " + message + ", url : " + url);
	}

	/**
	 * stop joins the worker thread, so this waits for it to end. The pending queue, busy and the
	 * codes are kept; mode returns to 0.
	 */
	public final void dispose()
	{
		if(fetcher != null)
		{
			fetcher.stop();
		}

		if(progressBarImage != null)
		{
			progressBarImage = null;
		}

		this.updateIntervalMs = 1000L;
		this.elapsedMs = 0L;
		this.percent = 0;
		this.mode = 0;
		if(dialog != null)
		{
			dialog.dispose();
			dialog = null;
		}

		if(buttons != null)
		{
			buttons.dispose();
			buttons = null;
		}

		this.currentFileName = null;
		this.currentUrl = null;
		this.currentLocalPath = null;
	}

	public final void handleNetworkMessage(byte command, DataInputStream input)
	{
	}

	public final void onKeyReleased(int keyCategory, int mappedKey)
	{
	}

	/**
	 * The buttons move their selection first; key 32 then queues 4368 for refresh (id 4097) or
	 * 4352 for cancel (id 4096), which present handles later.
	 */
	public final void onKeyPressed(int keyCategory, int mappedKey)
	{
		if(dialog != null)
		{
			dialog.onKeyPressed(keyCategory, mappedKey);
		}
		else
		{
			if(buttons != null)
			{
				buttons.onKeyPressed(keyCategory, mappedKey);
			}

			if(mappedKey == 32 && allowRefresh && buttons != null){
				int selected = buttons.getSelectedId();
				if(selected == 4097) {
					GameMain.queueMessage(null, 4368);
				}
				if(selected == 4096) {
					GameMain.queueMessage(null, 4352);
				}
			}
		}

	}

	/**
	 * Each call queues another 4608. Turning mode 1 into -1 keeps later setGraphics calls from
	 * touching FatStore and stops onComplete adding files.
	 */
	private void finishDownloads()
	{
		if(mode == 1){
			mode = -1;
		}
		busy = false;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeUTF(userData);
			// The message carries userData encoded by writeUTF, the form readUtf decodes.
			GameMain.queueMessage(byteOut.toByteArray(), 4608);
			dataOut.close();
			byteOut.close();

		} catch (IOException e) {
			System.out.println("Exc Update2: "+e.toString());
			DebugLog.getInstance().append2("Exc Update2: "+e.toString());
		}
	}

	/**
	 * Needs setGraphics first, as the progress step reads progressBarImage.width.
	 */
	public final void update(long delta)
	{
		if(dialog != null)
		{
			dialog.update(delta);
		}
		else
		{
			if(buttons != null)
			{
				buttons.update(delta);
			}

			// elapsedMs restarts at 0 rather than keeping the overshoot: with 400 ms ticks it
			// reaches 1200, polls, then counts from 0 again.
			elapsedMs += delta;
			if(elapsedMs > updateIntervalMs)
			{
				elapsedMs = 0L;
				if(fetcher != null)
				{
					ProgressInfo info = fetcher.getProgress();
					percent = info.percent;
					// (bytes + 1024) >> 10 is whole KiB plus one: 5000 bytes gives 6024 >> 10 = 5,
					// and an unknown total of -1 gives 1023 >> 10 = 0, which still passes the
					// check below.
					totalKb = info.total + 1024 >> 10;
					downloadedKb = info.downloaded + 1024 >> 10;
					if(statusLabel != null && totalKb >= 0)
					{
						statusLabel.setText(downloadedKb + " / " + totalKb + " kB");
					}
				}

				// Keeps the painted width inside the image.
				if(percent > progressBarImage.width){
					percent = progressBarImage.width;
				}
			}

			// With the queue empty, finishDownloads runs on every idle update.
			if(!busy)
			{
				if(this.pendingDownloads.size() > 0)
				{
					DebugLog.getInstance().append2("download file");
					// stop joins the old worker before a new fetcher replaces it.
					if(fetcher != null)
					{
						DebugLog.getInstance().append2("close conn");
						fetcher.stop();
					}

					// Set before the constructor, so a failure below leaves busy true behind the
					// alert and nothing else starts.
					busy = true;
					PendingDownload item = (PendingDownload)pendingDownloads.firstElement();
					AlertDialog alert;
					try
					{
						currentFileName = item.fileName;
						currentUrl = item.url;
						currentLocalPath = item.localPath;
						if(resumable) {
							// The path is the last entry of GameMain.args followed by the file
							// name. This constructor also opens a connection on this thread to
							// read the length.
							String tempPath = GameMain.args[GameMain.args.length - 1] + currentFileName;
							DebugLog.getInstance().append2(tempPath);
							fetcher = new FileFetcher(this, currentUrl, tempPath, 1);
						} else {
							// This constructor starts the worker at once without a length query;
							// the total comes from the first reply.
							fetcher = new FileFetcher(this, currentUrl, currentFileName, currentLocalPath, 1);
						}
						// Reached only when the constructor returned, so a failed item stays at
						// the head of the queue.
						pendingDownloads.removeElementAt(0);
					}
					catch(Exception e)
					{
						alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Download error. ", 4096, 36, this, this);
						alert.setGraphics(graphics);
						alert.nextState = -2;
						if(dialog != null) dialog.dispose();
						dialog = alert;
						return;
					}
					catch(Throwable e)
					{
						// Covers errors that are not Exceptions: it logs and opens the same alert
						// as the branch above.
						System.out.println("Exc Update: " + e.toString());
						DebugLog.getInstance().append2("Exc Update: " + e.toString());
						alert = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Download error. ", 4096, 36, this, this);
						alert.setGraphics(graphics);
						alert.nextState = -2;
						if(dialog != null) dialog.dispose();
						dialog = alert;
					}
				} else finishDownloads();
			}
		}

	}

	/**
	 * The fill is the left percent pixels of the bar image over a black strip of the full bar
	 * width; the dialog is drawn last so it covers the buttons.
	 */
	public final void render()
	{
		if(graphics != null)
		{
			WidgetContainer.drawFrame(graphics, 55, 86, 130, 55, 14871794, 5333104);
			graphics.setColor(0);
			graphics.fillRect(barX, 89, barWidth, 16);
			if(progressBarImage != null)
			{
				progressBarImage.paintRegion(graphics, 0, 0, percent, progressBarImage.height, 0, barX, 89, Graphics.TOP | Graphics.LEFT);
			}

			if(buttons != null)
			{
				buttons.render();
			}

			if(dialog != null)
			{
				dialog.render();
			}

		}
	}

	public final void pause()
	{
	}

	/**
	 * Images and buttons are rebuilt on every call. FatStore is touched only when no item is
	 * running, so a second call during a download leaves it as it is.
	 */
	public final void setGraphics(Graphics graphics)
	{
		this.graphics = graphics;
		progressBarImage = GameImage.loadImage("progrsBar");
		barWidth = progressBarImage.width;
		barX = 120 - (barWidth >> 1);
		buttons = new WidgetContainer(GameImage.loadImage("buttons"), this, 257);
		if(allowRefresh){
			buttons.addImageButton(4097, "", 87, 127, 2, 2, GameImage.loadImage("refresh"), 0);
			buttons.addImageButton(4096, "", 153, 127, 2, 2, GameImage.loadImage("cancel"), 0);
		} else {
			buttons.addImageButton(4097, "", 120, 127, 2, 2, GameImage.loadImage("refresh"), 0);
		}
		// The label later shows the kB figures that update writes.
		statusLabel = buttons.addButton(120, 108, " ", 4);
		// Refresh starts selected in both layouts.
		buttons.selectById(4097);
		buttons.graphics = graphics;
		if(!busy){
			fatStore = FatStore.getInstance();
			if(mode == 0) {
				fatStore.refreshFat();
			}
			if(mode == 1) {
				fatStore.beginWrite();
			}
		}
	}

	/**
	 * Passes fetched packets to the game's message queue under the given command.
	 */
	public final void onData(int command, byte[] packet)
	{
		GameMain.queueMessage(packet, command);
	}

	/**
	 * Reads each queued ByteBlock's size as a message code. Most codes return at once, so later
	 * messages wait for the next call. Only 69634, 69636 and 69640 let the scan continue.
	 */
	public final void present()
	{
		if(dialog != null)
		{
			dialog.present();
		}

		for(byte i = 0; i < GameMain.queueSize; i++)
		{
			ByteBlock msg = GameMain.messageQueue[i];
			switch(msg.type)
			{
			// Cancel: stops the fetcher but leaves busy and the queue as they are.
			case 4352:
				if(fetcher != null)
				{
					fetcher.stop();
				}
				return;
			// Refresh starts a fetch whose thread has ended, e.g. after a server error; it resumes
			// with Range.
			case 4368:
				if(fetcher != null)
				{
					fetcher.restart();
				}
				return;
			// 4608 and 4610 end the scene's work: busy clears, the fetcher is stopped and dropped,
			// and successCode or failCode is selected unless it is -1.
			case 4608:
				busy = false;
				if(fetcher != null) {
					fetcher.stop();
				}
				fetcher = null;
				if(successCode != -1) {
					CommandDispatcher.getInstance(null).select(successCode);
				}
				return;
			case 4610:
				busy = false;
				if(fetcher != null) {
					fetcher.stop();
				}
				fetcher = null;
				if(failCode != -1) {
					CommandDispatcher.getInstance(null).select(failCode);
				}
				return;
			// Drops every pending item and takes the failure path through 4610.
			case 69634:
				pendingDownloads.removeAllElements();
				GameMain.queueMessage(null, 4610);
				if(dialog != null)
				{
					dialog.dispose();
					dialog = null;
				}
				break;
			// Closes the dialog, redraws, and starts the fetcher's thread again if it has ended.
			case 69636:
				if(dialog != null)
				{
					dialog.dispose();
					dialog = null;
				}
				render();
				if(fetcher != null)
				{
					fetcher.restart();
				}
				break;
			// Clears busy and takes the failure path through 4610.
			case 69640:
				busy = false;
				GameMain.queueMessage(null, 4610);
				break;
			// Same as 69636 without the redraw, but it ends the scan.
			case 69889:
				if(dialog != null)
				{
					dialog.dispose();
					dialog = null;
				}

				if(fetcher != null)
				{
					fetcher.restart();
				}

				return;
			// Selects failCode here and also queues 4610.
			case 69890:
				busy = false;
				fetcher.stop();
				fetcher = null;
				if(failCode != -1) {
					CommandDispatcher.getInstance(null).select(failCode);
				}
				GameMain.queueMessage(null, 4610);
				return;
			// Clears busy and queues 4608, the success message.
			case 69906:
				busy = false;
				GameMain.queueMessage(null, 4608);
				return;
			}
		}
	}

	/**
	 * One queued item as passed to enqueue.
	 */
	private static final class PendingDownload
	{
		public String url;
		public String fileName;
		public String localPath;
	}
}
