package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.cldc.file.FileSystem;

/**
 * Media and phone jobs: the file browser, inviting a contact or a typed number, the Media Centre's
 * search, pages, item info and download, and the media player on the stores it downloaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaJobsTest {

    /** URLs handed to the phone (platformRequest). */
    static final Vector<String> urls = new Vector<>();
    static Path root;

    @BeforeClass
    public static void startApp() throws Exception {
        Message.addListener((level, title, text, cause) -> urls.add(text));
        // JSR-75 roots c/ and e/ in a folder of this test, as MicroEmulator's --impl FileSystem gives.
        root = Files.createTempDirectory("fs");
        Files.createDirectories(root.resolve("c/music"));
        Files.createDirectories(root.resolve("e"));
        Files.write(root.resolve("c/music/song.mid"), new byte[] {1, 2, 3});
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.toString());
        new FileSystem().registerImplementation(config);
        AppHarness.start();
    }

    @Test
    public void a_fileBrowserListsRootsEntersFoldersGoesUpAndWritesItsTestFile() throws Exception {
        AppHarness.toMainMenu();
        AppHarness.ringTo(AppHarness.ring(0x1100), 0x1101);
        AppHarness.fire();
        AppHarness.waitFor("the browser", () -> AppHarness.field(AppHarness.scene(), "activeOverlay") instanceof FileBrowser);
        FileBrowser browser = (FileBrowser) AppHarness.field(AppHarness.scene(), "activeOverlay");
        ListBox list = (ListBox) AppHarness.field(browser, "fileList");
        assertEquals("c/|e/", AppHarness.rows(list));
        AppHarness.fire();
        assertEquals("..|music/", AppHarness.rows(list));
        AppHarness.action(Canvas.DOWN);
        AppHarness.fire();
        assertEquals("..|song.mid", AppHarness.rows(list));
        // Choosing a file writes 1024 zero bytes to "testfile" in its folder.
        AppHarness.action(Canvas.DOWN);
        AppHarness.fire();
        assertEquals(1024, new File(root.toFile(), "c/music/testfile").length());
        AppHarness.action(Canvas.UP);
        AppHarness.action(Canvas.UP);
        AppHarness.fire();
        assertEquals("..|music/", AppHarness.rows(list));
        AppHarness.fire();
        assertEquals("c/|e/", AppHarness.rows(list));
        // A root gone since the listing stays unopened, and the roots stay listed.
        Files.delete(root.resolve("e"));
        AppHarness.action(Canvas.DOWN);
        AppHarness.fire();
        assertEquals("c/|e/", AppHarness.rows(list));
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.waitFor("the browser to close", () -> AppHarness.field(AppHarness.scene(), "activeOverlay") == null);
        assertEquals(16, AppHarness.screen());
    }

    @Test
    public void b_inviteFillsTheChosenContactsNumberOrATypedOneAndSendsIt() throws Exception {
        AppHarness.toMainMenu();
        AppHarness.choose(0x1100, 0x1104, 33);
        ListBox contacts = (ListBox) AppHarness.widget(6412);
        assertEquals("Alice Example|Bob Example|Bob Example", AppHarness.rows(contacts));
        AppHarness.action(Canvas.RIGHT);
        AppHarness.action(Canvas.DOWN);
        AppHarness.fire();
        TextInputField number = (TextInputField) AppHarness.widget(5584);
        assertEquals("+447700900002", number.text);
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitForLog("RECOMMEND       phone=\"+447700900002\"");
        AppHarness.waitForScreen(16);

        // A contact stored without a name keeps its number.
        Files.write(root.resolve("noname.txt"), "; +447700900009".getBytes());
        System.setProperty("pim.contacts", root.resolve("noname.txt").toString());
        assertEquals("+447700900009", new ContactRepository().getItems()[0].options[0]);

        // With no contacts the list is empty, fire on it changes nothing, and a typed number is sent.
        System.setProperty("pim.contacts", root.resolve("none.txt").toString());
        Field contactsField = GameController.class.getDeclaredField("contacts");
        contactsField.setAccessible(true);
        contactsField.set(AppHarness.scene(), new ContactRepository());
        AppHarness.choose(0x1100, 0x1104, 33);
        assertEquals(0, ((ListBox) AppHarness.widget(6412)).size());
        AppHarness.action(Canvas.RIGHT);
        AppHarness.fire();
        AppHarness.action(Canvas.LEFT);
        AppHarness.type(4, "+44");
        assertEquals("+44", ((TextInputField) AppHarness.widget(5584)).text);
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitForLog("RECOMMEND       phone=\"+44\"");
        AppHarness.waitForScreen(16);
    }

    @Test
    public void c_mediaCentreSearchesPagesShowsAnItemAndDownloadsIt() throws Exception {
        AppHarness.toGameMenu();
        AppHarness.choose(0x1400, 0x1402, 81);
        MediaCentre mc = GameMain.dialogScreen;
        AppHarness.waitFor("the categories", () -> mc.menuList != null && mc.menuList.count == 6);
        AppHarness.ringTo(mc.menuList, 3);
        AppHarness.fire();
        AppHarness.waitFor("the subcategories", () -> mc.searchField != null);
        assertEquals("Any|Tones|Effects", AppHarness.rows(mc.searchField));
        AppHarness.fire();
        AppHarness.waitForLog("cat=3 text=\"\" key=\"\"");
        // Search text "to", then a page forward and back.
        AppHarness.waitFor("the first results", () -> mc.resultList.size() > 1 && !GameMain.softKeyLocked);
        AppHarness.action(Canvas.LEFT);
        AppHarness.type(0, "to");
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitForLog("cat=3 text=\"to\" key=\"\"");
        AppHarness.waitFor("the search results", () -> !GameMain.softKeyLocked);
        int pages = pageCount(mc);
        assertTrue(pages > 1);
        assertEquals("1/" + pages, pageText(mc));
        while (mc.resultList.getSelectedId() != -4) {
            AppHarness.action(Canvas.DOWN);
        }
        AppHarness.fire();
        AppHarness.waitFor("page 2", () -> ("2/" + pages).equals(pageText(mc)));
        assertEquals(-3, mc.resultList.getSelectedId());
        AppHarness.fire();
        AppHarness.waitFor("page 1 again", () -> ("1/" + pages).equals(pageText(mc)));
        AppHarness.waitForLog("text=\"to\" key=\"Tone ");
        // Paging back takes the rows nearest first; "Scale Tone" sits just above NEXT.
        AppHarness.action(Canvas.UP);
        assertEquals("Scale Tone", mc.resultList.getSelectedText());
        AppHarness.fire();
        AppHarness.waitFor("the info panel", () -> mc.infoPanel != null);
        String text = "";
        int pictures = 0;
        for (Object item : (Vector<?>) AppHarness.field(AppHarness.field(mc.infoPanel, "textBox"), "items")) {
            text += AppHarness.field(item, "text") + " ";
            pictures += AppHarness.field(item, "image") != null ? 1 : 0;
        }
        assertTrue(text, text.contains("ringtone") && text.contains("/1 kB"));
        assertEquals(1, pictures);
        // Download: the url goes to the phone, and the item becomes a media store for the player.
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the url", () -> urls.toString().contains("http://server.example:8080/media/tune.mid"));
        AppHarness.waitFor("the download", () -> mc.overlay == null && mc.infoPanel == null);
        assertEquals("audio/midi", RecordFile.readStoreName("Scale Tone"));
        assertTrue(RecordFile.hasFlag("Scale Tone"));
        // Back through the forms, then quit returns to the game menu.
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.waitFor("the quit dialog", () -> mc.overlay != null);
        AppHarness.fire();
        AppHarness.waitForScreen(2);
    }

    @Test
    public void d_mediaPlayerPlaysStopsMutesLoopsAndDeletesTheChosenStore() throws Exception {
        // A video store besides the downloaded tune, written the way the download manager does.
        RecordFile video = new RecordFile("River Clip", "video/3gpp");
        video.appendRecord(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'}, 8);
        video.markFlag();
        video.close();
        AppHarness.waitForScreen(2);
        AppHarness.choose(0x1400, 0x1403, 64);
        MediaPlayerScreen mp = (MediaPlayerScreen) AppHarness.scene();
        AppHarness.waitFor("the playlist", () -> mp.playlist != null && mp.playlist.size() == 2);
        PlayerController controller = (PlayerController) AppHarness.field(mp, "player");
        // Up from "quit" reaches the playlist; fire plays the chosen row.
        AppHarness.action(Canvas.UP);
        choose(mp, "Scale Tone");
        AppHarness.fire();
        AppHarness.waitFor("the tune's player", () -> AppHarness.field(controller, "player") != null);
        assertEquals("audio/midi", ((Player) AppHarness.field(controller, "player")).getContentType());
        assertNotNull(AppHarness.field(controller, "volumeControl"));
        // Up through volume (right raises it), mute, repeat, shuffle, stop.
        AppHarness.action(Canvas.UP);
        AppHarness.action(Canvas.RIGHT);
        assertEquals(20, mp.volumeSlider.value);
        for (int id = 4103; id >= 4101; id--) {
            AppHarness.action(Canvas.UP);
            assertEquals(id, mp.controlBar.getSelectedId());
            AppHarness.fire();
        }
        AppHarness.waitFor("mute, repeat and shuffle", () -> (Boolean) AppHarness.field(mp, "muted")
                && (Boolean) AppHarness.field(mp, "repeat") && (Boolean) AppHarness.field(mp, "shuffle"));
        AppHarness.action(Canvas.UP);
        AppHarness.fire();
        AppHarness.waitFor("stop", () -> ((Player) AppHarness.field(controller, "player")).getState() != Player.STARTED);

        // The video plays on the canvas, which pauses the game loop; a key stops it.
        for (int i = 0; i < 4; i++) {
            AppHarness.action(Canvas.UP);
        }
        choose(mp, "River Clip");
        AppHarness.fire();
        AppHarness.waitFor("the video", () -> GameMain.paused);
        AppHarness.key(Canvas.KEY_NUM5);
        assertFalse(GameMain.paused);

        // Delete, then quit. Leaving the list moves its selection, but not up from the top or down
        // from the bottom.
        choose(mp, "Scale Tone");
        boolean first = mp.playlist.getSelectedIndex() == 0;
        for (int i = 0; i < (first ? 7 : 2); i++) {
            AppHarness.action(first ? Canvas.UP : Canvas.DOWN);
        }
        assertEquals(4099, mp.controlBar.getSelectedId());
        assertEquals("Scale Tone", mp.playlist.getSelectedName());
        AppHarness.fire();
        AppHarness.fire();
        AppHarness.waitFor("deletion", () -> !Arrays.asList(RecordStore.listRecordStores()).contains("Scale Tone"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("River Clip"));
        AppHarness.action(Canvas.UP);
        AppHarness.fire();
        AppHarness.fire();
        AppHarness.waitForScreen(2);
    }

    /** Steps the focused playlist to a row: down or up also leaves the list, the other key returns. */
    static void choose(MediaPlayerScreen mp, String name) {
        for (int i = 0; i < 2 * mp.playlist.size() && !name.equals(mp.playlist.getSelectedName()); i++) {
            boolean down = i < mp.playlist.size();
            AppHarness.action(down ? Canvas.DOWN : Canvas.UP);
            AppHarness.action(down ? Canvas.UP : Canvas.DOWN);
        }
        assertEquals(name, mp.playlist.getSelectedName());
        assertEquals(4104, mp.controlBar.getSelectedId());
    }

    static int pageCount(MediaCentre mc) {
        return (Integer) AppHarness.field(mc, "pageCount");
    }

    static String pageText(MediaCentre mc) {
        return mc.pageLabel == null ? "" : (String) AppHarness.field(mc.pageLabel, "text");
    }
}
