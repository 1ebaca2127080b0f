// Stand-in for the game's server: decodes the client's requests (the layouts of
// src/main/java/unnamed/MessageEncoder.java) and answers with the replies its screens parse.
// Written for local runs; accounts, sessions, quiz games and scores live in memory.
package standin;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

/** All game state and the request handlers. Every public entry point holds the object lock. */
final class GameState {

    static final String HOST = "server.example:8080";
    static final int LONDON = 1, QUIZ_LEN = 10, FRIENDS_MAX = 10;
    static final long IDLE_MS = 10_000, ROUND_MS = 5_000, DROP_MS = 30 * 60_000;
    static final byte[] NOOP = {1, 0};
    /** Reply 100 (user not logged in): GameController and GameScreen2 then disconnect. */
    static final List<byte[]> NO_SESSION = List.of(new byte[] {100});

    static final class Account {
        int id, skin = 8, real = 20, virtual = 200, attempts = 5;
        String login, password;
        /** Friend or ignored player id -> kind (1 friend, 0 ignored), in insertion order. */
        final LinkedHashMap<Integer, Integer> friends = new LinkedHashMap<>();
    }

    static final class Session {
        int sid, key, city = -1, map = -1, x, y, pose;
        Account acc;
        long lastSeen, lastRound;
        boolean idle;
        final List<byte[]> pushes = new ArrayList<>();
        Quiz quiz;

        boolean onMap() {
            return city >= 0 && map >= 0;
        }
    }

    /** A quiz session (the id the client keeps in HiScores); best score per player id. */
    static final class QuizSession {
        long id;
        boolean real, open = true;
        final Map<Integer, Integer> scores = new HashMap<>();
    }

    /** One player's game in a quiz session. */
    static final class Quiz {
        QuizSession qs;
        final List<Integer> pool = new ArrayList<>();
        int current = -1, asked, score, hints = 2, skips = 1, doubles = 1, attacks = 1;
        boolean answered = true, doubled, hinted, over;
    }

    record Question(String text, int correct, String... answers) { }

    record Media(int id, int cat, int sub, int type, String name, String file, String description) { }

    static final Question[] QUESTIONS = {
        new Question("Which river flows through London?", 0, "Thames", "Seine", "Danube", "Tiber"),
        new Question("How many minutes are there in a day?", 2, "1240", "1400", "1440", "3600"),
        new Question("Which planet is called the Red Planet?", 1, "Venus", "Mars", "Jupiter", "Mercury"),
        new Question("What is 7 x 8?", 3, "54", "48", "64", "56"),
        new Question("Which is the largest ocean?", 0, "Pacific", "Atlantic", "Indian", "Arctic"),
        new Question("Blue and yellow mixed give...", 2, "Purple", "Orange", "Green", "Brown"),
        new Question("How many legs has a spider?", 1, "6", "8", "10", "12"),
        new Question("What is the capital of Japan?", 3, "Kyoto", "Osaka", "Seoul", "Tokyo"),
        new Question("How many sides has a hexagon?", 0, "6", "5", "7", "8"),
        new Question("Which metal is liquid at room temperature?", 2, "Iron", "Tin", "Mercury", "Lead"),
        new Question("Which instrument has 88 keys?", 1, "Organ", "Piano", "Harp", "Accordion"),
        new Question("Which animal is the tallest?", 3, "Elephant", "Camel", "Horse", "Giraffe"),
    };

    static final String[][] MAKES = {
        {"Nokia", "260:6288", "261:6300", "262:N73", "263:E51"},
        {"Sony Ericsson", "300:K800i", "301:W810i"},
        {"Samsung", "400:SGH-E250", "401:SGH-D900"},
        {"Motorola", "500:RAZR V3", "501:KRZR K1"},
    };

