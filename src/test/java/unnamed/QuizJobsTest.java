/*
 * Drives london1 through the quiz on its map with JUnit tests run in name order, checking both the
 * screens and the requests written to AppHarness.log. toMap enters the map once and reuses it.
 * moneyList, chooseMoney, question and answer step through the quiz dialogs, each waiting for the
 * app's state before returning. count tallies log entries, so a wait can tell that a new request
 * went out. The tests build on each other: virtual money goes 200, 199, 198 across tests a and b,
 * and the session b keeps is the one c lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quiz jobs: IQuiz from its place and its menu, the money rows, ten questions with a lifeline, the
 * kept sessions and their results and winners, and the ball game from its place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizJobsTest {

    /**
     * The harness's shared log. It grows for the whole class, so checks compare counts before and
     * after an action instead of looking for a single entry.
     */
    static final StringBuffer log = AppHarness.log;

    @BeforeClass
    public static void startApp() throws Exception {
        AppHarness.start();
    }

    static GameScreen2 map() {
        return GameMain.menuScreen;
    }

    /** Logs london1 in and walks into london, once per class. */
    static void toMap() {
        // Screen 3 is the map, so a test that follows one ending on the map keeps its position.
        if (AppHarness.screen() == 3) {
            return;
        }
        AppHarness.toGameMenu();
        AppHarness.choose(0x1400, 0x1400, 20);
        AppHarness.widget(32768);
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitForScreen(3);
        // Also waits for the soft keys to unlock, or the next menu key could be dropped.
        AppHarness.waitFor("the map", () -> GameScreen2.board != null && !GameMain.initialized && !GameMain.softKeyLocked);
    }

    /** From the IQuiz intro: Go, and the money list it opens. */
    static ListBox moneyList() {
        AppHarness.waitFor("the intro", () -> map().subScreen instanceof TooltipPanel);
        // LEFT then fire chooses Go. A null return means an alert opened instead of the money
        // list, as when both balances are zero in test d.
        AppHarness.action(Canvas.LEFT);
        AppHarness.fire();
        AppHarness.waitFor("the money list", () -> map().popupMenu != null || map().subScreen instanceof AlertDialog);
        return map().popupMenu;
    }

    /** Chooses the money row; returns the quiz once its attempts panel is up. */
    static QuizGameScreen chooseMoney(int row) {
        // Counts rows down from the top, so it relies on the list opening with its first row
        // selected.
        for (int i = 0; i < row; i++) {
            AppHarness.action(Canvas.DOWN);
        }
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the attempts panel", () -> map().subScreen instanceof QuizGameScreen
                && AppHarness.field(map().subScreen, "dialog") instanceof TooltipPanel);
        return (QuizGameScreen) map().subScreen;
    }

    static Object dialog(QuizGameScreen quiz) {
        return AppHarness.field(quiz, "dialog");
    }

    /** Waits for a question panel and returns its text. */
    static String question(QuizGameScreen quiz) {
        AppHarness.waitFor("a question", () -> dialog(quiz) instanceof TooltipPanel && !GameMain.softKeyLocked);
        return AppHarness.text(dialog(quiz));
    }

    /** Answers the open question with key 1-4 and OK; returns once the verdict is in. */
    static void answer(QuizGameScreen quiz, int key) {
        question(quiz);
        // Counts the answers logged so far, so the wait sees this new one. Key 1-4 is sent as
        // KEY_NUM1-4 and logged as answer=key-1; for example, key 2 logs answer=1. The wait also
        // passes while soft keys stay locked once gameOver is set.
        int asked = count("QUIZ_ANSWER");
        AppHarness.key(Canvas.KEY_NUM0 + key);
        AppHarness.fire();
        AppHarness.waitFor("the verdict", () -> count("QUIZ_ANSWER") > asked && !(dialog(quiz) instanceof TooltipPanel)
                && (!GameMain.softKeyLocked || (Boolean) AppHarness.field(quiz, "gameOver")));
        assertTrue(log.substring(log.lastIndexOf("QUIZ_ANSWER")).contains("answer=" + (key - 1)));
    }

    /**
     * Each search resumes one character after the last hit, so overlapping occurrences would each
     * be counted.
     */
    static int count(String text) {
        int n = 0;
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void a_iquizSpawnOpensTheQuizAndAGameLeftBeforeItsEndHasNoResults() {
        toMap();
        // The quiz hall's one link is the IQuiz spawn: fire there asks i-quiz or winners.
        AppHarness.walkTo(5, 2);
        AppHarness.fire();
        AppHarness.waitFor("i-quiz or winners", () -> map().subScreen instanceof AlertDialog);
        AppHarness.fire();
        moneyList();
        QuizGameScreen quiz = chooseMoney(1);
        // The open carries the app's session, so the stand-in answers for this player.
        AppHarness.waitForLog(String.format("sid=%-11s QUIZ_OPEN       real=false", GameMain.sessionId));
        AppHarness.action(Canvas.LEFT);
        AppHarness.fire();
        answer(quiz, 2);
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.waitFor("Quit IQuiz ?", () -> dialog(quiz) instanceof AlertDialog);
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
        AppHarness.waitForLog("QUIZ_LEAVE");

        // Row 1 of menu 33032 asks for the results of the left game's session. The range id..id
        // returns [] because the game ended before its last question.
        AppHarness.menu(33032, 1);
        AppHarness.waitFor("no results", () -> map().subScreen instanceof AlertDialog);
        long id = (Long) AppHarness.field(quiz, "sessionId");
        AppHarness.waitForLog("HISCORE_RANGE   " + id + ".." + id + " -> []");
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
    }

    @Test
    public void b_quizJoinsKeepsTheIdAndPlaysTenQuestionsWithALifeline() {
        toMap();
        AppHarness.menu(33032, 0);
        // The real balance is 20. Virtual went from 200 to 199 when test a paid for its game.
        assertEquals("Real : 20|Virtual : 199", AppHarness.rows(moneyList()));
        QuizGameScreen quiz = chooseMoney(1);
        assertTrue(AppHarness.text(dialog(quiz)).contains("Attempts left: 4"));
        assertEquals("london1", quiz.topPlayerBox.getItem(0).name);
        AppHarness.action(Canvas.LEFT);
        AppHarness.fire();
        assertTrue(question(quiz).contains("Question 1 "));
        // The question's timer starts full, 8 of 8.
        assertEquals(8, quiz.subTurn);
        long id = (Long) AppHarness.field(quiz, "sessionId");
        // Joining the same session again keeps one entry; virtual money paid for the game.
        assertEquals("[" + id + "]", java.util.Arrays.toString(QuizGameScreen.loadHiScores()));
        assertEquals(198, GameMain.virtualMoney);
        answer(quiz, 1);
        // Hint, from the list: the next question comes with two answers hidden.
        AppHarness.action(Canvas.DOWN);
        AppHarness.fire();
        assertTrue(question(quiz).contains("Question 2 "));
        assertEquals(2, java.util.Arrays.stream(quiz.answers).filter("-"::equals).count());
        assertEquals(1, quiz.hintCount);
        answer(quiz, 3);
        AppHarness.action(Canvas.UP);
        for (int q = 3; q <= 10; q++) {
            AppHarness.fire();
            assertTrue(question(quiz).contains("Question " + q + " "));
            // Keys cycle through 1 + q % 4: question 3 gets 4, question 4 gets 1, question 5 gets
            // 2.
            answer(quiz, 1 + q % 4);
        }
        AppHarness.waitFor("the game over", () -> dialog(quiz) instanceof AlertDialog);
        AppHarness.action(Canvas.RIGHT);
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
    }

    @Test
    public void c_gamesResultsListTheKeptSessionAndShowItsWinners() {
        toMap();
        // The session test b kept.
        String id = QuizGameScreen.loadHiScores()[0];
        AppHarness.menu(33032, 1);
        AppHarness.waitFor("the sessions", () -> map().popupMenu != null && !GameMain.softKeyLocked);
        AppHarness.waitForLog("HISCORE_RANGE   " + id + ".." + id + " -> [" + id + "]");
        assertEquals(id, AppHarness.rows(map().popupMenu));
        AppHarness.key(AppHarness.SOFT_LEFT);
        AppHarness.waitFor("the winners", () -> map().subScreen instanceof TooltipPanel);
        AppHarness.waitForLog("HISCORE_WINNERS quizSession=" + id);
        assertTrue(AppHarness.text(map().subScreen).contains("Virtual money london1 "));
        AppHarness.fire();
        AppHarness.waitFor("the map", () -> map().subScreen == null);
        assertFalse(GameMain.softKeyLocked);

        // Last results: no session is open any more, so every kept one is listed.
        AppHarness.menu(33032, 2);
        // The log shows no quiz session still open, so every kept session appears in the list.
        AppHarness.waitForLog("HISCORE_LAST    -> oldest open quiz session 0");
        AppHarness.waitFor("the sessions", () -> map().popupMenu != null && !GameMain.softKeyLocked);
        assertEquals(id, AppHarness.rows(map().popupMenu));
        AppHarness.key(AppHarness.SOFT_RIGHT);
        AppHarness.waitFor("the list to close", () -> map().popupMenu == null);
    }

    @Test
    public void d_theBalancesDecideTheMoneyRowsAndTheGameTheFirstRowOpens() {
        toMap();
        int real = GameMain.realMoney, virtual = GameMain.virtualMoney;
        try {
            // With no real money only the Virtual row is offered, and row 0 opens a virtual-money
            // quiz. With both balances at 0 an alert replaces the list. The finally block restores
            // both balances.
            GameMain.realMoney = 0;
            AppHarness.menu(33032, 0);
            assertEquals("Virtual : 198", AppHarness.rows(moneyList()));
            int opened = count("QUIZ_OPEN       real=false");
            chooseMoney(0);
            AppHarness.waitFor("a virtual-money quiz", () -> count("QUIZ_OPEN       real=false") == opened + 1);
            AppHarness.fire();
            AppHarness.waitFor("the map", () -> map().subScreen == null);

            GameMain.virtualMoney = 0;
            AppHarness.menu(33032, 0);
            assertNull(moneyList());
            assertTrue(map().subScreen instanceof AlertDialog);
            AppHarness.fire();
            AppHarness.waitFor("the map", () -> map().subScreen == null);
        } finally {
            GameMain.realMoney = real;
            GameMain.virtualMoney = virtual;
        }
    }

    @Test
    public void e_pongTileOpensTheBallGameAndTheArrowsMoveThePaddle() {
        toMap();
        AppHarness.walkTo(3, 2);
        AppHarness.fire();
        AppHarness.waitFor("the ball game", () -> map().subScreen instanceof BallGame);
        BallGame pong = (BallGame) map().subScreen;
        // Copies the ball's position, so the check at the end can see that it moved on both axes
        // while the paddle was being moved.
        Vec2 ball = new Vec2(pong.ballPos.horizontal, pong.ballPos.vertical);
        AppHarness.action(Canvas.RIGHT);
        // RIGHT puts the paddle at a positive x, and LEFT then moves it back below that value.
        int right = pong.paddleX;
        assertTrue(right > 0);
        AppHarness.action(Canvas.LEFT);
        assertTrue(pong.paddleX < right);
        assertTrue(pong.ballPos.horizontal != ball.horizontal && pong.ballPos.vertical != ball.vertical);
    }
}
