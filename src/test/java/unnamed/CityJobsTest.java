package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10-18 and 24: city choice, download manager, file manager, level loading, walking, tile
 * actions, banner, chat, friends, wallet, options. The app is london1; the test speaks the protocol
 * as london2, a second player on the same map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityJobsTest {

    static final StringBuffer log = new StringBuffer();
    /** What london2 polled: "5 id name x y", "7 sender text kind", "8 note", "23". */
    static final Vector<String> seen = new Vector<>();
    static int sid, key;

    @BeforeClass
    public static void startApp() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            public void write(int b) {
                log.append((char) b);
                console.write(b);
            }
        }, true));
        AppHarness.start();
        DataInputStream in = post(MessageEncoder.encodeNamedShorts("london2", "london2", (short) 240, (short) 320, -1));
        assertEquals(30, in.readByte());
        sid = in.readInt();
        key = in.readInt();
        post(MessageEncoder.encodeShortPair(sid, key, (short) 240, (short) 320));
        post(MessageEncoder.encodeByteSix(sid, key, (byte) 8, (byte) 6, (byte) 1, (byte) 0));
        Thread poller = new Thread(() -> {
            while (true) {
                try {
                    read(post(MessageEncoder.encodeTypedPair(sid, key)));
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        poller.setDaemon(true);
        poller.start();
        AppHarness.waitFor("a first screen", () -> screen() == 83 || screen() == 16);
        AppHarness.waitFor("the handset question", () -> screen() != 83 || field(scene(), "activeOverlay") != null);
        GameMain.saveConfig();
        GameMain.game.setScene(new SplashScreen());
        AppHarness.waitForScreen(16);
        login();
    }

    static synchronized DataInputStream post(byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example:8080/game").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        return new DataInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
    }

    static void read(DataInputStream in) throws IOException {
        int id = in.readByte();
        if (id == 1) {
            for (int n = in.readByte(); n > 0; n--) {
                read(in);
            }
        } else if (id == 5) {
            seen.add("5 " + in.readInt() + " " + in.readUTF() + " " + in.readByte() + " " + in.readByte());
            in.readByte();
            in.readInt();
        } else if (id == 7) {
            seen.add("7 " + in.readInt() + " " + in.readUTF() + " " + in.readByte());
        } else {
            seen.add(String.valueOf(id));
        }
    }

    static Object scene() {
        return AppHarness.field(GameMain.game, "currentScene");
    }

    static int screen() {
        return AppHarness.screen();
    }

    static Object field(Object owner, String name) {
        return AppHarness.field(owner, name);
    }

    static Widget widget(int id) {
        AppHarness.waitFor("widget " + id, () -> scene() instanceof GameController
                && field(scene(), "buttonMenu") != null
                && ((WidgetContainer) field(scene(), "buttonMenu")).findWidget(id) != null);
        return ((WidgetContainer) field(scene(), "buttonMenu")).findWidget(id);
    }

    /** Presses a key until the screen changes: GameController drops a key met in a frame with a reply. */
    static void pressFor(int keyCode, int next) {
        for (int i = 0; i < 3 && screen() != next; i++) {
            AppHarness.key(keyCode);
            for (int t = 0; t < 40 && screen() != next; t++) {
                AppHarness.pause(50);
            }
        }
        AppHarness.waitForScreen(next);
    }

    /** From the main menu to the city choice, with the login form filled. */
    static void login() {
        widget(0x1100);
        pressFor(GameMain.game.getKeyCode(Canvas.FIRE), 21);
        ((TextInputField) widget(5840)).text = "london1";
        ((TextInputField) widget(5841)).text = "london1";
        pressFor(AppHarness.SOFT_LEFT, 8);
        widget(6410);
        pressFor(AppHarness.SOFT_LEFT, 2);
        widget(0x1400);
        pressFor(GameMain.game.getKeyCode(Canvas.FIRE), 20);
        widget(32768);
    }

    /** OK on london, then the level on the map. */
    static void toMap() {
        pressFor(AppHarness.SOFT_LEFT, 3);
        waitForMap();
    }

    /** Until the map scene is built and takes keys. */
    static void waitForMap() {
        AppHarness.waitFor("the map", () -> scene() == map() && GameScreen2.board != null && !GameMain.initialized);
    }

    static GameScreen2 map() {
        return GameMain.menuScreen;
    }

    static MapView view() {
        return LevelLoader.getInstance().map;
    }

    /** Chooses a button of the map's bar and a row of its list, with the left soft key. */
    static void menu(int button, int row) {
        WidgetContainer bar = (WidgetContainer) field(map(), "buttonBar");
        if (!bar.active) {
            AppHarness.key(AppHarness.SOFT_LEFT);
            AppHarness.waitFor("the bar", () -> bar.active);
        }
        for (int i = 0; i < 5 && bar.getSelectedId() != button; i++) {
            AppHarness.action(Canvas.DOWN);
        }
        AppHarness.key(AppHarness.SOFT_LEFT);
        pick(row);
    }

    /** Chooses a row of the open list. */
    static void pick(int row) {
        AppHarness.waitFor("a list", () -> map().popupMenu != null);
        for (int i = 0; i < row; i++) {
            AppHarness.action(Canvas.DOWN);
        }
        AppHarness.key(AppHarness.SOFT_LEFT);
    }

    static void walkTo(int x, int y) {
        while (GameScreen2.board.tile.horizontal != x || GameScreen2.board.tile.vertical != y) {
            Vec2 at = GameScreen2.board.tile;
            AppHarness.action(at.horizontal < x ? Canvas.RIGHT : at.horizontal > x ? Canvas.LEFT
                    : at.vertical < y ? Canvas.DOWN : Canvas.UP);
            AppHarness.waitFor("a step", () -> GameScreen2.board.tile != at);
        }
    }

    static void waitForLog(String text, int from) {
        AppHarness.waitFor("\"" + text + "\" in the log", () -> log.indexOf(text, from) >= 0);
    }

    /** The id london2 sees for a player. */
    static int idOf(String name) {
        AppHarness.waitFor(name + " seen", () -> seen.toString().contains(" " + name + " "));
        String push = seen.stream().filter(p -> p.contains(" " + name + " ")).findFirst().get();
        return Integer.parseInt(push.split(" ")[1]);
    }

    /** Opens the friend list of Remove Friend; null when there are no friends. */
    static ListBox friends() {
        menu(33027, 3);
        AppHarness.waitFor("the friend list", () -> map().popupMenu == null || map().popupMenu.getSelectedAction() == 16736);
        return map().popupMenu;
    }

    /** Opens the chat field from the bar (or a friend's whisper), types and sends with fire. */
    static void say(int friendsRow, String text) {
        if (friendsRow < 0) {
            menu(33024, 0);
        } else {
            menu(33027, friendsRow);
            pick(0);
        }
        AppHarness.waitFor("the chat field", () -> view().chatActive);
        AppHarness.type(0, text);
        AppHarness.fire();
        AppHarness.key(AppHarness.SOFT_RIGHT);
    }

    static String lastChat() {
        Vector<?> lines = (Vector<?>) field(view(), "chatLines");
        return lines.isEmpty() ? "" : field(lines.lastElement(), "text") + " " + field(lines.lastElement(), "color");
    }

    static int[] recordSizes(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        int[] sizes = new int[rs.getNumRecords()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = rs.getRecordSize(i + 1);
        }
        rs.closeRecordStore();
        return sizes;
    }

    @Test
    public void a_cityChoiceShowsPopulationAndABrokenDownloadOffersTheFileManager() throws Exception {
        GameController city = (GameController) scene();
        assertEquals("london", field(((Object[]) field(city, "cities"))[0], "name"));
        AppHarness.waitFor("london2 counted", () -> (Integer) field(city, "population") == 1);

        System.setProperty("standin.cut", "1024");
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the error", () -> field(GameMain.inputScreen, "dialog") instanceof AlertDialog);
        assertEquals(64, ((FileFetcher) field(GameMain.inputScreen, "fetcher")).getProgress().percent);
        // Header, then the data in 1 KB records.
        assertEquals(1024, recordSizes("london")[1]);
        AppHarness.fire();
        AppHarness.waitForScreen(84);
        ListBox files = (ListBox) widget(6404);
        assertEquals("london", files.getSelectedText());
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the map deleted", () -> files.size() == 0);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("london"));
    }

    @Test
    public void b_refreshAfterAServerErrorAndRetryAfterABreakResumeWithRangeAndLoadTheLevel() throws Exception {
        pressFor(AppHarness.SOFT_RIGHT, 2);
        widget(0x1400);
        pressFor(GameMain.game.getKeyCode(Canvas.FIRE), 20);
        widget(32768);
        System.setProperty("standin.busy", "2");
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the 503", () -> field(GameMain.inputScreen, "fetcher") != null
                && !((Thread) field(field(GameMain.inputScreen, "fetcher"), "worker")).isAlive());
        AppHarness.fire();
        AppHarness.waitFor("the break", () -> field(GameMain.inputScreen, "dialog") instanceof AlertDialog);
        System.clearProperty("standin.cut");
        AppHarness.action(Canvas.RIGHT);
        AppHarness.fire();
        waitForLog("Range: bytes=1024- -> 206 (565 of 1589 bytes)", 0);
        AppHarness.waitFor("LOADING ...", () -> scene() instanceof LoadingScreen);
        AppHarness.waitForScreen(3);
        assertEquals("[2, 1024, 565]", Arrays.toString(recordSizes("london")).replaceFirst("\\d+", "2"));
        assertTrue(RecordFile.hasFlag("london"));
        RecordStore fat = RecordStore.openRecordStore("FAT", false);
        assertEquals("london", new String(fat.getRecord(fat.getNextRecordID() - 1)));
        fat.closeRecordStore();
        assertEquals(10, view().spawns.length);
    }

    @Test
    public void c_arrowsMoveTheAvatarAndTheOtherPlayerSeesItWhileItSeesThem() throws Exception {
        waitForMap();
        AppHarness.waitFor("london2 on the map", () -> view().listPlayers().size() == 1);
        Vec2 at = GameScreen2.board.tile;
        walkTo(at.horizontal < 9 ? at.horizontal + 1 : at.horizontal - 1, at.vertical);
        Vec2 now = GameScreen2.board.tile;
        AppHarness.waitFor("london2 seeing it", () -> seen.toString().contains(
                " london1 " + now.horizontal + " " + now.vertical));
        post(MessageEncoder.encodeByteSeven(sid, key, (byte) 8, (byte) 5, (byte) 1, (byte) 1, (byte) 0));
        Character other = (Character) ((java.util.Hashtable<?, ?>) field(view(), "playersById")).elements().nextElement();
        AppHarness.waitFor("london2's step", () -> other.tile.horizontal == 8 && other.tile.vertical == 5);
    }

    @Test
    public void d_fireOnAPlaceJumpsListsAndOpensItsScreen() {
        walkTo(1, 6);
        assertEquals(1, view().actionIndex);
        AppHarness.fire();
        AppHarness.waitFor("the park", () -> scene() == map() && GameScreen2.board != null && !GameMain.initialized
                && GameScreen2.board.tile.horizontal == 1 && GameScreen2.board.tile.vertical == 1);
        AppHarness.fire();
        AppHarness.waitFor("Go to", () -> map().popupMenu != null);
        assertEquals(5, map().popupMenu.size());
        assertEquals("MediaPlayer", map().popupMenu.getItem(3).name);
        pick(3);
        AppHarness.waitFor("the MediaPlayer spawn", () -> GameScreen2.board.tile.horizontal == 9);
        walkTo(9, 2);
        AppHarness.fire();
        AppHarness.waitForScreen(64);
        leave(AppHarness.SOFT_LEFT);
        walkTo(7, 2);
        AppHarness.fire();
        AppHarness.waitForScreen(81);
        leave(AppHarness.SOFT_RIGHT);
        walkTo(5, 2);
        AppHarness.fire();
        AppHarness.waitFor("i-quiz or winners", () -> map().subScreen instanceof AlertDialog);
        AppHarness.action(Canvas.RIGHT);
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
        walkTo(3, 2);
        AppHarness.fire();
        AppHarness.waitFor("the ball game", () -> map().subScreen instanceof BallGame);
        // The ball game has no way out of its own; the jump command brings the map back.
        for (int i = 0; i < 3 && map().subScreen != null; i++) {
            GameMain.queueMessage(null, 130);
            AppHarness.waitFor("the loading", () -> scene() != map() || map().subScreen == null);
        }
        waitForMap();
    }

    /** Leaves the media centre or player by its quit question, back to the map. */
    static void leave(int softKey) {
        Object screen = scene();
        for (int i = 0; i < 3 && field(screen, "overlay") == null; i++) {
            AppHarness.key(softKey);
            AppHarness.pause(300);
        }
        AppHarness.fire();
        waitForMap();
    }

    @Test
    public void e_theServersBannerScrollsAndClosesAfterItsSeconds() {
        Scene old = map().overlay;
        walkTo(1, 6);
        AppHarness.fire();
        AppHarness.waitFor("the banner", () -> map().overlay instanceof Banner && map().overlay != old);
        Banner banner = (Banner) map().overlay;
        for (int i = 0; i < 20; i++) { System.out.println("DBG banner off=" + field(banner.textBox, "scrollOffset") + " h=" + banner.textBox.getViewHeight() + " items=" + ((java.util.Vector<?>) field(banner.textBox, "items")).size() + " font=" + GameMain.getFontHeight() + " hint=" + field(banner, "sHint")); AppHarness.pause(200); }
        AppHarness.waitFor("scrolling", () -> (Integer) field(banner.textBox, "scrollOffset") < -10);
        long shown = System.currentTimeMillis();
        AppHarness.waitFor("closing", () -> map().overlay == null);
        assertTrue(System.currentTimeMillis() - shown > 3000);
    }

    @Test
    public void f_chatReachesThePlayersOnTheMapAndTheirLinesAndWhispersShow() throws Exception {
        int me = idOf("london1");
        say(-1, "hi");
        AppHarness.waitFor("london2 reading it", () -> seen.contains("7 " + me + " hi 0"));
        assertEquals("hi 65280", lastChat());
        post(MessageEncoder.encodeIntIntString(sid, key, 0, "yo"));
        AppHarness.waitFor("london2's line", () -> lastChat().equals("london2: yo 16777215"));
        post(MessageEncoder.encodeIntIntString(sid, key, me, "psst"));
        AppHarness.waitFor("london2's whisper", () -> lastChat().equals("london2: psst 16711935"));
    }

    @Test
    public void g_aPlayerIsAddedAsFriendWhisperedToIgnoredAndRemoved() throws Exception {
        int me = idOf("london1"), from = log.length();
        menu(33027, 2);
        pick(0);
        waitForLog("FRIEND_ADD      player=1002 kind=1", from);
        assertEquals(2, friends().getItem(0).flag);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        say(1, "ok");
        AppHarness.waitFor("the whisper", () -> seen.contains("7 " + me + " ok 1"));

        menu(33027, 4);
        pick(0);
        waitForLog("FRIEND_FLAG     player=1002 kind=0", from);
        assertEquals(1, friends().getItem(0).flag);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        // An ignored player's whisper is dropped; the line after it shows.
        post(MessageEncoder.encodeIntIntString(sid, key, me, "psst again"));
        post(MessageEncoder.encodeIntIntString(sid, key, 0, "ping"));
        AppHarness.waitFor("london2's line", () -> lastChat().equals("london2: ping 16777215"));
        assertFalse(field(view(), "chatLines").toString().contains("again"));

        friends();
        pick(0);
        waitForLog("FRIEND_REMOVE   player=1002", from);
        assertNull(friends());
    }

    @Test
    public void h_statisticsShowTheServersBalances() {
        menu(33025, 2);
        AppHarness.waitFor("the balances", () -> map().subScreen instanceof TooltipPanel);
        assertEquals(20, GameMain.spawnCount);
        assertEquals(200, GameMain.tickCounter);
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
    }

    @Test
    public void i_optionsResumeGoToExitWhereTheOthersSeeItLeaveAndLogout() throws Exception {
        menu(33025, 0);
        AppHarness.waitFor("resumed", () -> map().popupMenu == null);
        menu(33025, 1);
        AppHarness.waitFor("Go to", () -> map().popupMenu != null && map().popupMenu.size() == 5);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        int from = log.length();
        menu(33025, 3);
        AppHarness.waitFor("the question", () -> map().subScreen instanceof AlertDialog);
        AppHarness.fire();
        AppHarness.waitForScreen(2);
        waitForLog("LEAVE_MAP", from);
        seen.clear();
        AppHarness.waitFor("a round", () -> seen.contains("23"));
        assertFalse(seen.toString().contains("london1"));

        widget(0x1400);
        pressFor(GameMain.game.getKeyCode(Canvas.FIRE), 20);
        widget(32768);
        toMap();
        menu(33025, 4);
        AppHarness.waitFor("the question", () -> map().subScreen instanceof AlertDialog);
        AppHarness.fire();
        AppHarness.waitForScreen(16);
        waitForLog("LOGOUT          london1", from);
    }

    @Test
    public void y_aBrokenLevelFileShowsLoadError() throws Exception {
        login();
        RecordStore rs = RecordStore.openRecordStore("london", false);
        byte[] good = rs.getRecord(2);
        rs.setRecord(2, new byte[1024], 0, 1024);
        rs.closeRecordStore();
        try {
            AppHarness.key(AppHarness.SOFT_LEFT);
            AppHarness.waitFor("Load error", () -> scene() instanceof AlertDialog);
            assertEquals(5, screen());
            AppHarness.fire();
            AppHarness.waitForScreen(2);
        } finally {
            rs = RecordStore.openRecordStore("london", false);
            rs.setRecord(2, good, 0, good.length);
            rs.closeRecordStore();
        }
    }

    @Test
    public void z_quitFromTheOptionsEndsTheApp() {
        widget(0x1400);
        pressFor(GameMain.game.getKeyCode(Canvas.FIRE), 20);
        widget(32768);
        toMap();
        menu(33025, 5);
        AppHarness.waitFor("the question", () -> map().subScreen instanceof AlertDialog);
        AppHarness.fire();
        AppHarness.waitForScreen(4);
        assertFalse((Boolean) field(GameMain.game, "running"));
    }
}
