/*
 * End-to-end account tests that drive one shared running app by simulated key presses. JUnit runs
 * them in name order, so each test starts on the screen the previous one left, and they share
 * GameMain's static state and the printed log. Later steps rely on values set earlier: the device
 * from a_, the "tester" account from b_, the avatar from c_, and the remembered login from e_. The
 * helpers below read the game screen's private fields by reflection to find its widgets, overlay
 * and popup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renrara.iCMidlet;

/**
 * Account and menu jobs, run in order as one new user does: handset, registration with its tip,
 * avatar, login and lobby, logout, the remembered login after a refused one and after a restart,
 * the server list, disconnects and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    /**
     * start() returns at once if GameMain.game is already set, so other test classes in the same
     * JVM reuse this app.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    /**
     * The game screen whose fields the helpers below read by name.
     */
    static GameController controller() {
        return (GameController) field(GameMain.game, "gameplayScreen");
    }

    /**
     * Null until the screen has built its widgets, so callers check for null first.
     */
    static WidgetContainer menu() {
        return (WidgetContainer) field(controller(), "buttonMenu");
    }

    static Object get(String field) {
        return field(controller(), field);
    }

    /** Waits until the screen has this widget and has selected its first one, its last step. */
    static void waitForWidget(int id) {
        // menu() is read again on every poll, so the check still works if the screen rebuilds its
        // container between polls.
        waitFor("widget " + id, () -> menu() != null && menu().findWidget(id) != null && menu().getSelectedId() != 0);
    }

    static Object overlay() {
        return get("activeOverlay");
    }

    /** Fills the registration form from the login field down to the terms, which it accepts. */
    static void fillRegistration(String login) {
        // Each mode picks a row of TextInputField's key table, and each DOWN moves to the next
        // control. The RIGHT on the fourth control sets the choice that b_ later finds in the log
        // as female=true.
        type(3, login);
        action(Canvas.DOWN);
        type(3, "secret");
        action(Canvas.DOWN);
        type(2, "t@x.uk");
        action(Canvas.DOWN);
        type(1, "30");
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.DOWN);
        type(1, "12");
        action(Canvas.DOWN);
        fire();
    }

    /** From the main menu with the remembered login, through the lobby to the game menu. */
    static void logInRemembered() {
        // Waits for the password field before pressing the soft key, because a key pressed before
        // the form is built would be lost. Screen 8 is the lobby with list 6410, and screen 2
        // follows it.
        choose(0x1100, 0x1100, 21);
        waitForWidget(5841);
        key(SOFT_LEFT);
        waitForScreen(8);
        waitForWidget(6410);
        key(SOFT_LEFT);
        waitForScreen(2);
    }

    /**
     * On a first run, screen 83 opens with a question. RIGHT then fire answers it and leads to the
     * makes list. DOWN and fire pick the second make, and RIGHT and DOWN pick the second model.
     * The left soft key asks for confirmation, and confirming opens screen 22.
     */
    @Test
    public void a_handsetNoListsTheServersMakesAndModelsAndConfirmSetsTheDevice() {
        waitForScreen(83);
        waitFor("the handset question", () -> overlay() instanceof AlertDialog);
        action(Canvas.RIGHT);
        fire();
        waitForScreen(85);
        waitFor("the makes", () -> menu() != null && ((ListBox) menu().findWidget(0x1908)).size() == 4);
        action(Canvas.DOWN);
        fire();
        ListBox models = (ListBox) menu().findWidget(0x1906);
        // The models list fills after the make is chosen, so its size is polled.
        waitFor("the models", () -> models.size() == 2);
        action(Canvas.RIGHT);
        action(Canvas.DOWN);
        key(SOFT_LEFT);
        waitFor("the confirmation", () -> overlay() instanceof AlertDialog);
        fire();
        waitForScreen(22);
        assertEquals("Sony Ericsson", GameMain.deviceVendor);
        assertEquals("W810i", GameMain.deviceModel);
        assertEquals(301, GameMain.deviceCode);
    }

    @Test
    public void b_registrationShowsItsTipAndOkOnlyWhenValidAndTheServersAnswer() {
        waitForWidget(0x1602);
        // '*' shows the screen's tip and fire closes it.
        key(Canvas.KEY_STAR);
        waitFor("the tip", () -> get("popup") != null);
        assertEquals(2, GameMain.tipId);
        String tip = Tips.tips[2].text;
        // The expected text drops everything up to the tip's first '>' and runs spaces together,
        // as text() does. For example, "<b>Hi  there" is expected as "Hi there".
        assertEquals(tip.substring(tip.indexOf('>') + 1).replaceAll("\\s+", " "), text(get("popup")));
        fire();
        waitFor("the tip to close", () -> get("popup") == null);

        fillRegistration("londo");
        // Gives the form time to check its fields before the OK flag is read.
        pause(600);
        assertFalse("OK with a 5-letter login", (Boolean) get("showOkButton"));
        // Six UPs undo the six DOWNs of fillRegistration and return to the login field. Typing
        // there then gives "london2".
        for (int i = 0; i < 6; i++) {
            action(Canvas.UP);
        }
        type(3, "n2");
        waitFor("OK", () -> (Boolean) get("showOkButton"));
        key(SOFT_LEFT);
        waitFor("the server's refusal", () -> overlay() instanceof AlertDialog);
        assertTrue(text(overlay()), text(overlay()).contains("Login already taken"));
        assertTrue("Female, kept while the focus passed", log.indexOf("login=\"london2\" pw=*** email=\"t@x.uk\" female=true") >= 0);
        fire();
        // After the refusal, the form comes back with an empty login field. Its first widget must
        // be selected again before typing starts.
        waitFor("an empty form", () -> menu() != null && menu().findWidget(0x1602) != null
                && "".equals(((TextInputField) menu().findWidget(0x1602)).text));
        waitForWidget(0x1602);

        // This second registration is accepted, and screen 18 opens the avatar editor that c_
        // checks.
        fillRegistration("tester");
        waitFor("OK", () -> (Boolean) get("showOkButton"));
        key(SOFT_LEFT);
        waitForScreen(18);
    }

    @Test
    public void c_avatarPartsChangeTheSkinConfirmKeepsItForLoginAndCancelLeavesIt() {
        waitFor("the editor", () -> field(GameMain.game, "currentScene") instanceof SkinScreen);
        SkinScreen editor = (SkinScreen) field(GameMain.game, "currentScene");
        waitFor("its parts", () -> field(editor, "modelSpriteB") != null);
        Object body = field(editor, "modelSpriteB");
        action(Canvas.RIGHT);
        // Each change builds a new body sprite, so the sprite that was captured must differ
        // afterwards.
        waitFor("the other variant", () -> (Integer) field(editor, "skinCode") == 8);
        assertNotSame(body, field(editor, "modelSpriteB"));
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        waitFor("the next part", () -> (Integer) field(editor, "skinCode") == 0x18);
        key(SOFT_LEFT);
        waitForScreen(16);
        assertEquals(0x18, GameMain.loginSkin);

        // Opens the editor again straight through the dispatcher, without using the menu, to check
        // that it starts from the confirmed skin.
        CommandDispatcher.getInstance(null).select(18);
        waitFor("the editor again", () -> field(GameMain.game, "currentScene") instanceof SkinScreen);
        SkinScreen again = (SkinScreen) field(GameMain.game, "currentScene");
        waitFor("the confirmed skin", () -> (Integer) field(again, "skinCode") == 0x18);
        action(Canvas.RIGHT);
        waitFor("an edit", () -> (Integer) field(again, "skinCode") != 0x18);
        key(SOFT_RIGHT);
        waitForScreen(16);
        assertEquals("the confirmed skin, not the cancelled edit", 0x18, GameMain.loginSkin);
    }

    @Test
    public void e_loginWithRememberMeReachesTheLobbyAndTheGameMenu() {
        choose(0x1100, 0x1100, 21);
        waitForWidget(5841);
        type(3, "tester");
        action(Canvas.DOWN);
        type(3, "secret");
        action(Canvas.DOWN);
        // Fire toggles the control below the password, which makes fb_ and g_ find the login
        // remembered.
        fire();
        key(SOFT_LEFT);
        waitForScreen(8);
        waitForWidget(6410);
        String row = ((ListBox) menu().findWidget(6410)).getItem(0).name;
        // The lobby row starts with the city name and ends with " 1/300".
        assertTrue(row, row.startsWith("London 1") && row.endsWith(" 1/300"));
        key(SOFT_LEFT);
        waitForScreen(2);
        assertTrue(GameMain.sessionId != 0 && GameMain.connectMode == 1);
        assertEquals("the avatar chosen before login", 0x18, GameMain.skinCode);
    }

    @Test
    public void f_logoutAsksAndReturnsToTheMainMenu() {
        // The test starts on the game menu that e_ left.
        ringTo(ring(0x1400), 0x1404);
        fire();
        waitFor("the logout question", () -> overlay() instanceof AlertDialog);
        fire();
        waitForScreen(16);
        assertEquals(0, GameMain.sessionId);
    }

    @Test
    public void fb_aWrongPasswordShowsFailureAndKeepsTheRememberedLogin() {
        choose(0x1100, 0x1100, 21);
        waitForWidget(5841);
        assertEquals("tester", ((TextInputField) menu().findWidget(5840)).text);
        assertEquals("secret", ((TextInputField) menu().findWidget(5841)).text);
        // DOWN and LEFT move into the password field, and the typed "u" changes the password, so
        // the server refuses the login.
        action(Canvas.DOWN);
        action(Canvas.LEFT);
        type(3, "u");
        MessageSender proxy = GameMain.networkSession;
        key(SOFT_LEFT);
        waitFor("the failure dialog", () -> overlay() instanceof AlertDialog);
        assertTrue(text(overlay()).contains("Login failed"));
        // After the failure, the app has replaced the session object captured before it and has
        // left connect mode 1.
        assertTrue(GameMain.networkSession != proxy && GameMain.connectMode == 0);
        fire();
        waitForScreen(16);

        // The next login form still holds "secret", so it reaches the lobby. The right soft key
        // then returns to the main menu.
        choose(0x1100, 0x1100, 21);
        waitForWidget(5841);
        assertEquals("the remembered password", "secret", ((TextInputField) menu().findWidget(5841)).text);
        key(SOFT_LEFT);
        waitForScreen(8);
        waitForWidget(6410);
        key(SOFT_RIGHT);
        waitForScreen(16);
    }

    @Test
    public void g_rememberMeHandsetAndLastCitySurviveARestart() {
        waitForWidget(0x1100);
        // Saves city 1 and then clears the values in memory. A new splash screen can only restore
        // them by reading the saved config, and rememberLogin turning true shows that this has
        // happened.
        GameMain.lastCityId = 1;
        GameMain.saveConfig();
        GameMain.rememberLogin = false;
        GameMain.savedLogin = GameMain.savedPassword = GameMain.deviceVendor = "";
        GameMain.lastCityId = GameMain.deviceCode = -1;
        GameMain.game.setScene(new SplashScreen());
        waitFor("the saved config", () -> GameMain.rememberLogin);
        assertEquals("tester secret Sony Ericsson 301 1", GameMain.savedLogin + " " + GameMain.savedPassword + " "
                + GameMain.deviceVendor + " " + GameMain.deviceCode + " " + GameMain.lastCityId);
        waitFor("the main menu", () -> menu() != null && menu().findWidget(0x1100) != null);
    }

    @Test
    public void h_serverListListsTheDownloadedLobbiesAndNoneWhenTheDownloadFails() {
        choose(0x1100, 0x1103, 82);
        waitFor("the first-run tip", () -> get("popup") != null);
        ListBox lobbies = (ListBox) menu().findWidget(6401);
        // The lobby list shows the downloaded names, and each row carries its address as data.
        assertEquals("London 1|London 2", rows(lobbies));
        assertEquals("server.example:8080/game", lobbies.getSelectedData());
        fire();
        waitFor("the tip to close", () -> get("popup") == null);
        key(SOFT_RIGHT);
        waitForScreen(16);
        // Points the proxy at port 1 so the list download fails. The old port is restored once the
        // error is shown, because later tests still need the server.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        choose(0x1100, 0x1103, 80);
        waitFor("the error", () -> field(GameMain.inputScreen, "dialog") instanceof AlertDialog);
        System.setProperty("http.proxyPort", port);
        // Two RIGHTs move to the third dialog button, and firing it opens screen 82 with an empty
        // list.
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        fire();
        waitForScreen(82);
        assertEquals(0, ((ListBox) widget(6401)).size());
        key(SOFT_RIGHT);
        waitForScreen(16);
    }

    @Test
    public void i_disconnectReplyAndLeavingTheAppLogOut() throws IOException {
        logInRemembered();
        // Posts a request for the same "tester" account, as a second client would, and expects
        // reply byte 30. The app then shows the disconnect dialog.
        assertEquals(30, post(MessageEncoder.encodeNamedShorts("tester", "secret", (short) 240, (short) 320, -1)).read());
        waitFor("the disconnect dialog", () -> overlay() instanceof AlertDialog);
        assertTrue(text(overlay()).contains("You have been disconnected"));
        fire();
        waitForScreen(16);

        logInRemembered();
        // The session id and key are read before the app is destroyed, because the poll after it
        // needs them.
        int sid = GameMain.sessionId;
        int key = GameMain.sessionKey;
        try {
            ((iCMidlet) iCMidlet.m_Midlet).destroyApp(true);
        } catch (Exception e) {
            // destroyApp declares a checked exception, so it is rethrown here as a test failure.
            throw new AssertionError(e);
        }
        assertEquals("a poll of the left session", 100, post(MessageEncoder.encodeTypedPair(sid, key)).read());
    }

    @Test
    public void z_quitAsksAndEndsTheApp() {
        // The logout sent when the app was left is acknowledged, which opens the main menu.
        waitForScreen(16);
        // Quitting is on item 0x1105 of the main menu's ring. The test passes once the game loop's
        // running flag turns false.
        ringTo(ring(0x1100), 0x1105);
        fire();
        waitFor("the quit question", () -> overlay() instanceof AlertDialog);
        fire();
        waitFor("the loop to end", () -> !(Boolean) field(GameMain.game, "running"));
    }
}
