/*
 * Runs one quiz game screen. It lays out a top panel (a top player list and a money label) and a
 * bottom list of items and lifelines, sends a start request as soon as it is built, and then
 * reacts to server messages and queued commands. handleNetworkMessage reads join replies,
 * questions, answer results and attempt info from the stream, updates the counters and shows at
 * most one overlay in the dialog field. present drains GameMain.messageQueue and turns commands
 * into join, answer, item and quit requests. GameMain.softKeyLocked is set before each request and
 * cleared by most replies; while it is set it blocks list input and animates the wait spinner in
 * render. Joined high-score ids are kept in the HiScores record store, where record 1 is an index
 * holding a count byte followed by four bytes per stored record id.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the Scene and the DataHandler, and passes itself twice to every AlertDialog it
 * creates; the constructor loads images and sends a network request, so building it starts a game
 * exchange.
 */
public final class QuizGameScreen implements Scene, DataHandler {

    static {
        int[][] colorTable = {{7192596, 26}, {16770048, 20}, {14916884, 13}, {12915218, 6}};
    }


    /**
     * Holds the current top player: size is that player's id, or 0 when none is known, and label
     * is the name; sendAnswer sends size as its second value.
     */
    public EntryInfo topPlayer;

    private GameImage background;
    /**
     * Row ids are the value fields of GameMain.items; row state 3 marks a row that present will
     * act on.
     */
    public ListBox answerList;

    private Graphics graphics = null;
    /**
     * The single overlay, either an alert or a question panel; while set it takes key presses and
     * releases ahead of the lists, and render paints it last so it sits on top.
     */
    private Scene dialog = null;
    private WidgetContainer topButtons = null;
    private WidgetContainer bottomButtons = null;

    public ListBox topPlayerBox;
    public boolean joined;
    /**
     * Horizontal offset into the timer icon strip, stepped by 35 pixels per rendered frame: 0, 35,
     * ..., 280, then 315 exceeds 281 and wraps to 0.
     */
    private int timerFrame;

    /**
     * Top player id as sent by the server, where -1 means no name or score follows in the stream.
     */
    private int topPlayerId;
    /**
     * Question id from the last question message, -1 before any; it is sent back together with
     * selectedAnswer.
     */
    private int currentQuestion;
    /**
     * Chosen answer index, kept in 0 to 3 by onKeyPressed and reset to 0 for each new question.
     */
    private int selectedAnswer;
    /**
     * Id read from the attempts message and echoed in the join request sent for the Play command.
     */
    private long sessionId;
    private String topPlayerName;
    /**
     * Set when the server reports the end of a game; while true, question, answer and join replies
     * and command 65810 are ignored until a new join clears it.
     */
    private boolean gameOver;
    /**
     * Game type flag sent with each start request.
     */
    private boolean singlePlayer;

    public String[] answers;
    /**
     * Timer progress from the question message; render draws subTurn * timerStep pixels of the
     * timer bar.
     */
    public byte subTurn;
    /**
     * Remaining uses of items[1] to items[4] in that order, as read from the join and question
     * messages; updateAnswerList turns them into row labels.
     */
    public byte hintCount;
    public byte skipCount;
    public byte doubleCount;
    public byte lifelineCount;
    /**
     * Attempts reported by the attempts message; -1 means no top player data follows and the
     * prompt shows 1 instead.
     */
    public int attemptsLeft;
    public int questionsDone;
    /**
     * Total questions, 10 until the join reply says otherwise; the shown question number is
     * questionCount - questionsDone.
     */
    public int questionCount;
    /**
     * Width of one timer-bar step, an eighth of the bar image, so subTurn 8 draws the whole bar; a
     * 48-pixel image would give 6 pixels per step.
     */
    public int timerStep;

    private GameImage logo;
    private GameImage okIcon;
    private GameImage quitIcon;
    private GameImage timerIcon;
    private GameImage timerBar;
    private TextInputField scoreLabel;

