/*
 * Drives the game through MidletTest's key and menu helpers, then checks the canvas state, the
 * save values and BattleScene's unit table after each step. Each test first starts a story game or
 * reaches the menu, so save values feed the chapter that is loaded and the battle that follows.
 * warning reads the canvas's private feedbackState by reflection, because the shop tests need its
 * value.
 */
package game.core;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 8, 9, 10, 12, 13 and 17: starting a story battle, the shop, pausing and leaving it. */
public class StoryTest extends MidletTest {

    public StoryTest() throws Exception {
    }

    @Test
    public void newGameResetsTheSaveAndStartsChapterOne() {
        // Non-default save values, so the asserts below prove that a new game overwrites slot 0
        // with 0 and slot 2 with 2000.
        GameMIDlet.setSaveValue(0, 4);
        GameMIDlet.setSaveValue(2, 9999);
        newStoryGame();
        assertEquals(0, GameCanvas.level);
        assertEquals(2000, GameMIDlet.getSaveValue(2));
        assertEquals(0, GameMIDlet.getSaveValue(0));
        assertEquals(2, BattleScene.unitCount);
        press(LEFT_SOFT);
        assertEquals(10, canvas.state);
        assertSame(BattleScene.units[0], untilPlayerTurn());
    }

    @Test
    public void continueStartsAtTheSavedChapter() {
        toMenu();
        GameMIDlet.setSaveValue(0, 3);
        GameMIDlet.setSaveValue(2, 5000);
        choose(1);
        choose(10);
        until(35, 50);
        assertEquals(3, GameCanvas.level);
        assertEquals(5000, GameMIDlet.getSaveValue(2));
        assertEquals(4, BattleScene.unitCount);
        assertEquals(3, ((Tank) BattleScene.units[1]).state[8]);
    }

    @Test
    public void shopBuysSellsWarnsAndLeaves() {
        newStoryGame();
        Tank tank = (Tank) BattleScene.units[0];
        press(Canvas.KEY_NUM5);
        assertEquals(34, canvas.state);
        press(Canvas.KEY_NUM5);
        assertEquals(0, tank.skillSlots[0]);
        // Buying item 0 takes its price, INIT_UNIT_INFO[0][0], from the 2000 in save slot 2.
        assertEquals(2000 - Tank.INIT_UNIT_INFO[0][0], GameMIDlet.getSaveValue(2));
        press(RIGHT);
        press(Canvas.KEY_NUM5);
        // With item 1 selected, the purchase is refused with warning 0 and slot 1 stays -1.
        assertEquals("money short", 0, warning());
        assertEquals(-1, tank.skillSlots[1]);
        // With 10000 to spend, the next two presses buy item 1 into slots 1 and 2.
        GameMIDlet.setSaveValue(2, 10000);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertEquals(1, tank.skillSlots[2]);
        press(Canvas.KEY_NUM5);
        assertEquals("no free slot", 1, warning());
        press(LEFT_SOFT);
        assertTrue(canvas.inSlots);
        press(Canvas.KEY_NUM5);
        assertEquals(-1, tank.skillSlots[0]);
        // The balance is 10000 less two item-1 prices plus the full item-0 price refunded by the
        // sale.
        assertEquals(10000 - 2 * Tank.INIT_UNIT_INFO[1][0] + Tank.INIT_UNIT_INFO[0][0], GameMIDlet.getSaveValue(2));
        // Slot 0 was just emptied, so selling it again gives warning 2.
        press(Canvas.KEY_NUM5);
        assertEquals("empty slot", 2, warning());
        press(RIGHT_SOFT);
        assertEquals(35, canvas.state);
    }

    @Test
    public void objectivesPauseKeepsTheTurnClock() throws Exception {
        newStoryGame();
        press(LEFT_SOFT);
        untilPlayerTurn();
        long start = BattleScene.turnStartTime;
        press(RIGHT_SOFT);
        assertEquals(36, canvas.state);
        Thread.sleep(300);
        press(RIGHT_SOFT);
        assertEquals(10, canvas.state);
        // The 300 ms spent paused moves turnStartTime forward, so the pause does not count against
        // the turn.
        assertTrue(BattleScene.turnStartTime - start >= 300);
    }

    @Test
    public void leaveForTheMenuAndResume() {
        newStoryGame();
        press(LEFT_SOFT);
        Tank tank = untilPlayerTurn();
        press(LEFT_SOFT);
        assertEquals(4, canvas.state);
        assertEquals(0, canvas.cursor);
        // Cursor 0 of the menu resumes the same battle, with the same tank to move.
        choose(0);
        assertEquals(10, canvas.state);
        assertSame(tank, untilPlayerTurn());
    }

    @Test
    public void hidingOrPausingDuringABattleDropsToTheMenu() throws Exception {
        newStoryGame();
        press(LEFT_SOFT);
        untilPlayerTurn();
        canvas.hideNotify();
        assertEquals(4, canvas.state);
        choose(0);
        // After choose(0) returns to the battle, pauseApp drops to the menu just as hideNotify
        // did.
        midlet.pauseApp();
        assertEquals(4, canvas.state);
        assertEquals(0, canvas.cursor);
    }

    /** The shop's warning: shopLabels[12 + n], -1 for none. */
    static int warning() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("feedbackState");
            field.setAccessible(true);
            // Any reflection failure is rethrown unchecked below, so the calling test fails.
            return field.getInt(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
