/*
 * Runs the MIDlet's canvas and its main loop: the constructor builds the reusable scenes, shows
 * the splash scene and starts a game thread. About every 40 ms, that thread calls update, render
 * and present on the current Scene, then flushes the frame. Key events are mapped to a category
 * and a key code and passed to the scene, except two codes, which become ByteBlock commands in a
 * 100-slot static queue. Present reads that queue under the class lock, and the queue is then
 * cleared. setScreen picks the current scene or hands a new handler to CommandDispatcher, connect
 * replaces the MessageSender session, and loadConfig and saveConfig keep connection, login and
 * device settings in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain extends GameCanvas implements Runnable {

    /**
     * Set to this instance by the constructor, as is game; both stay null until a GameMain is
     * built.
     */
    public static GameCanvas canvas = null;
    /**
     * Loop condition of run, checked once per frame; setScreen(4) or a failing update clears it,
     * and volatile lets the loop see a write made on another thread.
     */
    private volatile boolean running;
    /**
     * When true and the session has started, run checks InputSampler's tick count each frame and
     * queues command type 102 once the count passes 10.
     */
    public static boolean awaitingReply = false;
    private MIDlet midlet;
    private Scene currentScene = null;
    private Thread gameThread = null;
    /**
     * Flips between 0 and 1 after every frame, paused or not.
     */
    public int frameParity = 0;
    /**
     * While true, run skips update, render, present and flushGraphics but still waits out each 40
     * ms frame.
     */
    public static boolean paused = false;
    public static long timestamp = 0L;
    public static String statusText = "";
    public static GameScreen2 menuScreen = null;
    public static MediaCentre dialogScreen = null;
    private GameController gameplayScreen = null;
    private MediaPlayerScreen mediaPlayer = null;
    private SplashScreen splashScreen = null;
    public static DownloadManager inputScreen = null;
    public static volatile boolean initialized = false;
    /**
     * Stored in the config record as a byte; connect sets it to 0 before it builds a session.
     */
    public static byte transportMode = -1;
    public static int lastCityId = -1;
    public static String cityName = "";
    /**
     * Version read from the stored config; it decides which optional field groups loadConfig
     * reads, while saveConfig writes 6 regardless of this field.
     */
    public static int configVersion = 1;
    public static String saveNik = "";
    public static String serverAddress = "";
    public static String saveHost = "";
    public static int serverPort = 8082;
    public static String ip1 = "203";
    public static String ip2 = "0";
    public static String ip3 = "113";
    public static String ip4 = "10";
    public static String cPort = "3333";
    public static boolean rememberLogin = false;
    public static String savedLogin = "";
    public static String savedPassword = "";
    public static String[] args = null;
    public static int deviceCode = 260;
    public static String deviceVendor = "Nokia";
    public static String deviceModel = "6288";
    public static MessageSender networkSession = null;
    public static Hashtable sessionCache = new Hashtable();
    public static boolean networkingEnabled = true;
    /**
     * Start time of the current frame in milliseconds, taken by run just before each update.
     */
    public static long frameStart = 0L;
    /**
     * Milliseconds between the starts of the last two frames, passed to Scene.update.
     */
    public static long frameTimeMs = 0L;
    public static int pause_timeout = 0;
    public static int threadPause = 0;
    public static int last_EKG = -1;
    public static int pauseTime = 0;
    public static boolean softKeyLocked = false;
    public static String logMsg = "";
    /**
     * When true, run draws a bar graph of InputSampler samples along the bottom of each frame.
     */
    private static boolean showGraph = false;
    /**
     * Toggled by the '#' key; when true, run draws the DebugLog over each frame.
     */
    private static boolean showLog = false;
    public static GameMain game = null;
    public static Font defaultFont = null;
    /**
     * Commands waiting for the current scene; slots 0 to queueSize-1 hold them, and a clear nulls
     * every slot.
     */
    public static ByteBlock[] messageQueue;
    /**
     * Next free slot in messageQueue. A byte is enough because the buffer has 100 slots.
     */
    public static byte queueSize;
    /**
     * Reset to true after each present; if it is still true when present returns, the queue is
     * emptied straight away.
     */
    public static boolean clearQueueFlag;
    public static boolean freezeBuffer;
    public static int achievementCode;
    public static EntryInfo[] sprites;
    static Animation[] animations;
    static GroupEntry[] maps;
    static ListItem[] players;
    static MenuOption[] items;
    public static int spellsQuantity;
    public static int enemiesQuantity;
    /**
     * Set by mapKeyCode for the key just pressed or released and read right after by keyPressed or
     * keyReleased: 10 to 19 for number keys, 20 for '*', 21 for '#', 0 otherwise.
     */
    private int keyCategory = 0;
    /**
     * Also set by mapKeyCode: 48, 49 or 50 for the three special codes, 24 to 27 and 32 for the
     * directions and FIRE, 40 to 43 for GAME_A to GAME_D, 0 when nothing matched.
     */
    private int mappedKey = 0;
    public static byte connectMode;
    /** Session id and key from the login reply; the id is 0 while logged out. */
    public static int sessionId = 0;
    public static int sessionKey = 0;
    /** Avatar skin code. */
    public static int skinCode;
    /** Url prefix of the city files. */
    public static String cityUrlPrefix = "";
    public static int realMoney;
    public static int virtualMoney;
    /** Skin code to send with the next login, -1 for none. */
    public static int loginSkin = -1;
    /** Tip that '*' shows on the current screen, -1 for none. */
    public static int tipId = -1;
    /** Set on a first run until its tip has been shown. */
    public static boolean firstRunTip = false;
    public static boolean renderEnabled = true;
    public static boolean connected;
    /** Text shown while waiting for a reply. */
    public static String lastMessage = "";

    static {
        new Random(System.currentTimeMillis());
        // The queue holds 100 commands; queueMessage drops any beyond that.
        messageQueue = new ByteBlock[100];
        queueSize = 0;
        clearQueueFlag = true;
        freezeBuffer = false;
        achievementCode = -1;
        sprites = new EntryInfo[10];
        animations = null;
        maps = null;
        players = null;
        items = null;
        spellsQuantity = 0;
        enemiesQuantity = 0;
        connectMode = 0;
    }

    /**
     * Replaces the network session. Any old session has its queue cleared and is stopped first, so
     * two sessions never run at once. With useProxy the fixed proxy address is used and
     * connectMode is 0; otherwise serverAddress is used and the state is 1.
     */
    public final void connect(boolean useProxy) {
        // transportMode is reset to 0 before it is passed to the new session.
        transportMode = 0;
        MessageSender session;
        if (useProxy) {
            connectMode = 0;
            if (networkSession != null) {
                networkSession.clearQueue();
                networkSession.stop();
            }
            session = new MessageSender(this, transportMode, "server.example:8080", true);
        } else {
            connectMode = 1;
            if (networkSession != null) {
                networkSession.clearQueue();
                networkSession.stop();
            }
            session = new MessageSender(this, transportMode, serverAddress, true);
        }
        // The field is replaced only after the new MessageSender is built, so if construction
        // throws, networkSession still refers to the old, already stopped session.
        networkSession = session;
    }

    /**
     * Stops the session without clearing its queue or nulling the field, unlike connect and
     * shutdown; networkSession must be non-null here.
     */
    public static void disconnect() {
        networkSession.stop();
    }

    /**
     * Instance shortcut that queues the data as command type 1.
     */
    public final void queueMessage(byte[] data) {
        queueMessage(data, 1);
    }

    /**
     * Height of the small plain system font picked in the constructor; defaultFont is null before
     * a GameMain is built.
     */
    public static int getFontHeight() {
        return defaultFont.getHeight();
    }

    /**
     * Reads record 1 of the "GameConfig" store, creating the store when missing, and returns true
     * only when that record was read through. An empty store returns false and leaves every field
     * at its default. A read error also returns false, but fields read before the failure keep
     * their new values, for example transportMode and lastCityId when cityName fails.
     */
    public static boolean loadConfig() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        try {
            rs = RecordStore.openRecordStore("GameConfig", true);
            // RMS record ids start at 1, so the first record that saveConfig adds is the one read
            // here.
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    bais = new ByteArrayInputStream(data, 0, data.length);
                    DataInputStream dis = new DataInputStream(bais);
                    // The read order must match the write order in saveConfig exactly, since the
                    // stream carries no field names.
                    transportMode = dis.readByte();
                    lastCityId = dis.readInt();
                    cityName = dis.readUTF();
                    configVersion = dis.readInt();
                    saveNik = dis.readUTF();
                    serverAddress = dis.readUTF();
                    serverPort = dis.readInt();
                    // Fields after serverPort are gated by configVersion, so older records
                    // are read without them and those fields keep their defaults. saveConfig
                    // always writes version 6, which includes all groups.
                    if (configVersion > 3) {
                        ip1 = dis.readUTF();
                        ip2 = dis.readUTF();
                        ip3 = dis.readUTF();
                        ip4 = dis.readUTF();
                        cPort = dis.readUTF();
                    }
                    if (configVersion > 4) {
                        // A stored byte of 1 means true; any other value reads as false.
                        rememberLogin = dis.readByte() == 1;
                        savedLogin = dis.readUTF();
                        savedPassword = dis.readUTF();
                    }
                    if (configVersion > 5) {
                        deviceCode = dis.readInt();
                        deviceVendor = dis.readUTF();
                        deviceModel = dis.readUTF();
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            System.out.println("Get config :" + e.toString());
            DebugLog.getInstance().append2("Get config :" + e.toString());
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Exc GetConfig: " + e.toString());
                DebugLog.getInstance().append2("Exc GetConfig: " + e.toString());
            }
        }
    }

    /**
     * Serialises the settings into one byte array and stores it as record 1 of "GameConfig": added
     * on the first save, overwritten afterwards. Errors are only logged and nothing is returned.
     */
    public static void saveConfig() {
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayOutputStream bos;
        DataOutputStream dos;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            try {
                dos.writeByte(transportMode);
                dos.writeInt(lastCityId);
                dos.writeUTF(cityName);
                // Always version 6, so a later loadConfig reads the ip, login and device groups as
                // well.
                dos.writeInt(6);
                dos.writeUTF(saveNik);
                dos.writeUTF(serverAddress);
                dos.writeInt(serverPort);
                dos.writeUTF(ip1);
                dos.writeUTF(ip2);
                dos.writeUTF(ip3);
                dos.writeUTF(ip4);
                dos.writeUTF(cPort);
                dos.writeByte(rememberLogin ? 1 : 0);
                dos.writeUTF(savedLogin);
                dos.writeUTF(savedPassword);
                dos.writeInt(deviceCode);
                dos.writeUTF(deviceVendor);
                dos.writeUTF(deviceModel);
                // The bytes are taken before the stream is closed; DataOutputStream writes
                // straight through to the ByteArrayOutputStream, so nothing is held back.
                data = bos.toByteArray();
                dos.close();
            } catch (Exception e) {
                System.out.println("sleep for " + e.toString());
                DebugLog.getInstance().append2("sleep for " + e.toString());
            }
            rs = RecordStore.openRecordStore("GameConfig", true);
            // On an empty store addRecord assigns id 1, and later saves overwrite that id.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("SetConfig:" + e.toString());
            DebugLog.getInstance().append2("SetConfig:" + e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Set GameConfig Close error");
                DebugLog.getInstance().append2("Set GameConfig Close error");
            }
        }
    }

    /**
     * Shows the canvas, builds the shared scenes, starts with the splash scene and launches the
     * game thread. Failures are logged and swallowed rather than rethrown, so a failed build can
     * leave an instance with no running thread.
     */
    public GameMain(Display display, MIDlet midlet) throws IOException {
        // Passing false leaves key events enabled, so the platform calls keyPressed and
        // keyReleased.
        super(false);
        try {
            this.midlet = midlet;
            display.setCurrent(this);
            running = true;
            // The static references are set before any scene is built.
            canvas = this;
            setFullScreenMode(true);
            GameMain.game = this;
            InputSampler.start(120, 3000);
            defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // The first call passes this canvas; setScreen later asks for the instance with null.
            CommandDispatcher.getInstance(this);
            GameImage.initCache(240, 320);
            // Each scene built here is created once and reused by setScreen; LoadingScreen,
            // SkinScreen and the dialog are built on demand instead.
            splashScreen = new SplashScreen();
            menuScreen = new GameScreen2();
            gameplayScreen = new GameController();
            mediaPlayer = new MediaPlayerScreen();
            inputScreen = new DownloadManager("");
            // The splash scene is set before the thread starts, so the first frame already has a
            // scene.
            setScene(splashScreen);
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            System.out.println("game init exception");
            DebugLog.getInstance().append2("game init exception");
        } catch (Throwable e) {
            System.out.println("Exc Client: " + e.toString());
            DebugLog.getInstance().append2("Exc Client: " + e.toString());
        }
    }

    /**
     * Nulls every slot and resets the count; it is not synchronized itself, and run calls it while
     * holding the class lock.
     */
    public static void clearMessageQueue() {
        for (byte i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = null;
        }
        queueSize = 0;
    }

    /**
     * Wraps the data as a ByteBlock of type cType and appends it. Nothing is queued when create
     * returns null or all 100 slots are used, and no error is reported.
     */
    public static synchronized void queueMessage(byte[] data, int cType) {
        // This method locks the same class monitor that run holds around present and the clear, so
        // a command added from another thread waits until that block ends. Example: with queueSize
        // 99 the command goes to slot 99 and queueSize becomes 100, and the next call is dropped.
        ByteBlock cC = ByteBlock.create(data, cType);
        if (cC != null && queueSize < messageQueue.length) {
            messageQueue[queueSize++] = cC;
        }
    }

    // Consumes the payload of a network message; the values are discarded.
    public static void readMessage(byte id, DataInputStream dIn) {
        // Reads exactly the fields each id carries, leaving the stream past them. Ids 4, 6, 10 to
        // 13, 15 and 23 carry nothing, and ids with no case read nothing. Only IOException is
        // caught.
        try {
            switch (id) {
                case 2: {
                    dIn.readInt();
                    return;
                }
                case 3: {
                    // A zero first int ends message 3; otherwise an int and a string follow.
                    if (dIn.readInt() != 0) {
                        dIn.readInt();
                        dIn.readUTF();
                        return;
                    }
                    break;
                }
                case 4:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 23: {
                    return;
                }
                case 5: {
                    dIn.readInt();
                    dIn.readUTF();
                    dIn.readByte();
                    dIn.readByte();
                    dIn.readByte();
                    dIn.readInt();
                    return;
                }
                case 7: {
                    dIn.readInt();
                    dIn.readUTF();
                    dIn.readByte();
                    return;
                }
                case 8: {
                    dIn.readInt();
                    dIn.readInt();
                    return;
                }
                case 9: {
                    dIn.readUTF();
                    dIn.readInt();
                    return;
                }
                case 14: {
                    dIn.readLong();
                    dIn.readInt();
                    dIn.readInt();
                    dIn.readByte();
                    dIn.readByte();
                    dIn.readByte();
                    dIn.readByte();
                    return;
                }
                case 16: {
                    // A negative first int means message 16 has nothing after it.
                    if (dIn.readInt() >= 0) {
                        dIn.readUTF();
                        dIn.readUTF();
                        dIn.readUTF();
                        dIn.readUTF();
                        dIn.readUTF();
                        dIn.readInt();
                        dIn.readByte();
                        dIn.readByte();
                        dIn.readByte();
                        dIn.readByte();
                        int rememberSpl = dIn.readInt();
                        // A value of -1 means the trailing string and int are absent.
                        if (rememberSpl != -1) {
                            dIn.readUTF();
                            dIn.readInt();
                        }
                        return;
                    }
                    break;
                }
                case 17: {
                    dIn.readByte();
                    return;
                }
                case 18: {
                    dIn.readByte();
                    dIn.readInt();
                    return;
                }
                case 19: {
                    dIn.readLong();
                    return;
                }
                case 20: {
                    dIn.readUTF();
                    return;
                }
                case 21: {
                    // A count byte followed by that many longs; a zero or negative count reads
                    // nothing more.
                    byte count = dIn.readByte();
                    for (int i = 0; i < count; i++) {
                        dIn.readLong();
                    }
                    return;
                }
                case 22: {
                    dIn.readLong();
                    // Short-circuit evaluation reads the second int only when the first is not -1,
                    // and the string and int follow only when neither is -1. Example: a first int
                    // of -1 reads one int, while 5 followed by -1 reads two ints and stops.
                    if (dIn.readInt() != -1 && dIn.readInt() != -1) {
                        dIn.readUTF();
                        dIn.readInt();
                    }
                    break;
                }
                case 24: {
                    dIn.readUTF();
                    return;
                }
                default:
                    break;
            }
        } catch (IOException e) {
            System.out.println("Exc Client2: " + e.toString());
            DebugLog.getInstance().append2("Exc Client2: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The outgoing scene is paused and then disposed, and the new one gets the canvas Graphics.
     * null is allowed: it leaves no scene, so run skips the frame body and keyPressed ignores
     * keys.
     */
    public final void setScene(Scene nextScene) {
        if (currentScene != null) {
            currentScene.pause();
            currentScene.dispose();
        }
        currentScene = nextScene;
        if (currentScene != null) {
            currentScene.setGraphics(getGraphics());
        }
    }

    /**
     * Maps a screen id to a scene with a state, to a dispatcher handler, or to shutdown. It
     * returns false only when an exception was thrown, so an unknown id is logged and still
     * returns true.
     */
    public final boolean setScreen(int screenID) {
        try {
            switch (screenID) {
                case 2:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 32:
                case 33:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                    // The state is set before setScene, so the scene already holds it when it
                    // becomes current.
                    gameplayScreen.state = screenID;
                    setScene(gameplayScreen);
                    break;

                case 3:
                case 48:
                case 49:
                    menuScreen.state = screenID;
                    setScene(menuScreen);
                    break;

                case 4:
                    // Id 4 ends the main loop; run then stops the session and sampler and destroys
                    // the midlet.
                    setScene(null);
                    running = false;
                    break;

                case 5: {
                    LoadingScreen loading = new LoadingScreen();
                    // Ids 5, 18 and 81 leave the current scene in place and only change the
                    // dispatcher handler.
                    CommandDispatcher.getInstance(null).setHandler(loading);
                    break;
                }

                case 18: {
                    SkinScreen skin = new SkinScreen();
                    CommandDispatcher.getInstance(null).setHandler(skin);
                    break;
                }

                case 64:
                    // Ids 64 and 65 share one player scene and differ only in videoMode.
                    mediaPlayer.videoMode = 0;
                    setScene(mediaPlayer);
                    break;

                case 65:
                    mediaPlayer.videoMode = 1;
                    setScene(mediaPlayer);
                    break;

                case 80:
                    setScene(inputScreen);
                    break;

                case 81:
                    // The dialog is built on the first call and reused afterwards.
                    if (dialogScreen == null) {
                        dialogScreen = new MediaCentre(null, null);
                    }
                    CommandDispatcher.getInstance(null).setHandler(dialogScreen);
                    break;

                default:
                    System.out.println("undefined screen");
                    DebugLog.getInstance().append2("undefined screen");
                    break;
            }
            return true;
        } catch (Exception e) {
            System.out.println("set screen error" + e.toString());
            DebugLog.getInstance().append2("set screen error" + e.toString());
        }
        return false;
    }

    /**
     * The keyPressed function is called by the MIDP environment whenever a key
     * is pressed by the player.
     *
     * @param key The int index of the key that was pressed
     */
    @Override
    public final void keyPressed(int key) {
        try {
            // Keys are ignored while no scene is current.
            if (currentScene == null) {
                return;
            }
            mapKeyCode(key);

            // '#' toggles the on-screen log
            if (keyCategory == 21) {
                showLog = !showLog;
            }
            // Keys mapped to 48 or 49 become queued commands instead of scene input: 48 gives type
            // 48 + 61440 = 61488 and 49 gives 61489. The '#' toggle above does not return, so that
            // key also reaches the scene.
            if (mappedKey == 48 || mappedKey == 49) {
                // Pass special softkey events via ByteBlock dispatch
                queueMessage(null, mappedKey + 61440);
                return;
            }
            // Every other key, including mappedKey 50 and 0, goes to the scene with both mapped
            // values.
            currentScene.onKeyPressed(keyCategory, mappedKey);
        } catch (Exception e) {
            System.out.println("Key pressed exc, key code :" + key);
            DebugLog.getInstance().append2("Key pressed exc, key code :" + key);

        }
    }

    /**
     * The keyReleased function is called by the MIDP environment whenever a 
     * key is released by the player.
     * 
     * @param key The int index of the key that was released
     */
    @Override
    public final void keyReleased(int key) {
        try {
            if (currentScene == null) {
                return;
            }
            mapKeyCode(key);
            // Releases of 48 and 49 use base 61696, so releasing 48 queues type 61744, distinct
            // from the press. Nothing is queued while softKeyLocked is set, and the scene never
            // sees these keys.
            if (mappedKey == 48 || mappedKey == 49) {
                // Pass special softkey events via ByteBlock dispatch
                if (!GameMain.softKeyLocked) {
                    queueMessage(null, mappedKey + 61696);
                }
                return;
            }
            currentScene.onKeyReleased(keyCategory, mappedKey);

        } catch (Exception e) {
            System.out.println("Key released exc");
            DebugLog.getInstance().append2("Key released exc");
        }
    }

    /**
     * The run function is the main loop where the game keeps running
     */
    public final void run() {
        try {
            // Seeding frameStart here makes the first frameTimeMs only the time taken to reach the
            // loop.
            frameStart = System.currentTimeMillis();
            String testing = System.getProperty("microedition.platform");
            System.out.println("Platyforema : " + testing);
            DebugLog.getInstance().append2("Platyforema : " + testing);
            while (running) {
                long previousStart = frameStart;
                frameStart = System.currentTimeMillis();
                frameTimeMs = frameStart - previousStart; //time from frame to frame
                Graphics g = getGraphics();
                // The whole frame body is skipped while paused or when no scene is current.
                if (currentScene != null && !paused) {
                    try {
                        currentScene.update(frameTimeMs);
                    } catch (Exception e) {
                        System.out.println("update client :" + e.toString());
                        DebugLog.getInstance().append2("update client :" + e.toString());
                        // An Exception from update ends the loop, and with it the midlet; other
                        // Throwables are only logged.
                        running = false;
                    } catch (Throwable t) {
                        System.out.println("Exc CommandReleaser: " + t.toString());
                        DebugLog.getInstance().append2("Exc CommandReleaser: " + t.toString());
                    }
                    // Clears the 240x320 screen to black before the scene draws, the same size
                    // given to the image cache in the constructor.
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    try {
                        currentScene.render();
                    } catch (Exception e) {
                        System.out.println("render client :" + e.toString());
                        DebugLog.getInstance().append2("render client :" + e.toString());
                    } catch (Throwable t) {
                        System.out.println("Exc RUN : " + t.toString());
                        DebugLog.getInstance().append2("Exc RUN : " + t.toString());
                    }
                    if ((networkSession != null) && networkSession.sessionStarted && awaitingReply) {
                        int packetsQuant = InputSampler.getTickCount();
                        // While a reply is awaited, more than 10 ticks queue a command of type 102.
                        if (packetsQuant > 10) {
                            queueMessage(null, 102);
                        } else {
                            g.setColor(0xff0000);

                            g.setColor(0x0);
                        }
                    }
                    if (showLog == true) {
                        DebugLog.getInstance().draw(g);
                    }
                    if (showGraph == true) {
                        // Draws one column per sample, x from 60 to 179, each split into four
                        // 2-pixel bands between y 302 and 310. Bits 0 to 3 of a sample light the
                        // bands white, blue, red and green, and a clear bit leaves its band black.
                        // Example: sample 5 lights the white and red bands.
                        int s_msd[] = InputSampler.getSamples();
                        for (int i = 0; i < 120; i++) {
                            int dt = s_msd[i];
                            g.setColor(0x0);
                            if ((dt & 0x01) == 0x01) {
                                g.setColor(0xffffff);
                            }
                            g.drawLine(60 + i, 304, 60 + i, 302);
                            g.setColor(0x0);
                            if ((dt & 0x02) == 0x02) {
                                g.setColor(0x0000ff);
                            }
                            g.drawLine(60 + i, 306, 60 + i, 304);
                            g.setColor(0x0);
                            if ((dt & 0x04) == 0x04) {
                                g.setColor(0xff0000);
                            }
                            g.drawLine(60 + i, 308, 60 + i, 306);
                            g.setColor(0x0);
                            if ((dt & 0x08) == 0x08) {
                                g.setColor(0x00ff00);
                            }
                            g.drawLine(60 + i, 310, 60 + i, 308);
                        }
                    }

                    // Keys and replies are queued from other threads: holding the lock from present
                    // to the clear keeps one queued between the two from being dropped unseen.
                    try {
                        if (currentScene != null) synchronized (GameMain.class) {
                            currentScene.present();
                            // Commands are cleared only after present has seen them. A scene can
                            // set clearQueueFlag to false to keep them for one more frame.
                            if (clearQueueFlag) {
                                clearMessageQueue();
                            }
                            clearQueueFlag = true;
                        }
                    } catch (Exception e) {
                        System.out.println("client Commands:" + e.toString());
                        DebugLog.getInstance().append2("client Commands:" + e.toString());
                    } catch (Throwable t) {
                        System.out.println("Exc Run: " + t.toString());
                        DebugLog.getInstance().append2("Exc Run: " + t.toString());
                    }
                }
                // Flushing is skipped while paused, so the last shown frame stays on screen.
                if (paused == false) {
                    flushGraphics();
                }
                // Every frame, paused or not, is padded to 40 ms from frameStart, about 25 frames
                // a second.
                if (paused) {
                    sleepRemaining(frameStart, 40);
                } else {
                    sleepRemaining(frameStart, 40);
                }
                // Keeps frameParity at 0 or 1.
                frameParity++;
                frameParity &= 1;
            }
            System.out.println("Finishing app.........");
            DebugLog.getInstance().append2("Finishing app.........");
            // Reached only after running turns false; the session and sampler are stopped before
            // the midlet is destroyed.
            shutdown();
            gameThread = null;
            midlet.notifyDestroyed();
        } catch (Exception e) {
            System.out.println("main exc :" + e.toString());
            DebugLog.getInstance().append2("main exc :" + e.toString());
        } catch (Throwable e) {
            System.out.println("Fatal Error :" + e.toString());
            DebugLog.getInstance().append2("Fatal Error :" + e.toString());
            midlet.notifyDestroyed();
        }
    }

    /**
     * Public wrapper that pushes the off-screen buffer to the display.
     */
    public final void flushFrame() {
        flushGraphics();
    }

    /**
     * Stops and drops the network session, then stops InputSampler. It also runs when no session
     * exists.
     */
    public static void shutdown() {
        // A null session is skipped, and the field is nulled either way.
        if (networkSession != null) {
            networkSession.stop();
        }
        networkSession = null;
        System.gc();
        InputSampler.stop();
    }

    /**
     * Sleeps for what is left of targetDelay since frameStartTime and returns that remainder,
     * which is zero or negative when the frame overran. Example: a start of 1000, a current time
     * of 1015 and a target of 40 give a 25 ms sleep. An overrun still sleeps 1 ms so other threads
     * get time.
     */
    private static long sleepRemaining(long frameStartTime, long targetDelay) {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - frameStartTime;
        long sleepTime = targetDelay - elapsed;
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                System.out.println("sleep for " + ex.toString());
                DebugLog.getInstance().append2("sleep for " + ex.toString());
            } catch (Throwable t) {
                System.out.println("Exc sleep for: " + t.toString());
                DebugLog.getInstance().append2("Exc sleep for: " + t.toString());
                t.printStackTrace();
            }
        } else {
            // Frame took too long, just yield briefly
            try {
                Thread.sleep(1); 
            } catch (Exception ex) {
                System.out.println("Exc sleep1: " + ex.toString());
                DebugLog.getInstance().append2("Exc sleep1: " + ex.toString());
            }
        }
        return sleepTime;
    }

    /**
     * Both outputs are reset, then the three special codes are checked first, and a match returns
     * with keyCategory 0. Otherwise number, '*' and '#' keys set keyCategory and the game action
     * sets mappedKey, so one key can set both.
     */
    private void mapKeyCode(int keyCode) {
        keyCategory = 0;
        mappedKey = 0;
        // The middle soft key code is derived from the device's FIRE key code
        int sk1 = Math.abs(getKeyCode(Canvas.FIRE)); 
        // When FIRE is reported as 53, sk1 becomes 5 and sk2 becomes 8; a FIRE code of -20 gives
        // sk1 20 and sk2 23.
        if (sk1 == 53) sk1 = 5;
        int sk2 = sk1 + 3;

        // Compared by absolute value, so codes -6 and -7 match as well.
        if (Math.abs(keyCode) == 6) {
            mappedKey = 48;
            return;
        }
        if (Math.abs(keyCode) == 7) {
            mappedKey = 49;
            return;
        }
        if (Math.abs(keyCode) == sk2) {
            mappedKey = 50;
            return;
        }

        // KEY_NUM0 is 48 in MIDP, so '0' gives 10 and '9' gives 19; the raw code is compared, so
        // negative codes never match here.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Number keys map to a continuous range starting at 10
            keyCategory = 10 + keyCode - Canvas.KEY_NUM0;
        }

        if (keyCode == Canvas.KEY_STAR) keyCategory = 20;
        if (keyCode == Canvas.KEY_POUND) keyCategory = 21;

        // A key with no game action returns here with mappedKey left at 0.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                mappedKey = 26;
                break;
            case Canvas.LEFT:
                mappedKey = 24;
                break;
            case Canvas.RIGHT:
                mappedKey = 25;
                break;
            case Canvas.DOWN:
                mappedKey = 27;
                break;
            case Canvas.FIRE:
                mappedKey = 32;
                break;
            case Canvas.GAME_A:
                mappedKey = 40;
                break;
            case Canvas.GAME_B:
                mappedKey = 41;
                break;
            case Canvas.GAME_C:
                mappedKey = 42;
                break;
            case Canvas.GAME_D:
                mappedKey = 43;
                break;
            default:
                return;
        }
    }
}
