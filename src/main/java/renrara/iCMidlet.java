/*
 * Entry point for the MIDlet. The constructor gets the device Display and initialises the FatStore
 * singleton. startApp then creates a GameMain on first launch, or shows the previous screen again
 * on resume. destroyApp cancels the periodic timer and sends the session id and key only when a
 * game exists and a session is open, then calls GameMain.shutdown.
 */
package renrara;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameMain;
import unnamed.DebugLog;
import unnamed.PeriodicTask;
import unnamed.FatStore;

public class iCMidlet extends MIDlet {

    private Display display;
    /**
     * Set to this instance only after Display and FatStore setup succeed, so it stays null if
     * either throws.
     */
    public static MIDlet m_Midlet = null;
    
    public iCMidlet() {
	try {
	    this.display = Display.getDisplay(this);
	    FatStore.getInstance();
            m_Midlet = this;
	} catch (Exception e) {
	    System.out.println("startApp :" + e.toString());
	    DebugLog.getInstance().append2("startApp :" + e.toString());
	}
    }    
    
    public void startApp() throws MIDletStateChangeException {
	try {
	    Displayable current = display.getCurrent();
	    // A null current screen means first start; on resume the earlier screen is restored so a
	    // second GameMain is not built.
	    if (current == null) {
		new GameMain(display, this);
	    } else {
		display.setCurrent(current);
	    }
	} catch (Exception e) {
	    System.out.println("startApp :" + e.toString());
	    DebugLog.getInstance().append2("startApp :" + e.toString());
	} catch (Throwable t) {
	    System.out.println("Fatal Error :" + t.toString());
	    DebugLog.getInstance().append2("Fatal Error :" + t.toString());
	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	// Skipped entirely when no game was ever created.
	if (GameMain.game != null) {
	    // Log out before shutting down
	    if (GameMain.networkSession != null && GameMain.sessionId != 0) {
		// Send errors are swallowed so GameMain.shutdown still runs.
		try {
                    PeriodicTask.cancelTimer();
		    GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
		    // A zero session id means logged out.
		    GameMain.sessionId = 0;
		} catch (Exception ex) {
		}
	    }
	    GameMain.shutdown();
	}
    }

}