    /**
     * Builds the layout below the logo and sends the start request with the game type; the reply
     * arrives later through handleNetworkMessage.
     */
    public QuizGameScreen(boolean single) {
        timerFrame = 35;
        topPlayerBox = null;
        answerList = null;
        joined = false;
        gameOver = false;
        selectedAnswer = 0;
        currentQuestion = -1;
        subTurn = 0;
        lifelineCount = 1;
        questionCount = 10;
        questionsDone = 0;
        timerStep = 0;
        answers = null;
        topPlayer = new EntryInfo();
        scoreLabel = null;
        background = null;
        okIcon = null;
        quitIcon = null;
        timerIcon = null;
        timerBar = null;
        singlePlayer = single;
        // Cached text with key 19 becomes the bottom list's title.
        String lifelineText = (String) GameMain.sessionCache.get(new Integer(19));
        background = GameImage.loadImage("background");
        okIcon = GameImage.loadImage("ok");
        quitIcon = GameImage.loadImage("quit");
        timerIcon = GameImage.loadImage("timer");
        timerBar = GameImage.loadImage("iQuizTime");
        timerStep = timerBar.width / 8;

        int topMargin = 0;
        logo = GameImage.loadImage("logo_beta");
        // Everything under the logo is shifted down by its height plus 20 pixels, so a 30-pixel
        // logo puts the top player list at y 90.
        topMargin = logo.height + 20;

        topButtons = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x301);
        bottomButtons = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x341);
        topPlayerBox = topButtons.addListBox(4096, this, "Top Player", 12288, 120, 40 + topMargin, 230, 30, 230, 33, 3076);
        scoreLabel = topButtons.addTextField(4608, 201, 19 + topMargin, 78, 4);
        // The list's height fills down to 100 pixels above the bottom: with topMargin 50 it starts
        // at y 128 and is 170 pixels tall.
        answerList = bottomButtons.addListBox(4352, this, lifelineText, 12544, 120, 78 + topMargin, 230, 320 - (100 + topMargin), 230, 320 - (100 + topMargin), 68868);
        // The TIME and MONEY captions sit 17 pixels apart inside the frame that render draws at
        // logoY + 1.
        topButtons.addButtonWithBounds(9, topMargin + 4, "TIME", 0, new Rect(6, 4 + topMargin, 91, 18));
        topButtons.addButtonWithBounds(9, topMargin + 21, "MONEY", 0, new Rect(6, 21 + topMargin, 91, 33));

        // Adds a row for every item; updateAnswerList later relabels or removes rows for items 1
        // to 4, which is why the join reply rebuilds the whole list first.
        for (int i = 0; i < GameMain.items.length; i++) {
            answerList.addItem(GameMain.items[i].label, 14871794, 18, null, GameMain.items[i].value, 0, 3, 7, GameImage.loadImage("signs"), 0);
        }

        // Gives the item list focus inside the bottom container.
        bottomButtons.selectById(4352);

        try {
            // Keys stay locked until the reply arrives; if the send throws, the lock is released
            // so input is not left blocked.
            GameMain.softKeyLocked = true;
            GameMain.networkSession.sendBoolean(singlePlayer);
        } catch (Exception e) {
            GameMain.softKeyLocked = false;
            System.out.println((new StringBuffer()).append("sendQuizGameStatistic ").append(e.toString()).toString());
        }
    }

    /**
     * Releases the dialog, both lists and the bottom container; after this, setGraphics must not
     * be called because it dereferences the nulled containers.
     */
    public final void dispose() {
        background = null;
        okIcon = null;
        quitIcon = null;
        timerIcon = null;
        timerBar = null;
        topButtons = null;
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
        if (topPlayerBox != null) {
            topPlayerBox.dispose();
            topPlayerBox = null;
        }
        if (answerList != null) {
            answerList.dispose();
            answerList = null;
        }
        scoreLabel = null;
        if (bottomButtons != null) {
            bottomButtons.dispose();
            bottomButtons = null;
        }
    }

    /**
     * Returns true only when a stored entry's bytes, read as a string, equal player exactly.
     * Record 1 is the index: its first byte is the entry count and each following four bytes name
     * a record to read, with the cursor starting at 1. A missing store makes openRecordStore
     * throw, which lands in the outer catch and gives false; an empty store also gives false.
     */
    private static boolean isInHiScores(String player) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HiScores", false);
            if (rs == null) {
                return false;
            }
            int count = rs.getNumRecords();
            if (count == 0) {
                return false;
            }
            try {
                byte[] header = rs.getRecord(1);
                int numEntries = header[0];
                IntHolder cursor = new IntHolder(1);

                for (int i = 0; i < numEntries; i++) {
                    byte[] data = rs.getRecord(BinaryMath.readInt(header, cursor));
                    String entry = new String(data);
                    // On the first match the store is closed before returning, so later entries
                    // are never read.
                    if (entry.compareTo(player) == 0) {
                        try {
                            if (rs != null) {
                                rs.closeRecordStore();
                            }
                            return true;
                        } catch (Exception ex1) {
                            System.out.println("ex1");
                            return false;
                        }
                    }
                }
            } catch (Exception ex2) {
                System.out.println("ex2");
                // Every failure path closes the store before returning false.
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception ex3) {
                    System.out.println("ex3");
                }
                return false;
            }
        } catch (Exception ex) {
            System.out.println("bu1");
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex4) {
                System.out.println("ex4");
            }
            return false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex5) {
            System.out.println("ex5");
        }
        return false;
    }

    /**
     * Appends player as a new record and adds its id to the index in record 1, unless the same
     * text is already stored.
     */
    private void saveHiScore(String player) {
        RecordStore rs = null;
        try {
            if (isInHiScores(player)) {
                return;
            }
            rs = RecordStore.openRecordStore("HiScores", true);
            int recordCount = rs.getNumRecords();
            byte[] playerBytes = player.getBytes();
            byte[] header = null;
            // A fresh store gets a header with count 0 as its first record, which RMS numbers 1,
            // so record 1 becomes the index.
            if (recordCount == 0) {
                header = new byte[1];
                header[0] = 0;
                rs.addRecord(header, 0, header.length);
            }
            // The cursor starts at 1 to skip the count byte.
            IntHolder offsetCursor = new IntHolder(1);
            byte[] data = rs.getRecord(1);
            byte numEntries = data[0];
            // Drop entries from the front of the index while there are more than 40 records
            if (recordCount > 40) {
                // recordCount includes the index record. Each pass deletes the record named by the
                // first index slot, then copies the rest of the index left by four bytes into a
                // shorter array and lowers the count: with 42 records, two passes delete two
                // entries and leave 40.
                while (recordCount > 40) {
                    int offset = BinaryMath.readInt(data, offsetCursor);
                    rs.deleteRecord(offset);
                    byte[] temp = new byte[data.length - 4];
                    System.arraycopy(data, 5, temp, 1, data.length - 5);
                    temp[0] = --numEntries;
                    recordCount--;
                    data = temp;
                }
                rs.setRecord(1, data, 0, data.length);
            }
            // The index is reread because the trim may have replaced it.
            data = rs.getRecord(1);
            numEntries = data[0];
            int recordNum = rs.addRecord(playerBytes, 0, playerBytes.length);
            byte[] newData = new byte[data.length + 4];
            System.arraycopy(data, 0, newData, 0, data.length);
            // The new id goes right after the last slot: with 3 entries it occupies bytes 13 to 16
            // of the 17-byte array.
            int recordBytePos = numEntries * 4 + 1;
            byte[] recordBytes = BinaryMath.toBytes(recordNum);
            // The toBytes elements are copied in reverse order, element 3 first, into the slot
            // that readInt later reads.
            newData[recordBytePos] = recordBytes[3];
            newData[recordBytePos + 1] = recordBytes[2];
            newData[recordBytePos + 2] = recordBytes[1];
            newData[recordBytePos + 3] = recordBytes[0];
            // The count byte is raised only after the slot is filled, then the whole index is
            // written back.
            newData[0]++;
            rs.setRecord(1, newData, 0, newData.length);
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("BeginWrite:").append(ex.toString()).toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("beg write exc Close!!!!");
            }
        }
    }

    /**
     * Returns the stored entries in index order, or null when the store is missing or empty. The
     * array is sized from the count byte before reading, so if a record read fails the method
     * still returns it with the unread slots left null.
     */
    public static String[] loadHiScores() {
        RecordStore rs = null;
        String[] scores = null;

        try {
            rs = RecordStore.openRecordStore("HiScores", false);
            if (rs == null) {
                return null;
            }
            int count = rs.getNumRecords();
            if (count == 0) {
                return null;
            }
            try {
                byte[] header = rs.getRecord(1);
                int numEntries = header[0];
                scores = new String[numEntries];
                IntHolder cursor = new IntHolder(1);

                for (int i = 0; i < numEntries; i++) {
                    byte[] data = rs.getRecord(BinaryMath.readInt(header, cursor));
                    String entry = new String(data);
                    scores[i] = entry;
                }
            } catch (Exception ex2) {
                System.out.println((new StringBuffer()).append("lipa :").append(ex2.toString()).toString());
            }
        } catch (Exception ex) {
            System.out.println("bu2");
        } finally {
            // The return inside finally makes scores the result of every path that reaches it,
            // including the early returns of null above.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                return scores;
            } catch (Exception ex4) {
                System.out.println("ex7");
            }
        }
        return null;
    }

    /**
     * Syncs the rows for items 1 to 4 with their counts: a zero count removes the row, otherwise
     * the label becomes the item label plus " (xN)", so a count of 2 ends in " (x2)". State 3 is
     * given for a positive count and 2 for a negative one, and present only acts on rows in state
     * 3. items[0] is left as added.
     */
    private void updateAnswerList() {
        if (hintCount == 0) {
            answerList.removeRow(GameMain.items[1].value);
        } else {
            answerList.updateRow(GameMain.items[1].value, (new StringBuffer()).append(GameMain.items[1].label).append(" (x").append(hintCount).append(")").toString(), hintCount > 0 ? 3 : 2);
        }

        if (skipCount == 0) {
            answerList.removeRow(GameMain.items[2].value);
        } else {
            answerList.updateRow(GameMain.items[2].value, (new StringBuffer()).append(GameMain.items[2].label).append(" (x").append(skipCount).append(")").toString(), skipCount > 0 ? 3 : 2);
        }
        if (doubleCount == 0) {
            answerList.removeRow(GameMain.items[3].value);
        } else {
            answerList.updateRow(GameMain.items[3].value, (new StringBuffer()).append(GameMain.items[3].label).append(" (x").append(doubleCount).append(")").toString(), doubleCount > 0 ? 3 : 2);
        }
        if (lifelineCount == 0) {
            answerList.removeRow(GameMain.items[4].value);
        } else {
            // The items[4] row is selectable only when a top player is known and that player's
            // name differs from the board name. The id check comes first, and topPlayer.size becomes
            // nonzero only in branches that also assign topPlayerName, so compareTo never sees a
            // null there.
            int state = lifelineCount > 0 && topPlayer.size != 0 && GameScreen2.board.name.compareTo(topPlayerName) != 0
                ? 3
                : 2;
            answerList.updateRow(GameMain.items[4].value, (new StringBuffer()).append(GameMain.items[4].label).append(" (x").append(lifelineCount).append(")").toString(), state);
        }
    }

    /**
     * Replaces each '$' and the digit after it with an argument, where '1' (code 49) picks args[0]
     * and '2' picks args[1]; other characters are copied. For example "$1 left" with args {"3"}
     * gives "3 left".
     */
    private static String formatMessage(String template, String[] args) {
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '$') {
                result = (new StringBuffer()).append(result).append(args[template.charAt(++i) - 49]).toString();
            } else {
                result = (new StringBuffer()).append(result).append(c).toString();
            }
        }
        return result;
    }

    /**
     * Dispatches on the message type; every branch reads the stream in the exact field order the
     * server writes, so reads must not be reordered. An exception from the reads ends in a catch
     * that only logs a line.
     */
    public final void handleNetworkMessage(byte type, DataInputStream stream) {
        try {
            switch (type) {
                case 14: // Join reply
                    if (gameOver) {
                        return;
                    }
                    // A positive result means the join succeeded; zero or negative results show an
                    // alert instead.
                    try {
                        int result = stream.readInt();
                        if (result > 0) {
                            System.out.println("Join");
                            // Fields are read in stream order: two money values, a high-score id,
                            // an ignored int, the question count, then four item counts.
                            GameMain.realMoney = stream.readInt();
                            GameMain.virtualMoney = stream.readInt();
                            joined = true;
                            long hiscoreId = stream.readLong();
                            stream.readInt(); // ignored
                            questionCount = stream.readInt();
                            hintCount = stream.readByte();
                            skipCount = stream.readByte();
                            doubleCount = stream.readByte();
                            lifelineCount = stream.readByte();
                            // The list is cleared and refilled because earlier updateAnswerList
                            // calls may have removed rows for items whose count was zero.
                            answerList.clear();
                            for (int i = 0; i < GameMain.items.length; i++) {
                                answerList.addItem(GameMain.items[i].label, 14871794, 18, null, GameMain.items[i].value, 0, 3, 7, GameImage.loadImage("signs"), 0);
                            }
                            bottomButtons.selectById(4352);
                            updateAnswerList();
                            // The high-score id is stored as its decimal text, so isInHiScores
                            // keeps the same id from being stored twice.
                            saveHiScore((new StringBuffer()).append("").append(hiscoreId).toString());
                            // Keys stay locked and a request is sent with item byte 1 and value 0,
                            // the same call sendAnswer uses.
                            GameMain.softKeyLocked = true;
                            GameMain.networkSession.sendIntByteInt(GameMain.sessionId, (byte) 1, 0);
                            scoreLabel.text = (new StringBuffer()).append("").append(GameMain.realMoney).toString();
                            return;
                        }
                        // For -2 and -1 the alert text comes from cached keys 7 and 8, each with
                        // its own width and flags; any other result shows the centered tag alone
                        // with width 0.
                        String msg = "<ADJUST CENTER>";
                        int width = 0;
                        int flags = 0;
                        if (result == -2) {
                            flags = 16;
                            width = 336;
                            msg = (new StringBuffer()).append(msg).append((String) GameMain.sessionCache.get(new Integer(7))).append(" ").toString();
                        }
                        if (result == -1) {
                            flags = 8;
                            width = 288;
                            msg = (new StringBuffer()).append(msg).append((String) GameMain.sessionCache.get(new Integer(8))).toString();
                        }
                        AlertDialog dlg = new AlertDialog(120, 160, 115, msg, width, flags | 4, this, this);
                        dlg.setGraphics(graphics);
                        dlg.nextState = -2;
                        if (dialog != null) {
                            dialog.dispose();
                        }
                        dialog = dlg;
                        return;
                    } catch (Exception ex) {
                        System.out.println("ex8");
                        return;
                    }
                    
                // A negative status is an error or the end of the game; otherwise it is the id of
                // the next question.
                case 16: // Next question
                    {
                        if (gameOver) {
                            return;
                        }
                        int status = stream.readInt();
                        if (status < 0) {
                            String errorMsg = "";
                            switch (status) {
                                // -1 ends the game: keys stay locked, the timer bar is emptied and
                                // later game messages are ignored.
                                case -1:
                                    {
                                        GameMain.softKeyLocked = true;
                                        subTurn = 0;
                                        gameOver = true;
                                        AlertDialog dlg = new AlertDialog(120, 160, 115, "<ADJUST CENTER>The game is over. If you want to play next game, press YES ", 320, 20, this, this);
                                        dlg.setGraphics(graphics);
                                        dlg.nextState = -2;
                                        dialog = dlg;
                                        return;
                                    }
                                case -2:
                                    errorMsg = "attempts left = 0 for selected game type ";
                                    break;
                                case -3:
                                    errorMsg = "bad game type ";
                                    break;
                                case -4:
                                    errorMsg = "you can't kill yourself (your player_id = wod_player_id) ";
                                    break;
                            }
                            // Statuses below -4 reach this alert with an empty message.
                            AlertDialog dlg = new AlertDialog(120, 160, 115, (new StringBuffer()).append("<ADJUST CENTER>").append(errorMsg).toString(), 288, 12, this, this);
                            dlg.setGraphics(graphics);
                            dlg.nextState = -2;
                            dialog = dlg;
                            return;
                        }
                        // Keys are unlocked so the player can answer.
                        GameMain.softKeyLocked = false;
                        currentQuestion = status;
                        subTurn = stream.readByte();
                        System.out.println((new StringBuffer()).append("m_subTurn : ").append(subTurn).toString());
                        String question = stream.readUTF();
                        answers = new String[4];
                        for (int i = 0; i < 4; i++) {
                            answers[i] = new String(stream.readUTF());
                        }
                        // questionsDone, the four item counts and the top player id follow the
                        // answers in this order.
                        questionsDone = stream.readByte();
                        hintCount = stream.readByte();
                        skipCount = stream.readByte();
                        doubleCount = stream.readByte();
                        lifelineCount = stream.readByte();
                        topPlayerId = stream.readInt();
                        // The top player is cleared first so a message without one does not leave
                        // the previous id selectable; the name and an ignored int follow only when
                        // the id is not -1.
                        topPlayer.size = 0;
                        if (topPlayerId != -1) {
                            topPlayerName = stream.readUTF();
                            stream.readInt(); // ignored
                            // The box is cleared before adding, so it shows only the current top
                            // player.
                            topPlayerBox.clear();
                            topPlayerBox.addItem(topPlayerName, 14871794, 18, null, topPlayerId, 0, 0, 0, null, 0);
                            topPlayer.size = topPlayerId;
                            topPlayer.label = topPlayerName;
                        }
                        updateAnswerList();
                        // Question panel with the four answers, the first one highlighted
                        TooltipPanel tooltip = new TooltipPanel(new Rect(7, 10, 233, 270), "IQuiz",
                            (new StringBuffer()).append("<ADJUST CENTER> Question ").append(questionCount - questionsDone).append(" <LR ><ADJUST LEFT>")
                                .append(question).append(" <LR > <BACKCOLOR 85a0c3>1. ")
                                .append(answers[0]).append(" <LR ><BACKCOLOR c0c9d5>2. ")
                                .append(answers[1]).append(" <LR ><BACKCOLOR c0c9d5>3. ")
                                .append(answers[2]).append(" <LR ><BACKCOLOR c0c9d5>4. ")
                                .append(answers[3]).append(" ").toString(),
                            0, true, 65584, GameImage.loadImage("iquiz_logo1"));
                        // The question panel draws the first answer in the highlight color and the
                        // other three in the plain one, matching the selectedAnswer of 0 set
                        // below.
                        tooltip.setGraphics(graphics);
                        tooltip.addButton(4896, "ok", 50);
                        tooltip.setButtonColor(0xC0C9D5, 1);
                        tooltip.setButtonColor(0xC0C9D5, 2);
                        tooltip.setButtonColor(0xC0C9D5, 3);
                        if (dialog != null) {
                            dialog.dispose();
                        }
                        dialog = tooltip;
                        selectedAnswer = 0;
                        return;
                    }
                // Status 0 with answers still to come unlocks keys and waits for the next
                // question; -1 reports an error; any other status ends the game.
                case 17: // Answer reply
                    {
                        if (gameOver) {
                            return;
                        }
                        byte status = stream.readByte();
                        if (dialog != null) {
                            dialog.dispose();
                        }
                        dialog = null;

                        // The status 0 shortcut is not taken when questionCount - questionsDone
                        // equals 10, for example a count of 10 with 0 done, so that case ends the
                        // game like the other statuses.
                        if (status == 0 && questionCount - questionsDone != 10) {
                            GameMain.softKeyLocked = false;
                            return;
                        }
                        if (status == -1) {
                            GameMain.softKeyLocked = false;
                            AlertDialog dlg = new AlertDialog(120, 160, 115, "<ADJUST CENTER> player not joined or bad question ID ", 288, 12, this, this);
                            dlg.setGraphics(graphics);
                            dlg.nextState = -2;
                            dialog = dlg;
                            return;
                        }
                        GameMain.softKeyLocked = true;
                        subTurn = 0;
                        gameOver = true;
                        AlertDialog dlg = new AlertDialog(120, 160, 115, "<ADJUST CENTER>The game is over. If you want to play next game, press YES ", 320, 20, this, this);
                        dlg.setGraphics(graphics);
                        dlg.nextState = -2;
                        dialog = dlg;
                        return;
                    }
                // Type 18 has no effect in either case.
                case 18: 
                    if (gameOver) {
                        return;
                    }
                    return;
                // Builds the start prompt. sessionId is kept for the later join request, and the
                // top player fields are read only when attemptsLeft is not -1 and then only when
                // their id is not -1.
                case 22: // Attempts left and top player, with Play / Cancel
                    {
                        sessionId = stream.readLong();
                        attemptsLeft = stream.readInt();
                        topPlayer.size = 0;
                        int topScore = 0;
                        if (attemptsLeft != -1) {
                            topPlayerId = stream.readInt();
                            if (topPlayerId != -1) {
                                topPlayerName = stream.readUTF();
                                topScore = stream.readInt();
                                topPlayer.size = topPlayerId;
                                topPlayer.label = topPlayerName;
                                topPlayerBox.clear();
                                topPlayerBox.addItem(topPlayerName, 14871794, 18, null, topPlayerId, 0, 0, 0, null, 0);
                            }
                        }
                        // Cached text 6 is the attempts line; its $1 receives the attempt count,
                        // or 1 when attemptsLeft is -1.
                        String msg = (String) GameMain.sessionCache.get(new Integer(6));
                        String[] params = new String[2];
                        String text = "<BACKCOLOR 85a0c3><ADJUST CENTER> ";
                        if (attemptsLeft != -1) {
                            params[0] = (new StringBuffer()).append("").append(attemptsLeft).toString();
                            msg = formatMessage(msg, params);
                            text = (new StringBuffer()).append(text).append(msg).append(" ").toString();
                            if (topPlayerId != -1) {
                                text = (new StringBuffer()).append(text).append("<LR > <LR > ").toString();
                                // Cached text 23 takes the top score as $1 and the player name as
                                // $2.
                                msg = (String) GameMain.sessionCache.get(new Integer(23));
                                params[0] = (new StringBuffer()).append("").append(topScore).toString();
                                params[1] = (new StringBuffer()).append("").append(topPlayerName).toString();
                                msg = formatMessage(msg, params);
                                text = (new StringBuffer()).append(text).append(msg).append(" ").toString();
                            }
                        } else {
                            params[0] = "1";
                            msg = formatMessage(msg, params);
                            text = (new StringBuffer()).append(text).append(msg).append(" ").toString();
                        }
                        // Cached text 24 closes the prompt after two line breaks.
                        text = (new StringBuffer()).append(text).append(" <LR > <LR > ").append((String) GameMain.sessionCache.get(new Integer(24))).toString();
                        // The prompt is a TooltipPanel, so onKeyPressed recolors its buttons as
                        // selection keys are pressed.
                        TooltipPanel tooltip = new TooltipPanel(new Rect(7, 10, 233, 270), "IQuiz", text, 0, true, 168, GameImage.loadImage("iquiz_logo1"));
                        tooltip.setGraphics(graphics);
                        tooltip.addButton(65537, "Cancel", 70);
                        tooltip.addButton(65538, "Play", 30);
                        if (dialog != null) {
                            dialog.dispose();
                        }
                        dialog = tooltip;
                        return;
                    }
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append(" AddCommnad exc : ").append(e.toString()).toString());
        }
    }

    /**
     * Releases go nowhere while keys are locked; otherwise the dialog has priority and the bottom
     * list gets them only after a successful join.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (GameMain.softKeyLocked) {
            return;
        }
        if (dialog != null) {
            dialog.onKeyReleased(keyCode, gameAction);
        } else if (joined && bottomButtons != null && dialog == null) {
            bottomButtons.onKeyReleased(keyCode, gameAction);
        }
    }


    /**
     * Raw data callbacks are ignored by this screen.
     */
    public final void onData(int id, byte[] data) { }


    /**
     * Presses reach an open dialog even while keys are locked, unlike releases.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (dialog != null) {
            dialog.onKeyPressed(keyCode, gameAction);
            if (dialog instanceof TooltipPanel) {
                // For a TooltipPanel, keyCodes 11 to 14 pick answers 0 to 3 directly, while game
                // actions 26 and 27 step the selection up or down with wraparound: up from 0 gives
                // 3 and down from 3 gives 0. The loop then recolors all four buttons so only the
                // selected one is highlighted.
                if (11 == keyCode) {
                    selectedAnswer = 0;
                } else if (12 == keyCode) {
                    selectedAnswer = 1;
                } else if (13 == keyCode) {
                    selectedAnswer = 2;
                } else if (14 == keyCode) {
                    selectedAnswer = 3;
                } else if (26 == gameAction) {
                    selectedAnswer--;
                    if (selectedAnswer < 0) {
                        selectedAnswer = 3;
                    }
                } else if (27 == gameAction) {
                    selectedAnswer++;
                    if (selectedAnswer > 3) {
                        selectedAnswer = 0;
                    }
                }
                TooltipPanel tooltip = (TooltipPanel) dialog;
                for (int i = 0; i < 4; i++) {
                    int color = (selectedAnswer == i) ? 0x85A0C3 : 0xC0C9D5;
                    tooltip.setButtonColor(color, i);
                }
            }
            return;
        }
        if (GameMain.softKeyLocked) {
            return;
        }
        if (joined && bottomButtons != null) {
            // Presses reach the bottom list only after a join, but the 61488 command below is
            // still queued before one.
            bottomButtons.onKeyPressed(keyCode, gameAction);
        }
        // Game action 32 queues command 61488, which present handles as using the selected list
        // row.
        if (gameAction == 32) {
            GameMain.queueMessage(null, 61488);
        }
    }

    /**
     * Container animation runs only after a join; the dialog updates at all times.
     */
    public final void update(long elapsed) {
        if (joined) {
            if (topButtons != null) {
                topButtons.update(elapsed);
            }
            if (bottomButtons != null) {
                bottomButtons.update(elapsed);
            }
        }
        if (dialog != null) {
            dialog.update(elapsed);
        }
    }

    /**
     * Nothing is drawn until setGraphics has supplied a Graphics. Drawing order is background,
     * logo, frame, panels, soft key icons, timer bar, spinner, then dialog, so the dialog is
     * painted over everything.
     */
    public final void render() {
        if (graphics != null) {
            graphics.setFont(GameMain.defaultFont);
            int logoY;
            int footerY;
            int x;
            int i;

            logoY = 0;
            if (background != null) {
                x = 0;
                i = 0;
                // 22 background copies are placed 11 pixels apart, from x 0 to x 231.
                while (i < 22) {
                    background.paintAt(graphics, x, 0, Graphics.TOP | Graphics.LEFT);
                    x += 11;
                    i++;
                }
            }
            if (logo != null) {
                logo.paintAt(graphics, 120, 5, Graphics.TOP | Graphics.HCENTER);
                // logoY is the same offset the constructor used for topMargin, which keeps the
                // frame aligned with the widgets.
                logoY = logo.height + 20;
            }
            WidgetContainer.drawFrame(graphics, 3, logoY + 1, 236, 37, 14871794, 5333104);
            if (topButtons != null) {
                topButtons.render();
            }
            if (bottomButtons != null) {
                bottomButtons.render();
            }
            footerY = logoY;
            if (okIcon != null) {
                // The two icons sit in the bottom corners of a 240 by 320 area.
                okIcon.paintAt(graphics, 0, 320 - okIcon.height, Graphics.TOP | Graphics.LEFT);
            }
            if (quitIcon != null) {
                quitIcon.paintAt(graphics, 240 - quitIcon.width, 320 - quitIcon.height, Graphics.TOP | Graphics.LEFT);
            }
            if (timerBar != null) {
                graphics.setColor(0);
                // A black 48 by 10 backdrop is filled, then subTurn * timerStep pixels of the bar
                // are drawn over it: subTurn 4 with a 6-pixel step shows 24 pixels.
                graphics.fillRect(38, footerY + 6, 48, 10);
                timerBar.paintRegion(graphics, 0, 0, subTurn * timerStep, 10, 0, 38, footerY + 6, Graphics.TOP | Graphics.LEFT);
            }
            // The spinner runs only while waiting for the server, advancing one 35-pixel frame per
            // render call.
            if (timerIcon != null && GameMain.softKeyLocked) {
                timerIcon.paintRegion(graphics, timerFrame, 0, 35, 35, 0, 103, footerY + 143, Graphics.TOP | Graphics.LEFT);
                timerFrame += 35;
                if (timerFrame > 281) {
                    timerFrame = 0;
                }
            }
            if (dialog != null) {
                dialog.render();
            }
        }
    }

    public final void pause() {
    }

    /**
     * Must run before render draws anything; the graphics is also handed to both containers, and
     * dialogs created later take it from the graphics field.
     */
    public final void setGraphics(Graphics g) {
        graphics = g;
        topButtons.graphics = g;
        bottomButtons.graphics = g;
    }

    /**
     * Clears the session and pending work (timer, network queue, reply flag, input ticks) before
     * disconnecting and reconnecting, then replaces any dialog with a disconnect alert.
     */
    private void handleDisconnect() {
        GameMain.sessionId = 0;
        PeriodicTask.cancelTimer();
        GameMain.networkSession.clearQueue();
        GameMain.awaitingReply = false;
        InputSampler.resetTicks();
        GameMain.disconnect();
        GameMain.game.connect(true);
        AlertDialog dlg = new AlertDialog(120, 160, 115, "<ADJUST CENTER>You have been disconnected from server ", 258, 12, this, this);
        dlg.nextState = -2;
        dlg.setGraphics(graphics);
        if (dialog != null) {
            dialog.dispose();
        }
        dialog = dlg;
    }

    /**
     * The items[4] entry is sent only under the same conditions that make its row selectable in
     * updateAnswerList. Every other item is always sent. The item ID goes as a byte, with
     * topPlayer.size as the second value.
     */
    private void sendAnswer() {
        // Any open dialog is closed before sending.
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
        int selectedId = answerList.getSelectedId();
        if ((selectedId == GameMain.items[4].value && lifelineCount > 0 && topPlayer.size != 0 &&
            GameScreen2.board.name.compareTo(topPlayerName) != 0) || (selectedId != GameMain.items[4].value)) {
            try {
                // Keys lock until the reply; the item id is narrowed to a byte for the send.
                GameMain.softKeyLocked = true;
                GameMain.networkSession.sendIntByteInt(GameMain.sessionId, (byte) selectedId, topPlayer.size);
            } catch (Exception e) {
                System.out.println("Exception : renraRaQuestionRequestQuizGame");
            }
        }
    }

    /**
     * Walks the pending commands on each call; several cases return at once, which leaves the
     * remaining entries unhandled in this pass.
     */
    public final void present() {
        if (dialog != null) {
            dialog.present();
        }
        for (byte i = 0; i < GameMain.queueSize; i++) {
            ByteBlock cmd = GameMain.messageQueue[i];
            int code = cmd.type;
            // The session id is set to zero here, before case 65810 below sends with it, and
            // CommandDispatcher is told to select 16.
            if (65810 == code) {
                try {
                    if (65810 != code) {
                        PeriodicTask.cancelTimer();
                        GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
                    }
                    GameMain.sessionId = 0;
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("gs, commands logout ").append(e.toString()).toString());
                }
                CommandDispatcher.getInstance(null).select(16);
            }
            switch (code) {
                case 102:
                    handleDisconnect();
                    return;
                case 61488:
                    try {
                        // The selected row is acted on only when keys are free, no dialog is open
                        // and that row's state is 3.
                        if (GameMain.softKeyLocked || dialog != null || answerList.getItem(answerList.getSelectedIndex()).state != 3) {
                            break;
                        }
                        int sel = answerList.getSelectedId();
                        // items[4] and items[3] first show a confirmation alert with cached text
                        // 10 or 22; any other item is sent at once through sendAnswer.
                        if (sel == GameMain.items[4].value) {
                            String msg = (String) GameMain.sessionCache.get(new Integer(10));
                            AlertDialog dlg = new AlertDialog(120, 160, 115, (new StringBuffer()).append("<ADJUST CENTER>").append(msg).append(" ").toString(), 304, 20, this, this);
                            dlg.setGraphics(graphics);
                            dlg.nextState = -2;
                            if (dialog != null) {
                                dialog.dispose();
                            }
                            dialog = dlg;
                        } else if (sel == GameMain.items[3].value) {
                            String msg = (String) GameMain.sessionCache.get(new Integer(22));
                            AlertDialog dlg = new AlertDialog(120, 160, 115, (new StringBuffer()).append("<ADJUST CENTER>").append(msg).append(" ").toString(), 304, 20, this, this);
                            dlg.setGraphics(graphics);
                            dlg.nextState = -2;
                            if (dialog != null) {
                                dialog.dispose();
                            }
                            dialog = dlg;
                        } else {
                            sendAnswer();
                        }
                    } catch (Exception e) {
                        System.out.println((new StringBuffer()).append("exc ").append(e.toString()).toString());
                    }
                    break;
                // Opens the quit confirmation unless another dialog is already open.
                case 61489:
                    if (dialog != null) {
                        break;
                    }
                    if (dialog == null) {
                        AlertDialog dlg = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Quit IQuiz ? ", 288, 20, this, this);
                        dlg.setGraphics(graphics);
                        dlg.nextState = -2;
                        dialog = dlg;
                    }
                    return;
                // This code and several below unlock keys and hand control back to the menu screen
                // by passing it message type 15.
                case 65705:
                    GameMain.softKeyLocked = false;
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    break;
                // Play: closes the panel, clears gameOver and sends the join request with the
                // session id from the attempts message; the reply arrives as type 14.
                case 65706:
                    try {
                        if (dialog != null) {
                            dialog.dispose();
                        }
                        dialog = null;
                        GameMain.softKeyLocked = true;
                        gameOver = false;
                        GameMain.networkSession.sendTimedFlag(GameMain.sessionId, GameMain.sessionKey, singlePlayer, sessionId);
                    } catch (Exception e) {
                        System.out.println((new StringBuffer()).append("join exc ").append(e.toString()).toString());
                    }
                    break;
                // These codes only close the dialog.
                case 65809:
                case 65825:
                case 65841:
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                    return;
                // Sends the current question id and the selected answer; the result comes back as
                // message 17. Unlike 70480 below, this is skipped once the game has ended.
                case 65810:
                    if (gameOver) {
                        return;
                    }
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                    try {
                        GameMain.softKeyLocked = true;
                        GameMain.networkSession.sendIntIntIntByte(GameMain.sessionId, GameMain.sessionKey, currentQuestion, (byte) selectedAnswer);
                    } catch (Exception e) {
                        System.out.println("ex11");
                    }
                    return;
                case 65826:
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                    GameMain.softKeyLocked = false;
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    return;
                case 65840:
                    GameMain.softKeyLocked = false;
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    return;
                // Sends the selected item, skipped once the game has ended.
                case 65842:
                    if (gameOver) {
                        return;
                    }
                    sendAnswer();
                    return;
                case 65857:
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    GameMain.softKeyLocked = false;
                    break;
                // Resends the start request as the constructor does; on failure keys unlock and
                // the menu takes over.
                case 65858:
                    try {
                        GameMain.softKeyLocked = true;
                        GameMain.networkSession.sendBoolean(singlePlayer);
                    } catch (Exception e) {
                        System.out.println("ex10");
                        GameMain.softKeyLocked = false;
                        if (GameMain.menuScreen != null) {
                            GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                        }
                    }
                    break;
                case 65873:
                    GameMain.softKeyLocked = false;
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    break;
                case 65874:
                    try {
                        GameMain.softKeyLocked = true;
                        GameMain.networkSession.sendBoolean(singlePlayer);
                    } catch (Exception e) {
                        System.out.println("ex12");
                        GameMain.softKeyLocked = false;
                        if (GameMain.menuScreen != null) {
                            GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                        }
                    }
                    break;
                // Sends the answer like 65810, but without the gameOver check.
                case 70480:
                    if (dialog != null) {
                        dialog.dispose();
                    }
                    dialog = null;
                    try {
                        GameMain.softKeyLocked = true;
                        GameMain.networkSession.sendIntIntIntByte(GameMain.sessionId, GameMain.sessionKey, currentQuestion, (byte) selectedAnswer);
                    } catch (Exception e) {
                        System.out.println("ex9");
                    }
                    break;
                case 70482:
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                    GameMain.softKeyLocked = false;
                    if (GameMain.menuScreen != null) {
                        GameMain.menuScreen.handleNetworkMessage((byte) 15, null);
                    }
                    break;
                // Closes the dialog and falls through to default.
                case 131120:
                    if (dialog != null) {
                        dialog.dispose();
                    }
                    dialog = null;
                default:
                    break;
            }
        }
    }

}
