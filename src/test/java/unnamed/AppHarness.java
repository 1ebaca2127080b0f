package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM the way a user does, in MicroEmulator's host (headless, record
 * stores in memory), against the stand-in server reached through the JVM's HTTP proxy setting, and
 * drives it by key presses on the game canvas.
 */
final class AppHarness {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Everything the app and the stand-in print, the stand-in's request log among it. */
    static final StringBuffer log = new StringBuffer();

    private AppHarness() {
    }

    static synchronized void start() throws Exception {
        if (GameMain.game != null) {
            return;
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            public void write(int b) {
                log.append((char) b);
                console.write(b);
            }
        }, true));
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                standin.GameServer.main(new String[] {String.valueOf(port)});
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] {"--appclassloader", "system", "renrara.iCMidlet"});
        waitFor("the game canvas", () -> GameMain.game != null);
    }

    /** Posts one request to the stand-in as another phone does, through the proxy; the reply's bytes. */
    static synchronized DataInputStream post(byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example:8080/game").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        return new DataInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
    }

    /** Presses and releases a key, as the phone's keypad does. */
    static void key(int keyCode) {
        GameMain.game.keyPressed(keyCode);
        pause(120);
        GameMain.game.keyReleased(keyCode);
        pause(120);
    }

    static void action(int gameAction) {
        key(GameMain.game.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }

    /**
     * Types text on the multi-tap keypad of a field in the given input mode (a row of
     * TextInputField's key table), waiting out the field's one-second commit only where the next
     * character is on the same key.
     */
    static void type(int mode, String text) {
        String[] keys = TextInputField.keyTable[mode];
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int n = keys[k].indexOf(c);
                if (n >= 0) {
                    if (k == last) {
                        pause(1150);
                    }
                    for (int i = 0; i <= n; i++) {
                        key(Canvas.KEY_NUM0 + k);
                    }
                    last = k;
                    break;
                }
            }
        }
        pause(1150);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static int screen() {
        return CommandDispatcher.getInstance(null).current;
    }

    static void waitForScreen(int id) {
        waitFor("screen " + id, () -> screen() == id);
    }

    static Object scene() {
        return field(GameMain.game, "currentScene");
    }

    /** A widget of the current GameController screen, once it is built. */
    static Widget widget(int id) {
        waitFor("widget " + id, () -> scene() instanceof GameController && field(scene(), "buttonMenu") != null
                && ((WidgetContainer) field(scene(), "buttonMenu")).findWidget(id) != null);
        return ((WidgetContainer) field(scene(), "buttonMenu")).findWidget(id);
    }

    /** Presses a key until the screen changes: GameController drops a key met in a frame with a reply. */
    static void pressFor(int widget, int keyCode, int next) {
        widget(widget);
        for (int i = 0; i < 3 && screen() != next; i++) {
            key(keyCode);
            for (int t = 0; t < 40 && screen() != next; t++) {
                pause(50);
            }
        }
        waitForScreen(next);
    }

    /** From the login screen, as the seeded london1, through the lobby to the game menu. */
    static void logIn() {
        ((TextInputField) widget(5840)).text = "london1";
        ((TextInputField) widget(5841)).text = "london1";
        pressFor(5840, SOFT_LEFT, 8);
        pressFor(6410, SOFT_LEFT, 2);
    }

    /** Past the first run's handset question: a saved config and a new splash lead to the main menu. */
    static void toMainMenu() {
        waitFor("a first screen", () -> screen() == 83 || screen() == 16);
        if (screen() == 83) {
            waitFor("the handset question", () -> field(scene(), "activeOverlay") != null);
            GameMain.saveConfig();
            GameMain.game.setScene(new SplashScreen());
            waitForScreen(16);
        }
    }

    /** From the first screen, as london1, to the game menu. */
    static void toGameMenu() {
        toMainMenu();
        choose(0x1100, 0x1100, 21);
        logIn();
    }

    /** Turns a ring left until the item with this value is on top. */
    static void ringTo(RingMenu ring, int value) {
        for (int i = 0; i < 8 && ring.getSelectedValue() != value; i++) {
            action(Canvas.LEFT);
            waitFor("the ring to stop", () -> !(Boolean) field(ring, "animating"));
        }
        assertEquals(value, ring.getSelectedValue());
    }

    /** A GameController screen's ring, once the screen has selected it, its last step. */
    static RingMenu ring(int ringId) {
        Widget ring = widget(ringId);
        waitFor("the ring selected", () -> ((WidgetContainer) field(scene(), "buttonMenu")).getSelectedId() == ringId);
        return (RingMenu) ring;
    }

    /** Turns a screen's ring to the item with this value and fires it until screen next comes. */
    static void choose(int ringId, int value, int next) {
        ringTo(ring(ringId), value);
        pressFor(ringId, GameMain.game.getKeyCode(Canvas.FIRE), next);
    }

    /** Walks the local player with the arrow keys, a column first. */
    static void walkTo(int x, int y) {
        while (GameScreen2.board.tile.horizontal != x || GameScreen2.board.tile.vertical != y) {
            Vec2 at = GameScreen2.board.tile;
            action(at.horizontal < x ? Canvas.RIGHT : at.horizontal > x ? Canvas.LEFT
                    : at.vertical < y ? Canvas.DOWN : Canvas.UP);
            waitFor("a step", () -> GameScreen2.board.tile != at);
        }
    }

    /**
     * Chooses a button of the map's bar and a row of its list. Bar buttons and list rows are chosen
     * with the left soft key: fire does so only off a place, where it has no action of its own.
     */
    static void menu(int button, int row) {
        WidgetContainer bar = (WidgetContainer) field(GameMain.menuScreen, "buttonBar");
        if (!bar.active) {
            key(SOFT_LEFT);
            waitFor("the bar", () -> bar.active);
        }
        for (int i = 0; i < 5 && bar.getSelectedId() != button; i++) {
            action(Canvas.DOWN);
        }
        key(SOFT_LEFT);
        pick(row);
    }

    /** Chooses a row of the map's open list with the left soft key. */
    static void pick(int row) {
        waitFor("a list", () -> GameMain.menuScreen.popupMenu != null);
        for (int i = 0; i < row; i++) {
            action(Canvas.DOWN);
        }
        key(SOFT_LEFT);
    }

    /** A list's rows, split by "|". */
    static String rows(ListBox list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            b.append(i > 0 ? "|" : "").append(list.getItem(i).name);
        }
        return b.toString();
    }

    /** The text an AlertDialog or TooltipPanel shows, its spaces run together. */
    static String text(Object panel) {
        StringBuilder b = new StringBuilder();
        for (Object item : (Vector<?>) field(field(panel, "textBox"), "items")) {
            Object t = field(item, "text");
            b.append(t == null ? "" : t);
        }
        return b.toString().replaceAll("\\s+", " ");
    }

    static void waitForLog(String text) {
        waitFor("\"" + text + "\" in the log", () -> log.indexOf(text) >= 0);
    }

    /** Reads a field the app keeps private. */
    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
