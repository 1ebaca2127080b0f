/*
 * Drives london1 through city and map jobs with JUnit tests that run in name order, so each test
 * starts on the screen and record stores the one before it left. startApp logs in a second player,
 * london2, by posting protocol messages, and a daemon thread keeps polling for its pushes. read
 * parses those pushes into seen, which tests search to check what london2 received. Keys and menu
 * rows go in through AppHarness helpers, app state is read back through field, and waits poll a
 * condition rather than sleeping. sid and skey carry london2's session into every later post.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * City and map jobs: the city choice and its map download with its file manager, errors and
 * resume, walking, places and links, the banner, chat and whispers, friends, statistics and the
 * map's options. The app is london1; the test is london2, a second player speaking the protocol
 * to the stand-in through the proxy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityJobsTest {

    /** What london2 polled: "5 id name x y", "7 sender text kind", other ids alone. */
    static final Vector<String> seen = new Vector<>();
    /**
     * london2's session id and key from its login reply; each later post carries them, and the
     * login wait only ends once both are nonzero.
     */
    static int sid, skey;
    /** The seeded accounts' ids. */
    static final int ME = 1001, LONDON2 = 1002;

    /**
     * Logs london2 in, starts its poller and leaves london1 on the city choice without OK, which
     * is where test a begins.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        start();
        waitFor("london2 logged in", () -> {
            try {
                DataInputStream in = post(MessageEncoder.encodeNamedShorts("london2", "london2", (short) 240, (short) 320, -1));
                // The reads sit inside the condition: a reply whose first byte is not 30 leaves
                // sid and skey unread, and a zero sid stops before skey is read, so the wait tries
                // again.
                return in.readByte() == 30 && (sid = in.readInt()) != 0 && (skey = in.readInt()) != 0;
            } catch (IOException e) {
                return false;
            }
        });
        // These two replies are dropped unread; only the poller below parses what london2
        // receives.
        post(MessageEncoder.encodeShortPair(sid, skey, (short) 240, (short) 320));
        post(MessageEncoder.encodeByteSix(sid, skey, (byte) 8, (byte) 6, (byte) 1, (byte) 0));
        // Polls every 500 ms and hands each reply to read; an exception is printed and the loop
        // goes on, so a poll that throws before the sleep is retried at once.
        Thread poller = new Thread(() -> {
            while (true) {
                try {
                    read(post(MessageEncoder.encodeTypedPair(sid, skey)));
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive after the last test.
        poller.setDaemon(true);
        poller.start();
        toGameMenu();
        startGame(false);
    }

    /**
     * Parses one message by its first byte. Id 1 is a batch whose next byte counts the messages
     * that follow, each read recursively. Id 5 records an int id, a name and two position bytes,
     * then skips 5 more bytes. Id 7 records sender, text and kind. Any other id is recorded alone
     * and its payload is not read. For example, a batch with a 5 record and a 23 adds "5 1001
     * london1 3 4" and then "23".
     */
    static void read(DataInputStream in) throws IOException {
        int id = in.readByte();
        if (id == 1) {
            for (int n = in.readByte(); n > 0; n--) {
                read(in);
            }
        } else if (id == 5) {
            seen.add("5 " + in.readInt() + " " + in.readUTF() + " " + in.readByte() + " " + in.readByte());
            in.skipBytes(5);
        } else {
            seen.add(id == 7 ? "7 " + in.readInt() + " " + in.readUTF() + " " + in.readByte() : "" + id);
        }
    }

    static GameScreen2 map() {
        return GameMain.menuScreen;
    }

    static MapView view() {
        return LevelLoader.getInstance().map;
    }

    /** From the game menu to the city choice and, with OK on london, the map. */
    static void startGame(boolean ok) {
        choose(0x1400, 0x1400, 20);
        widget(32768);
        if (ok) {
            pressFor(32768, SOFT_LEFT, 3);
            waitForMap();
        }
    }

    static void waitForMap() {
        // The map counts as up only when its scene is current, the board exists and the app has
        // finished initializing.
        waitFor("the map", () -> scene() == map() && GameScreen2.board != null && !GameMain.initialized);
    }

    /** Fire on a place, then the answer of the screen it opened. */
    static void fireThere(int x, int y, String what, java.util.function.BooleanSupplier opened) {
        walkTo(x, y);
        fire();
        waitFor(what, opened);
    }

    /** The friend list of Remove Friend; null without friends. */
    static ListBox friends() {
        menu(33027, 3);
        // Either no popup opens, because there are no friends, or the popup's selected action is
        // 16736; in the first case friends() returns null.
        waitFor("the friends", () -> map().popupMenu == null || map().popupMenu.getSelectedAction() == 16736);
        return map().popupMenu;
    }

    /** Opens the chat field (friendsRow < 0) or a whisper to the first friend, types and sends with fire. */
    static void say(int friendsRow, String text) {
        // A negative row opens chat entry 33024. A row of 0 or more opens menu 33027 at that row,
        // and pick(0) then takes the first friend. Math.max keeps the menu row from going
        // negative.
        menu(friendsRow < 0 ? 33024 : 33027, Math.max(0, friendsRow));
        if (friendsRow >= 0) {
            pick(0);
        }
        waitFor("the chat field", () -> view().chatActive);
        type(0, text);
        fire();
        key(SOFT_RIGHT);
    }

    static String lastChat() {
        Vector<?> lines = (Vector<?>) field(view(), "chatLines");
        // Joins the last line's text and colour, for example "hi 65280" for one's own line,
        // 16777215 for another player's line and 16711935 for a whisper; an empty list gives "".
        return lines.isEmpty() ? "" : field(lines.lastElement(), "text") + " " + field(lines.lastElement(), "color");
    }

    /**
     * Lists the sizes of records 2 up to the last, leaving out record 1. For example, "1024 565"
     * means a 1024-byte part and then a 565-byte part. Opening with false throws if the store is
     * missing.
     */
    static String records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        String sizes = "";
        for (int i = 2; i <= rs.getNumRecords(); i++) {
            sizes += rs.getRecordSize(i) + " ";
        }
        rs.closeRecordStore();
        return sizes.trim();
    }

    @Test
    public void a_cityChoiceShowsThePopulationAndABrokenDownloadOffersTheFileManager() throws Exception {
        GameController city = (GameController) scene();
        assertEquals("london", field(((Object[]) field(city, "cities"))[0], "name"));
        waitFor("london2 counted", () -> (Integer) field(city, "population") == 1);
        // The property makes the download break after 1024 bytes. It stays set into test b, where
        // the refresh breaks again before the property is cleared.
        System.setProperty("standin.cut", "1024");
        key(SOFT_LEFT);
        waitFor("the error", () -> field(GameMain.inputScreen, "dialog") instanceof AlertDialog);
        // 1024 of the 1589-byte map (length checked in test b) is 64.4 percent, which the integer
        // percent truncates to 64.
        assertEquals(64, ((FileFetcher) field(GameMain.inputScreen, "fetcher")).getProgress().percent);
        assertEquals("1024", records("london"));
        fire();
        ListBox files = (ListBox) widget(6404);
        assertEquals("london", files.getSelectedText());
        key(SOFT_LEFT);
        // SOFT_LEFT in the file manager deletes the selected map, so the list empties and the
        // record store disappears.
        waitFor("the map deleted", () -> files.size() == 0);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("london"));
        // OK on the empty list leaves the screen working.
        key(SOFT_LEFT);
        pressFor(6404, SOFT_RIGHT, 2);
    }

    @Test
    public void b_refreshAfterAServerErrorAndRetryAfterABreakResumeWithRangeAndLoadTheLevel() throws Exception {
        startGame(false);
        // The property makes the next request fail with a 503. The wait below ends when the
        // fetcher's worker thread has stopped.
        System.setProperty("standin.busy", "2");
        key(SOFT_LEFT);
        waitFor("the 503", () -> field(GameMain.inputScreen, "fetcher") != null
                && !((Thread) field(field(GameMain.inputScreen, "fetcher"), "worker")).isAlive());
        // Fire refreshes, but the cut property is still set, so this attempt breaks again and
        // shows the error dialog.
        fire();
        waitFor("the break", () -> field(GameMain.inputScreen, "dialog") instanceof AlertDialog);
        System.clearProperty("standin.cut");
        // With the cut cleared, RIGHT moves to retry and fire resumes from byte 1024. The two
        // records then total 1024 + 565 = 1589.
        action(Canvas.RIGHT);
        fire();
        waitFor("LOADING ...", () -> scene() instanceof LoadingScreen);
        waitForMap();
        // The rest after a Range request; a whole file would follow the first 1024 bytes.
        assertEquals("1024 565", records("london"));
        // Listed in the FAT store and marked complete.
        assertEquals(1589, FatStore.getInstance().readFile("london", false).length);
        assertEquals(10, view().spawns.length);
    }

    @Test
    public void c_arrowsMoveTheAvatarAndTheOtherPlayerSeesItWhileItSeesThem() throws Exception {
        waitFor("london2 on the map", () -> view().listPlayers().size() == 1);
        Vec2 at = GameScreen2.board.tile;
        // Steps one column right, or one column left from column 9 on, and then reads the new
        // tile.
        walkTo(at.horizontal < 9 ? at.horizontal + 1 : at.horizontal - 1, at.vertical);
        Vec2 now = GameScreen2.board.tile;
        waitFor("london2 seeing it", () -> seen.toString().contains(" london1 " + now.horizontal + " " + now.vertical));
        // london2 moves to tile 8,5; the wait below checks that london1's copy of london2 reaches
        // that tile.
        post(MessageEncoder.encodeByteSeven(sid, skey, (byte) 8, (byte) 5, (byte) 1, (byte) 1, (byte) 0));
        // The first and only entry in playersById, since the wait above found exactly one player
        // on the map.
        Character other = (Character) ((java.util.Hashtable<?, ?>) field(view(), "playersById")).elements().nextElement();
        waitFor("london2's step", () -> other.tile.horizontal == 8 && other.tile.vertical == 5);
    }

    @Test
    public void d_fireOnAPlaceJumpsListsItsLinksAndOpensItsScreen() {
        walkTo(1, 6);
        // Standing on 1,6 selects action 1. Firing there jumps to the park, and the second fire
        // lists its five links.
        assertEquals(1, view().actionIndex);
        fire();
        waitFor("the park", () -> scene() == map() && !GameMain.initialized && GameScreen2.board != null
                && GameScreen2.board.tile.horizontal == 1 && GameScreen2.board.tile.vertical == 1);
        fire();
        waitFor("Go to", () -> map().popupMenu != null);
        assertEquals(5, map().popupMenu.size());
        assertEquals("MediaPlayer", map().popupMenu.getItem(3).name);
        pick(3);
        // Link row 3 is MediaPlayer, whose spawn sits in column 9; firing at 9,2 opens screen 64.
        waitFor("the MediaPlayer spawn", () -> GameScreen2.board.tile.horizontal == 9);
        fireThere(9, 2, "the media player", () -> screen() == 64);
        // Left by its quit question.
        Object screen = scene();
        // SOFT_LEFT raises the quit question as an overlay, and fire answers it and returns to the
        // map.
        key(SOFT_LEFT);
        waitFor("the question", () -> field(screen, "overlay") != null);
        fire();
        waitForMap();
    }

    @Test
    public void e_theServersBannerScrollsAndClosesAfterItsSeconds() {
        // The overlay before the walk is kept, so a banner already on screen is not taken for the
        // new one.
        Scene old = map().overlay;
        fireThere(1, 6, "the banner", () -> map().overlay instanceof Banner && map().overlay != old);
        Banner banner = (Banner) map().overlay;
        // A negative scrollOffset shows that the text has started to move.
        waitFor("scrolling", () -> (Integer) field(banner.textBox, "scrollOffset") < 0);
        long shown = System.currentTimeMillis();
        waitFor("closing", () -> map().overlay == null);
        assertTrue(System.currentTimeMillis() - shown > 3000);
    }

    @Test
    public void f_chatReachesThePlayersOnTheMapAndTheirLinesAndWhispersShow() throws Exception {
        say(-1, "hi");
        waitFor("london2 reading it", () -> seen.contains("7 " + ME + " hi 0"));
        assertEquals("hi 65280", lastChat());
        // Target 0 sends a line to the whole map. Target ME in the next post sends a whisper,
        // which shows in a different colour.
        post(MessageEncoder.encodeIntIntString(sid, skey, 0, "yo"));
        waitFor("london2's line", () -> lastChat().equals("london2: yo 16777215"));
        post(MessageEncoder.encodeIntIntString(sid, skey, ME, "psst"));
        waitFor("london2's whisper", () -> lastChat().equals("london2: psst 16711935"));
    }

    @Test
    public void g_aPlayerIsAddedAsFriendWhisperedToIgnoredAndRemoved() throws Exception {
        // Options row 2 of menu 33027 adds the first player as a friend (state 2). Row 4 later
        // ignores him (state 1), and row 3 lists friends for removal.
        menu(33027, 2);
        pick(0);
        assertEquals(2, friends().getItem(0).state);
        key(SOFT_RIGHT);
        say(1, "ok");
        // Whispers reach london2 with kind 1, where a line to the map has kind 0 as in test f.
        waitFor("the whisper", () -> seen.contains("7 " + ME + " ok 1"));
        menu(33027, 4);
        pick(0);
        assertEquals(1, friends().getItem(0).state);
        key(SOFT_RIGHT);
        // The ignored player's whisper is dropped; his next line shows.
        post(MessageEncoder.encodeIntIntString(sid, skey, ME, "psst again"));
        post(MessageEncoder.encodeIntIntString(sid, skey, 0, "ping"));
        waitFor("london2's line", () -> lastChat().equals("london2: ping 16777215"));
        assertFalse(field(view(), "chatLines").toString().contains("again"));
        // Picking the only friend in the removal list removes him, so the next list is null.
        friends();
        pick(0);
        assertNull(friends());
    }

    @Test
    public void h_statisticsShowTheServersBalances() {
        menu(33025, 2);
        waitFor("the balances", () -> map().subScreen instanceof TooltipPanel);
        // The balances the statistics request fetched from the server.
        assertEquals(20, GameMain.realMoney);
        assertEquals(200, GameMain.virtualMoney);
        fire();
        waitFor("the map", () -> map().subScreen == null);
    }

    /** Options row, then Yes to its question. */
    static void confirm(int row, int next) {
        // Menu 33025 holds the map's options. The chosen row asks a question, fire answers Yes,
        // and the wait is for screen next.
        menu(33025, row);
        waitFor("the question", () -> map().subScreen instanceof AlertDialog);
        fire();
        waitForScreen(next);
    }

    @Test
    public void i_optionsResumeGoToExitWhereTheOthersSeeItLeaveAndLogout() {
        // Row 0 resumes, row 1 opens Go to with its five links, and SOFT_RIGHT closes that list.
        menu(33025, 0);
        waitFor("resumed", () -> map().popupMenu == null);
        menu(33025, 1);
        waitFor("Go to", () -> map().popupMenu != null && map().popupMenu.size() == 5);
        key(SOFT_RIGHT);
        // Row 3 exits the city to screen 2; after the check below, startGame re-enters and row 4
        // logs out to screen 16.
        confirm(3, 2);
        // The second round of london2's pushes after the leave no longer has london1.
        for (int round = 0; round < 2; round++) {
            seen.clear();
            waitFor("a round", () -> seen.contains("23"));
        }
        assertFalse(seen.toString().contains("london1"));
        startGame(true);
        confirm(4, 16);
    }

    @Test
    public void j_theRingsNegativeAnglesAndMarkupTagsAfterWordsSectionsAndNoText() {
        // The ring's values are scaled so that 65535 stands for 1: sin(-90) gives -65535 and
        // sin(-360) gives 0.
        assertEquals(-65535, BinaryMath.sin(-90));
        assertEquals(0, BinaryMath.sin(-360));
        int h = GameMain.getFontHeight();
        MarkupTextView text = new MarkupTextView(new Rect(0, 0, 200, 0), 0, null);
        text.setText("a<LR >b ");
        // The LR tag breaks the text into two lines, while the section tag before c leaves one
        // line.
        assertEquals(2 * h, text.getViewHeight());
        text = new MarkupTextView(new Rect(0, 0, 200, 0), 0, null);
        text.setText("<SECTION s>c ");
        assertEquals(h, text.getViewHeight());
        // Setting empty text must not throw.
        new MarkupTextView(new Rect(0, 0, 200, 100), 4, null).setText("");
    }

    @Test
    public void y_aBrokenLevelFileShowsLoadError() throws Exception {
        // Logs london1 back in after test i's logout and opens the city choice without OK.
        choose(0x1100, 0x1100, 21);
        logIn();
        startGame(false);
        RecordStore rs = RecordStore.openRecordStore("london", false);
        byte[] good = rs.getRecord(2);
        // Overwrites the map data with 1024 zero bytes. The finally block puts the good record
        // back so test z can load the map again.
        rs.setRecord(2, new byte[1024], 0, 1024);
        rs.closeRecordStore();
        try {
            key(SOFT_LEFT);
            // The load error is an alert on screen 5, and fire returns to screen 2.
            waitFor("Load error", () -> scene() instanceof AlertDialog && screen() == 5);
            fire();
            waitForScreen(2);
        } finally {
            rs = RecordStore.openRecordStore("london", false);
            rs.setRecord(2, good, 0, good.length);
            rs.closeRecordStore();
        }
        // A map id that no block of the file has fails too.
        assertEquals(-1, LevelLoader.getInstance().loadLevel("london", 99, (byte) 0, (byte) 0));
    }

    @Test
    public void z_quitFromTheOptionsEndsTheApp() {
        startGame(true);
        // Options row 5 quits; screen 4 follows, and the game's running flag is then false.
        confirm(5, 4);
        assertFalse((Boolean) field(GameMain.game, "running"));
    }
}