    /** Media categories, the third table of reply 3 (exact names MediaCentre knows). */
    static final String[] CATEGORIES = {"Game", "Music", "Ringtones", "Video", "Film", "Wallpapers"};
    /** Media subcategories, the first table of reply 3: id, name, category id. */
    static final Object[][] SUBCATEGORIES = {
        {11, "Arcade", 1}, {12, "Puzzle", 1}, {21, "Pop", 2}, {22, "Classical", 2}, {31, "Tones", 3},
        {32, "Effects", 3}, {41, "Clips", 4}, {51, "Trailers", 5}, {61, "Nature", 6}, {62, "Abstract", 6}};
    /** Media types, the second table of reply 3: type id -> MIME type. */
    static final String[] TYPES = {null, "audio/midi", "audio/x-wav", "video/3gpp", "image/png",
        "text/vnd.sun.j2me.app-descriptor"};
    static final Media[] CATALOGUE = java.util.stream.Stream.concat(java.util.stream.Stream.of(
        new Media(101, 1, 11, 5, "Pong", "pong.jad", "Bat and ball, as on the map"),
        new Media(102, 1, 12, 5, "Pong Puzzle", "pong.jad", "Pong with bricks to clear"),
        new Media(201, 2, 21, 1, "Scale Song", "tune.mid", "A cheerful scale in C"),
        new Media(202, 2, 22, 1, "Little Etude", "tune.mid", "Eight notes for piano"),
        new Media(203, 2, 21, 1, "City Walk", "tune.mid", "Music for a walk in london"),
        new Media(301, 3, 31, 2, "Beep", "beep.wav", "A short beep"),
        new Media(302, 3, 31, 2, "Bell", "bell.wav", "A high bell"),
        new Media(303, 3, 32, 2, "Ping", "bell.wav", "Ping for messages"),
        new Media(304, 3, 31, 1, "Scale Tone", "tune.mid", "The scale as a ringtone"),
        new Media(601, 6, 61, 4, "Sunset", "sunset.png", "Orange sky over the river"),
        new Media(602, 6, 61, 4, "Sea", "sea.png", "Blue water"),
        new Media(603, 6, 62, 4, "Dot", "sunset.png", "A light dot"),
        new Media(401, 4, 41, 3, "River Clip", "river.3gp", "The Thames at dusk")),
        // Forty more tones, so that the Ringtones results run to several pages.
        java.util.stream.IntStream.rangeClosed(1, 40).mapToObj(i -> new Media(310 + i, 3, 32, 1,
                String.format("Tone %02d", i), "tune.mid", "Ringtone number " + i))).toArray(Media[]::new);

    static final Object[][] STRINGS = {
        {1, "Answer " + QUIZ_LEN + " questions before the clock runs out."},
        {2, "A game costs 1 of the money you choose."},
        {3, "The best score of a session wins."},
        {6, "Attempts left: $1"},
        {7, "You have no attempts left."},
        {8, "Not enough money for this game."},
        {10, "Attack the top player and take up to 10 of his points?"},
        {15, "Choose money"},
        {19, "Lifelines"},
        {22, "Double the points for this question?"},
        {23, "Top score $1 by $2"},
        {24, "Press Play to start."}};

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Account> accountsById = new HashMap<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final List<QuizSession> quizSessions = new ArrayList<>();
    private final Random random = new Random();
    private int nextAccountId = 1001;
    private long nextQuizId = System.currentTimeMillis() / 1000 * 1000;
    /** The session id and whether it is unknown, for the log line of the request being decoded. */
    private String who;
    private boolean unknown;

    GameState() {
        addAccount("london1", "london1");
        addAccount("london2", "london2");
        Timer sweeper = new Timer("sweeper", true);
        sweeper.schedule(new TimerTask() {
            public void run() {
                sweep();
            }
        }, 1000, 1000);
    }

