/*
 * Runs the app once through AppHarness and checks it from outside. The first test waits for
 * screens by number and reads GameMain's static state. The second toggles the private showLog flag
 * with two pound presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the first run's handset screen, a saved config's main menu, and the on-screen log. */
public class StartTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // Runs once for both tests, so they share one app and its static state.
        AppHarness.start();
    }

    @Test
    public void firstRunGoesToTheHandsetScreenAndASavedConfigToTheMainMenu() {
        AppHarness.waitForScreen(83);
        assertTrue(GameMain.firstRunTip);

        GameMain.saveConfig();
        GameMain.game.setScene(new SplashScreen());
        AppHarness.waitForScreen(16);
        assertEquals(6, GameMain.configVersion);
    }

    @Test
    public void poundShowsAndHidesTheOnScreenLog() {
        AppHarness.key(Canvas.KEY_POUND);
        assertTrue((Boolean) AppHarness.field(GameMain.class, "showLog"));
        AppHarness.key(Canvas.KEY_POUND);
        assertFalse((Boolean) AppHarness.field(GameMain.class, "showLog"));
    }
}