    private Account addAccount(String login, String password) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.login = login;
        a.password = password;
        accounts.put(login, a);
        accountsById.put(a.id, a);
        return a;
    }

    static String mimeOf(String file) {
        for (Media m : CATALOGUE) {
            if (m.file.equals(file)) {
                return TYPES[m.type];
            }
        }
        return "application/octet-stream";
    }

    /** Players idle for more than IDLE_MS leave the others' maps (the next round of 5s omits them). */
    private synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (now - s.lastSeen > DROP_MS) {
                GameServer.log("sid=" + s.sid + " dropped after " + DROP_MS / 60000 + " min without requests");
                it.remove();
            } else if (s.onMap() && !s.idle && now - s.lastSeen > IDLE_MS) {
                s.idle = true;
                s.pushes.clear();
                GameServer.log("sid=" + s.sid + " swept: " + s.acc.login + " idle on city " + s.city + " map " + s.map);
            }
        }
    }

    /** Decodes one POST body (a request or a batch) and returns the reply body. */
    synchronized byte[] handle(byte[] body) {
        List<byte[]> replies = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        boolean batch = false;
        try {
            int type = in.readUnsignedByte();
            if (type == 1) {
                batch = true;
                int n = in.readUnsignedByte();
                GameServer.log("batch of " + n);
                for (int i = 0; i < n; i++) {
                    replies.addAll(request(in.readUnsignedByte(), in));
                }
            } else {
                replies.addAll(request(type, in));
            }
            if (in.available() > 0) {
                GameServer.log("  " + in.available() + " bytes left over after the request");
            }
        } catch (IOException | RuntimeException e) {
            GameServer.log("  bad request (" + body.length + " bytes): " + e);
        }
        if (replies.isEmpty()) {
            return NOOP;
        }
        return !batch && replies.size() == 1 ? replies.get(0) : batch(replies);
    }

    private static byte[] batch(List<byte[]> messages) {
        if (messages.size() > 127) {
            List<byte[]> groups = new ArrayList<>();
            for (int i = 0; i < messages.size(); i += 127) {
                groups.add(batch(messages.subList(i, Math.min(i + 127, messages.size()))));
            }
            return batch(groups);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(messages.size());
        messages.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Builds one reply: the id byte, then fields as DataOutputStream writes them. */
    static final class Msg extends DataOutputStream {
        Msg() {
            super(new ByteArrayOutputStream());
        }

        Msg(int id) throws IOException {
            this();
            writeByte(id);
        }

        /** A level-file string: one length byte, then the characters. */
        Msg str(String v) throws IOException { writeByte(v.length()); writeBytes(v); return this; }

        Msg bytes(byte[] v) throws IOException { write(v); return this; }

        Msg b(int v) throws IOException { writeByte(v); return this; }

        Msg s(int v) throws IOException { writeShort(v); return this; }

        Msg i(int v) throws IOException { writeInt(v); return this; }

        Msg l(long v) throws IOException { writeLong(v); return this; }

        Msg u(String v) throws IOException { writeUTF(v); return this; }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    private static List<byte[]> one(Msg m) {
        return List.of(m.bytes());
    }

    /** One console line per decoded request: session, type name, fields. */
    private void log(String name, String fields) {
        GameServer.log(String.format("sid=%-11s %-15s %s", who, name, (fields + (unknown ? " (unknown session)" : "")).trim()));
    }

    /** The session for (sid, key), marked as seen, or null. */
    private Session session(int sid, int key, boolean checkKey) {
        Session s = sessions.get(sid);
        if (s == null || checkKey && s.key != key) {
            return null;
        }
        s.lastSeen = System.currentTimeMillis();
        if (s.idle) {
            s.idle = false;
            s.lastRound = 0;
            GameServer.log("sid=" + sid + " back from idle");
        }
        return s;
    }

    private List<byte[]> request(int type, DataInputStream in) throws IOException {
        boolean keyed = type >= 4 && type <= 17 || type == 22 || type == 24, bySid = keyed || type == 21 || type >= 23;
        int sid = bySid ? in.readInt() : 0, key = keyed ? in.readInt() : 0;
        Session s = bySid ? session(sid, key, keyed) : null;
        who = bySid ? Integer.toString(sid) : "-";
        unknown = bySid && s == null;
        switch (type) {
            case 2: {
                String login = in.readUTF(), pw = in.readUTF(), email = in.readUTF();
                boolean female = in.readBoolean();
                String phone = in.readUTF();
                int age = in.readByte();
                log("REGISTER", "login=\"" + login + "\" pw=*** email=\"" + email + "\" female=" + female
                        + " phone=\"" + phone + "\" age=" + age);
                if (login.isEmpty() || pw.isEmpty())
                    return one(new Msg(96));
                if (accounts.containsKey(login))
                    return one(new Msg(2).i(0).i(0).u("Login already taken"));
                Account a = addAccount(login, pw);
                GameServer.log("  new account " + login + " id=" + a.id);
                return one(new Msg(2).i(a.id));
            }
            case 3: {
                String login = in.readUTF(), pw = in.readUTF();
                int w = in.readShort(), h = in.readShort(), skin = in.readInt();
                log("LOGIN", "login=\"" + login + "\" pw=*** screen=" + w + "x" + h + " skin=" + skin);
                Account a = accounts.get(login);
                if (a == null || !a.password.equals(pw))
                    return one(new Msg(97));
                if (skin != -1)
                    a.skin = skin;
                sessions.values().removeIf(o -> o.acc == a);
                Session n = new Session();
                do {
                    n.sid = random.nextInt(Integer.MAX_VALUE - 1) + 1;
                } while (sessions.containsKey(n.sid));
                n.key = random.nextInt(Integer.MAX_VALUE - 1) + 1;
                n.acc = a;
                n.lastSeen = System.currentTimeMillis();
                sessions.put(n.sid, n);
                GameServer.log("  session sid=" + n.sid + " key=" + n.key + " for " + login);
                return one(new Msg(30).i(n.sid).i(n.key).i(0).i(0).s(1)
                        .i(1).u("London 1").u(HOST + "/game").i(sessions.size()).i(300));
            }
            case 4:
                log("LOGOUT", s == null ? "" : s.acc.login);
                if (s != null) {
                    leaveQuiz(s);
                    sessions.remove(sid);
                }
                return one(new Msg(4));
            case 5: {
                byte[] b = in.readNBytes(5);
                log("MOVE", "x=" + b[0] + " y=" + b[1] + " pose=" + b[2] + " b3=" + b[3] + " b4=" + b[4]
                        + (s == null || s.onMap() ? "" : " (not on a map)"));
                if (s == null)
                    return NO_SESSION;
                s.x = b[0];
                s.y = b[1];
                s.pose = b[2];
                if (s.onMap()) {
                    byte[] push = player(s);
                    othersOnMap(s).forEach(o -> o.pushes.add(push));
                }
                return List.of();
            }
            case 6: {
                int x = in.readByte(), y = in.readByte(), city = in.readByte(), map = in.readByte();
                boolean leave = city == -1 && map == -1;
                log(leave ? "LEAVE_MAP" : "ENTER_MAP", "x=" + x + " y=" + y + " city=" + city + " map=" + map);
                if (s == null)
                    return NO_SESSION;
                s.pushes.clear();
                s.city = leave ? -1 : city;
                s.map = leave ? -1 : map;
                if (leave)
                    return List.of();
                s.x = x;
                s.y = y;
                s.pose = 0;
                s.lastRound = System.currentTimeMillis();
                byte[] push = player(s);
                List<Session> others = othersOnMap(s);
                for (Session o : others) {
                    o.pushes.add(push);
                    s.pushes.add(player(o));
                }
                s.pushes.add(new Msg(8).i(0).i(0).u("Welcome to " + (city == LONDON ? "london" : "city " + city)
                        + ", " + s.acc.login + "! <LR > Players here: " + (others.size() + 1) + " <LR > <LR > Walk with the arrows."
                        + " <LR > Fire on a place: its attraction, a jump or a Go to list. <LR > The bar: chat, options,"
                        + " media, friends, IQuiz. <LR > Chat with everyone here, or whisper to a friend.").b(6).bytes());
                return List.of();
            }
            case 7: {
                int target = in.readInt();
                String text = in.readUTF();
                log("CHAT", "target=" + target + " text=\"" + text + "\"");
                if (s == null)
                    return NO_SESSION;
                byte[] push = new Msg(7).i(s.acc.id).u(text).b(target == 0 ? 0 : 1).bytes();
                List<Session> to = target == 0 ? s.onMap() ? othersOnMap(s) : List.of() : sessions.values().stream()
                        .filter(o -> o.acc.id == target && o.onMap() && !o.idle).collect(Collectors.toList());
                to.forEach(o -> o.pushes.add(push));
                GameServer.log(target == 0 ? "  to " + to.size() + " player(s) on the map" : "  private message "
                        + (to.isEmpty() ? "dropped: player " + target + " is not on a map" : "to " + to.get(0).acc.login));
                return List.of();
            }
            case 8: {
                if (s == null) {
                    log("POLL", "");
                    return NO_SESSION;
                }
                List<byte[]> out = new ArrayList<>(s.pushes);
                s.pushes.clear();
                long now = System.currentTimeMillis();
                String round = "";
                if (s.onMap() && now - s.lastRound >= ROUND_MS) {
                    List<Session> others = othersOnMap(s);
                    for (Session o : others)
                        out.add(player(o));
                    out.add(new Msg(23).bytes());
                    s.lastRound = now;
                    round = " (round: " + others.size() + " player(s), then 23)";
                }
                log("POLL", out.size() + " push(es)" + round);
                return out;
            }
            case 9: {
                int device = in.readInt(), sub = in.readShort(), cat = in.readShort();
                String text = in.readUTF(), pageKey = in.readUTF();
                int pageSize = in.readByte();
                log("MEDIA_LIST", "device=" + device + " sub=" + sub + " cat=" + cat + " text=\"" + text
                        + "\" key=\"" + pageKey + "\" pageSize=" + pageSize);
                return s == null ? NO_SESSION : one(mediaPage(sub, cat, text, pageKey, pageSize));
            }
            case 10: {
                int id = in.readInt();
                log("MEDIA_INFO", "id=" + id);
                if (s == null)
                    return NO_SESSION;
                for (Media m : CATALOGUE) {
                    if (m.id == id) {
                        int kb = (GameServer.MEDIA.getOrDefault(m.file, new byte[0]).length + 1023) / 1024;
                        // The picture: the wallpaper itself, or a small cover for the other items.
                        byte[] pic = m.file.endsWith(".png") ? GameServer.MEDIA.get(m.file)
                                : GameServer.png(40, 40, new java.awt.Color(0x90a0c0), new java.awt.Color(0x304060));
                        return one(new Msg(24).i(1).u(m.name).u(m.description).i(pic.length).bytes(pic).i(kb)
                                .u("http://" + HOST + "/media/" + m.file).i(m.type));
                    }
                }
                return one(new Msg(24).i(0));
            }
            case 11:
            case 13:
            case 14: {
                int id = in.readInt(), kind = type == 11 ? -1 : in.readInt();
                log(type == 11 ? "FRIEND_REMOVE" : type == 13 ? "FRIEND_ADD" : "FRIEND_FLAG",
                        "player=" + id + (type == 11 ? "" : " kind=" + kind));
                if (s == null)
                    return NO_SESSION;
                Map<Integer, Integer> friends = s.acc.friends;
                if (type == 11)
                    friends.remove(id);
                else if (type == 14 || friends.containsKey(id))
                    friends.replace(id, kind);
                else if (friends.size() < FRIENDS_MAX && id != s.acc.id)
                    friends.put(id, kind);
                else
                    GameServer.log("  not added (own id or list full)");
                GameServer.log("  friends of " + s.acc.login + ": " + friends);
                return List.of();
            }
            case 12: {
                int skin = in.readInt();
                log("SAVE_SKIN", "skin=" + skin);
                if (s == null)
                    return NO_SESSION;
                s.acc.skin = skin;
                return List.of();
            }
            case 15:
                log("WALLET", "");
                return s == null ? NO_SESSION : one(new Msg(33).i(s.acc.real).i(s.acc.virtual));
            case 16: {
                int w = in.readShort(), h = in.readShort();
                log("ENTER_LOBBY", "screen=" + w + "x" + h);
                return one(s == null ? new Msg(3).i(0).i(0) : loginData(s));
            }
            case 17: {
                int city = in.readByte();
                long n = sessions.values().stream().filter(o -> o.city == city && !o.idle).count();
                log("POPULATION", "city=" + city + " -> " + n);
                return s == null ? NO_SESSION : one(new Msg(29).i((int) n));
            }
            case 18: {
                log("MAKES", "");
                Msg m = new Msg(27).b(MAKES.length);
                for (String[] make : MAKES)
                    m.u(make[0]);
                return one(m);
            }
            case 19: {
                String make = in.readUTF();
                log("MODELS", "make=\"" + make + "\"");
                String[] models = Arrays.stream(MAKES).filter(mk -> mk[0].equals(make)).findFirst()
                        .orElse(new String[] {make});
                Msg m = new Msg(28).s(models.length - 1);
                for (int i = 1; i < models.length; i++) {
                    String[] idModel = models[i].split(":", 2);
                    m.i(Integer.parseInt(idModel[0])).u(idModel[1]);
                }
                return one(m);
            }
            case 20: {
                String phone = in.readUTF();
                int value = in.readInt();
                log("RECOMMEND", "phone=\"" + phone + "\" value=" + value + " (an invite SMS would go to " + phone + ")");
                return List.of();
            }
            case 21: {
                boolean real = in.readBoolean();
                log("QUIZ_OPEN", "real=" + real);
                QuizSession qs = openQuizSession(real);
                Msg m = new Msg(22).l(qs.id);
                return one(s == null ? m.i(-1) : top(qs, m.i(s.acc.attempts)));
            }
            case 22: {
                boolean real = in.readBoolean();
                long id = in.readLong();
                log("QUIZ_JOIN", "real=" + real + " quizSession=" + id);
                if (s == null)
                    return NO_SESSION;
                QuizSession qs = quizSessions.stream().filter(q -> q.id == id && q.real == real).findFirst()
                        .orElse(null);
                Account a = s.acc;
                int res = qs == null ? 0 : a.attempts <= 0 ? -2 : (real ? a.real : a.virtual) < 1 ? -1 : 1;
                if (res != 1) {
                    GameServer.log("  refused: " + res);
                    return one(new Msg(14).i(res));
                }
                leaveQuiz(s);
                a.attempts--;
                if (real)
                    a.real--;
                else
                    a.virtual--;
                Quiz q = new Quiz();
                q.qs = qs;
                s.quiz = q;
                return one(new Msg(14).i(1).i(a.real).i(a.virtual).l(qs.id).i(0).i(QUIZ_LEN)
                        .b(q.hints).b(q.skips).b(q.doubles).b(q.attacks));
            }
            case 23: {
                int item = in.readByte(), target = in.readInt();
                log("QUIZ_ITEM", "item=" + item + " target=" + target);
                return s == null ? NO_SESSION : one(useItem(s, item, target));
            }
            case 24: {
                int qId = in.readInt(), answer = in.readByte();
                log("QUIZ_ANSWER", "question=" + qId + " answer=" + answer);
                return s == null ? NO_SESSION : answer(s, qId, answer);
            }
            case 25:
                log("QUIZ_LEAVE", "");
                if (s != null)
                    leaveQuiz(s);
                return List.of();
            case 26: {
                long latest = quizSessions.stream().filter(q -> q.open).mapToLong(q -> q.id).min().orElse(0);
                log("HISCORE_LAST", "-> oldest open quiz session " + latest);
                return one(new Msg(19).l(latest));
            }
            case 27: {
                long id = in.readLong();
                log("HISCORE_WINNERS", "quizSession=" + id);
                QuizSession qs = quizSessions.stream().filter(q -> q.id == id).findFirst().orElse(null);
                Msg m = new Msg(20);
                for (boolean real : new boolean[] {false, true}) {
                    List<Map.Entry<Integer, Integer>> ranked = qs == null || qs.real != real ? List.of()
                            : ranked(qs).subList(0, Math.min(5, qs.scores.size()));
                    m.i(ranked.size());
                    for (Map.Entry<Integer, Integer> e : ranked)
                        m.u(name(e.getKey()) + " " + e.getValue()).i(e.getValue());
                }
                return one(m);
            }
            case 28: {
                long first = in.readLong(), last = in.readLong();
                long lo = Math.min(first, last), hi = Math.max(first, last);
                // Results exist once a session is over (someone answered its last question).
                List<Long> ids = quizSessions.stream().filter(q -> !q.open && q.id >= lo && q.id <= hi)
                        .map(q -> q.id).limit(40).collect(Collectors.toList());
                log("HISCORE_RANGE", first + ".." + last + " -> " + ids);
                Msg m = new Msg(21).b(ids.size());
                for (long id : ids)
                    m.l(id);
                return one(m);
            }
            default:
                throw new IOException("unknown request type " + type + "; the rest of the body cannot be split");
        }
    }

    /** Reply 5 describing s, as the others' MapView.updatePlayer takes it. */
    private static byte[] player(Session s) throws IOException {
        return new Msg(5).i(s.acc.id).u(s.acc.login).b(s.x).b(s.y).b(s.pose).i(s.acc.skin).bytes();
    }

    private List<Session> othersOnMap(Session s) {
        return sessions.values().stream().filter(o -> o != s && !o.idle && o.city == s.city && o.map == s.map)
                .collect(Collectors.toList());
    }

    private String name(int playerId) {
        Account a = accountsById.get(playerId);
        return a == null ? "player" + playerId : a.login;
    }

    /** Reply 3, field order as GameController reads it. */
    private Msg loginData(Session s) throws IOException {
        Account a = s.acc;
        Msg m = new Msg(3).i(s.sid).i(s.key).i(a.skin).u("http://" + HOST + "/maps/").u("London 1")
                .i(a.real).i(a.virtual).s(a.friends.size());
        for (Map.Entry<Integer, Integer> f : a.friends.entrySet()) {
            m.u(name(f.getKey())).i(f.getKey()).b(f.getValue());
        }
        m.i(SUBCATEGORIES.length);
        for (Object[] sub : SUBCATEGORIES) {
            m.i((Integer) sub[0]).u((String) sub[1]).i((Integer) sub[2]);
        }
        m.i(TYPES.length - 1);
        for (int t = 1; t < TYPES.length; t++) {
            m.i(t).u(TYPES[t]);
        }
        m.i(CATEGORIES.length);
        for (int c = 0; c < CATEGORIES.length; c++) {
            m.i(c + 1).u(CATEGORIES[c]);
        }
        String[] items = {"Next question", "Hint", "Skip", "Double", "Attack"};
        m.i(items.length);
        for (int i = 0; i < items.length; i++) {
            m.i(i + 1).u(items[i]);
        }
        m.i(STRINGS.length);
        for (Object[] str : STRINGS) {
            m.i((Integer) str[0]).u((String) str[1]);
        }
        m.b(2).u("london").s(112).s(96).i(LONDON).i(0).u("paris").s(150).s(120).i(2).i(0);
        return m;
    }

    /**
     * Reply 9: results sorted by name. An empty key starts at the first page; a positive page size
     * gives the names after the key, a negative one the names before it, nearest first (MediaCentre
     * then takes the last row as its new previous key).
     */
    private Msg mediaPage(int sub, int cat, String text, String key, int pageSize) throws IOException {
        String t = text.toLowerCase(Locale.ROOT);
        List<Media> found = Arrays.stream(CATALOGUE)
                .filter(m -> m.cat == cat && (sub == 0 || m.sub == sub)
                        && (t.isEmpty() || (m.name + " " + m.description).toLowerCase(Locale.ROOT).contains(t)))
                .sorted(Comparator.comparing(Media::name)).collect(Collectors.toList());
        int size = Math.max(1, Math.abs(pageSize));
        List<Media> page;
        if (key.isEmpty()) {
            page = found.stream().limit(size).collect(Collectors.toList());
        } else if (pageSize > 0) {
            page = found.stream().filter(m -> m.name.compareTo(key) > 0).limit(size).collect(Collectors.toList());
        } else {
            List<Media> before = found.stream().filter(m -> m.name.compareTo(key) < 0).collect(Collectors.toList());
            Collections.reverse(before);
            page = before.stream().limit(size).collect(Collectors.toList());
        }
        GameServer.log("  " + found.size() + " match(es), page: "
                + page.stream().map(Media::name).collect(Collectors.joining(", ")));
        Msg m = new Msg(9).i(found.size()).i(0);
        boolean firstPage = key.isEmpty() && !found.isEmpty();
        m.i(firstPage ? 1 : 0);
        if (firstPage) {
            m.i(found.get(0).id).u(found.get(0).name);
        }
        m.i(page.size());
        for (Media media : page) {
            m.i(media.id).u(media.name).b(1);
        }
        return m;
    }

    private QuizSession openQuizSession(boolean real) {
        for (QuizSession qs : quizSessions) {
            if (qs.open && qs.real == real) {
                return qs;
            }
        }
        QuizSession qs = new QuizSession();
        qs.id = ++nextQuizId;
        qs.real = real;
        quizSessions.add(qs);
        GameServer.log("  new quiz session " + qs.id + (real ? " (real money)" : " (virtual money)"));
        return qs;
    }

    private static List<Map.Entry<Integer, Integer>> ranked(QuizSession qs) {
        List<Map.Entry<Integer, Integer>> list = new ArrayList<>(qs.scores.entrySet());
        list.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed());
        return list;
    }

    /** Appends the top player of the session: int id (-1 none), then UTF name and int score. */
    private Msg top(QuizSession qs, Msg m) throws IOException {
        List<Map.Entry<Integer, Integer>> ranked = ranked(qs);
        if (ranked.isEmpty()) {
            return m.i(-1);
        }
        Map.Entry<Integer, Integer> best = ranked.get(0);
        return m.i(best.getKey()).u(name(best.getKey())).i(best.getValue());
    }

    /** Reply 16 with the current question, or a negative code. */
    private Msg question(Session s) throws IOException {
        Quiz q = s.quiz;
        Question qu = QUESTIONS[q.current];
        Msg m = new Msg(16).i(q.current).b(8).u(qu.text);
        for (int i = 0; i < 4; i++) {
            boolean hidden = q.hinted && i != qu.correct && i != (qu.correct + 1) % 4;
            m.u(hidden ? "-" : qu.answers[i]);
        }
        m.b(QUIZ_LEN - q.asked).b(q.hints).b(q.skips).b(q.doubles).b(q.attacks);
        return top(q.qs, m);
    }

    private void nextQuestion(Quiz q) {
        if (q.pool.isEmpty()) {
            for (int i = 0; i < QUESTIONS.length; i++) {
                q.pool.add(i);
            }
            Collections.shuffle(q.pool, random);
        }
        q.current = q.pool.remove(0);
        q.answered = false;
        q.hinted = false;
        q.doubled = false;
    }

    /**
     * Request 23, sent from the client's item list: after an answer, every item brings the next
     * question; 2-5 (the lifelines of reply 3's item table) then act on it: hint hides two wrong
     * answers, skip swaps it for another, double scores it twice, attack takes up to 10 points from
     * the target.
     */
    private Msg useItem(Session s, int item, int target) throws IOException {
        Quiz q = s.quiz;
        if (q == null || item < 1 || item > 5) {
            return new Msg(16).i(-3);
        }
        if (q.over) {
            return new Msg(16).i(-1);
        }
        if (item == 5 && target == s.acc.id) {
            return new Msg(16).i(-4);
        }
        if (q.answered) {
            q.asked++;
            nextQuestion(q);
        }
        switch (item) {
            case 2:
                if (q.hints > 0) {
                    q.hints--;
                    q.hinted = true;
                }
                break;
            case 3:
                if (q.skips > 0) {
                    q.skips--;
                    nextQuestion(q);
                }
                break;
            case 4:
                if (q.doubles > 0) {
                    q.doubles--;
                    q.doubled = true;
                }
                break;
            case 5:
                Integer theirs = q.qs.scores.get(target);
                if (q.attacks > 0 && theirs != null) {
                    int taken = Math.min(10, theirs);
                    q.attacks--;
                    q.qs.scores.put(target, theirs - taken);
                    for (Session o : sessions.values()) {
                        if (o.acc.id == target && o.quiz != null && o.quiz.qs == q.qs) {
                            o.quiz.score = Math.max(0, o.quiz.score - taken);
                        }
                    }
                    q.score += taken;
                    q.qs.scores.merge(s.acc.id, q.score, Math::max);
                    GameServer.log("  " + s.acc.login + " took " + taken + " points from " + name(target));
                }
                break;
            default:
                break;
        }
        GameServer.log("  question " + q.asked + "/" + QUIZ_LEN + ": " + QUESTIONS[q.current].text()
                + (q.hinted ? " (hint)" : "") + (q.doubled ? " (double)" : ""));
        return question(s);
    }

    /** Request 24: scores the answer; 17 status 0 (the client then asks for the next question), or 17 status 1 at the end. */
    private List<byte[]> answer(Session s, int qId, int answer) throws IOException {
        Quiz q = s.quiz;
        if (q == null || q.over || q.answered || qId != q.current) {
            return one(new Msg(17).b(-1));
        }
        q.answered = true;
        boolean right = QUESTIONS[qId].correct == answer;
        if (right) {
            q.score += q.doubled ? 20 : 10;
        }
        q.qs.scores.merge(s.acc.id, q.score, Math::max);
        GameServer.log("  " + (right ? "right" : "wrong") + ", score " + q.score + " after " + q.asked + "/" + QUIZ_LEN);
        if (q.asked >= QUIZ_LEN) {
            q.over = true;
            q.qs.open = false;
            GameServer.log("  game over for " + s.acc.login + " in quiz session " + q.qs.id);
            return one(new Msg(17).b(1));
        }
        return one(new Msg(17).b(0));
    }

    private void leaveQuiz(Session s) {
        if (s.quiz != null && s.quiz.asked > 0 && !s.quiz.over) {
            s.quiz.qs.scores.merge(s.acc.id, s.quiz.score, Math::max);
        }
        s.quiz = null;
    }
}
