/*
 * Drives a story battle in the running MIDlet by painting frames and injecting keys, then checks
 * the static state of BattleScene, Tank, Projectile and the save values. firstTurn,
 * untilPlayerTurn and untilComputerTurn step frames up to a cap until play reaches a known point,
 * so each test starts from a selected tank in phase 0. The tests then set fields directly, such as
 * fuel in state[4], enemy life in state[7] or the turn start time. This reaches edge cases faster
 * than play would.
 */
package game.core;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 4 and 11: a story battle's turns, shots, items, the clock, its results and the end. */
public class BattleTest extends MidletTest {

    /**
     * Empty because MidletTest's constructor does the setup: it stops the canvas thread, seeds the
     * random source with 7 and creates the off-screen Graphics that frames paint on.
     */
    public BattleTest() throws Exception {
    }

    /**
     * Confirms the chapter's unit selection with the left soft key and steps to the first player
     * turn; the tank returned is BattleScene.selectedUnit at that moment.
     */
    static Tank firstTurn() {
        newStoryGame();
        press(LEFT_SOFT);
        return untilPlayerTurn();
    }

    @Test
    public void playerWalksOnFuelAimsSwitchesAndFires() {
        Tank tank = firstTurn();
        int x = tank.posX;
        int fuel = tank.state[4];
        hold(RIGHT, 4);
        hold(RIGHT, 4);
        assertTrue(tank.posX != x);
        assertTrue(tank.state[4] < fuel);
        // With fuel forced to 0, holding right must raise BattleScene.showNotice instead of moving
        // the tank.
        tank.state[4] = 0;
        hold(RIGHT, 2);
        assertTrue(BattleScene.showNotice);
        tank.state[4] = 30;
        int angle = tank.state[1];
        press(UP);
        assertTrue(tank.state[1] > angle);
        frames(1);
        // Key 1 sets state[11] to 1 before firing.
        press(Canvas.KEY_NUM1);
        assertEquals(1, tank.state[11]);
        // Holding 5 for 12 frames and then 4 more frames lets the shot leave: the tank is then
        // frozen, a projectile of kind 0 is live and the selected unit is no longer a tank.
        hold(Canvas.KEY_NUM5, 12);
        frames(4);
        assertTrue(tank.frozen);
        assertTrue(Projectile.activeCounts[0] > 0);
        assertFalse(BattleScene.isTank(BattleScene.selectedUnit));
        assertNotSame(tank, untilComputerTurn());
    }

    /** Plays frames until a computer tank has the turn. */
    static Tank untilComputerTurn() {
        for (int i = 0; i < 2000; i++) {
            frames(1);
            Unit unit = BattleScene.selectedUnit;
            // A tank whose state[9] is non-zero counts as the computer's, and untilPlayerTurn
            // takes state[9] == 0 as the player's.
            if (BattleScene.phase == 0 && BattleScene.isTank(unit) && ((Tank) unit).state[9] != 0) {
                return (Tank) unit;
            }
        }
        // After 2000 frames without such a turn the test fails; the return is only there for the
        // compiler.
        fail("no computer turn");
        return null;
    }

    @Test
    public void computerAimsFiresAndTheTurnComesBack() {
        Tank tank = firstTurn();
        press(Canvas.KEY_STAR);
        Tank enemy = untilComputerTurn();
        boolean fired = false;
        // Allows up to 600 frames for the computer to aim; a live projectile in activeCounts[0]
        // counts as its shot.
        for (int i = 0; i < 600 && !fired; i++) {
            frames(1);
            fired = Projectile.activeCounts[0] > 0;
        }
        assertTrue(fired);
        // With both tanks having acted, the turn that comes back is in round 2.
        assertSame(tank, untilPlayerTurn());
        assertEquals(2, BattleScene.roundNumber);
    }

    @Test
    public void itemMenuUsesTheItemInTheSlot() {
        newStoryGame();
        press(Canvas.KEY_NUM5);
        press(RIGHT);
        press(RIGHT);
        press(Canvas.KEY_NUM5);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        // The key presses in the unit selection must leave item 2 in the tank's first skill slot,
        // as skillSlots[0] shows.
        Tank tank = untilPlayerTurn();
        assertEquals(2, tank.skillSlots[0]);
        int fuel = tank.state[4];
        // Pound opens the item menu in phase 6, and key 1 uses slot 0, returning to phase 0 and
        // emptying the slot to -1.
        press(Canvas.KEY_POUND);
        assertEquals(6, BattleScene.phase);
        press(Canvas.KEY_NUM1);
        assertEquals(0, BattleScene.phase);
        assertEquals(-1, tank.skillSlots[0]);
        // The item adds INIT_UNIT_INFO[2][3] to fuel, capped at unitData[spriteId][2]; e.g. fuel
        // 20, a gain of 15 and a cap of 30 end at 30, not 35.
        assertEquals(Math.min(fuel + Tank.INIT_UNIT_INFO[2][3], Tank.unitData[tank.spriteId][2]), tank.state[4]);
    }

    @Test
    public void starAndTheClockEndTheTurn() {
        Tank tank = firstTurn();
        press(Canvas.KEY_STAR);
        assertEquals(3, BattleScene.phase);
        untilComputerTurn();
        assertSame(tank, untilPlayerTurn());
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(3);
        // Moving the turn start 31000 ms back makes the next frame find the clock run out while 5
        // is still held, so turnTimer is 0 and the phase is 3, the same phase star gives.
        BattleScene.turnStartTime -= 31000;
        frames(1);
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertEquals(0, BattleScene.turnTimer);
        assertEquals(3, BattleScene.phase);
        assertFalse(BattleScene.transitionActive);
    }

    @Test
    public void winningShowsTheDialogResultAndNextChapter() {
        firstTurn();
        Tank enemy = (Tank) BattleScene.units[1];
        // Enemy life is set to exactly 40 percent of its maximum, which checkWinCondition treats
        // as a win; e.g. a maximum of 150 gives 60.
        enemy.state[7] = Tank.unitData[enemy.spriteId][5] * 40 / 100;
        press(Canvas.KEY_STAR);
        for (int i = 0; i < 100 && BattleScene.phase != 8; i++) {
            frames(1);
        }
        assertEquals(0, BattleScene.outcome);
        // dialogState[1] advances as untilState presses 5 through the dialog, so a higher value
        // shows that lines were read.
        int line = BattleScene.dialogState[1];
        untilState(16);
        assertTrue(BattleScene.dialogState[1] > line);
        // Save value 2 starts at 2000 and grows by rewards[0], save value 0 becomes 1 and save
        // value 6 becomes positive.
        assertEquals(2000 + GameCanvas.rewards[0], GameMIDlet.getSaveValue(2));
        assertEquals(1, GameMIDlet.getSaveValue(0));
        assertTrue(GameMIDlet.getSaveValue(6) > 0);
        press(RIGHT_SOFT);
        until(35, 50);
        assertEquals(1, GameCanvas.level);
    }

    /** Plays frames, reading dialogs through, until the canvas reaches the state. */
    static void untilState(int state) {
        // In state 10 with phase 8 each step presses 5 to read on; otherwise it paints one frame,
        // with 2000 steps as the cap.
        for (int i = 0; i < 2000 && canvas.state != state; i++) {
            if (canvas.state == 10 && BattleScene.phase == 8) {
                press(Canvas.KEY_NUM5);
            } else {
                frames(1);
            }
        }
        assertEquals(state, canvas.state);
    }

    @Test
    public void losingShowsTheDefeatScreen() {
        Tank tank = firstTurn();
        // Life 0 and a released slot take the player's tank out, so ending the turn leads to state
        // 18, and the right soft key there goes straight to state 4.
        tank.state[7] = 0;
        BattleScene.releaseUnit(tank.unitIndex);
        press(Canvas.KEY_STAR);
        untilState(18);
        press(RIGHT_SOFT);
        assertEquals(4, canvas.state);
    }

    @Test
    public void theLastChapterEndsOnTheEndScreen() {
        toMenu();
        // Save value 0 at 5 makes continue (label 10) open chapter index 5, whose win leads on to
        // state 20 instead of the unit selection.
        GameMIDlet.setSaveValue(0, 5);
        choose(1);
        choose(10);
        until(35, 50);
        press(LEFT_SOFT);
        untilPlayerTurn();
        // With slots 3 to 5 released, skipping the turn leads to state 16, the same state the win
        // test reaches; state 20 then returns to state 4 within 40 frames.
        for (int slot = 3; slot < 6; slot++) {
            BattleScene.releaseUnit(slot);
        }
        ((Tank) BattleScene.selectedUnit).skipTurn();
        untilState(16);
        press(RIGHT_SOFT);
        assertEquals(20, canvas.state);
        until(4, 40);
    }

    @Test
    public void backgroundOffDrawsAFlatColour() {
        toMenu();
        // Label 4 switches the background off before labels 1 and 9 start the story game.
        choose(4);
        choose(1);
        choose(9);
        until(35, 50);
        press(LEFT_SOFT);
        untilPlayerTurn();
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Frames now paint into an image the test can read back.
        screen = image.getGraphics();
        frames(1);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 100, 30, 1, 1);
        // With the background off, the pixel at (100, 30) is exactly
        // backgroundColors[levelTable[0]]; the mask drops the alpha byte.
        assertEquals(BattleScene.backgroundColors[GameCanvas.levelTable[0]], pixel[0] & 0xFFFFFF);
        // The in-battle menu's label 15 and then label 0 switch the background back on, so the
        // same pixel no longer has the flat colour.
        press(LEFT_SOFT);
        choose(15);
        choose(0);
        frames(1);
        image.getRGB(pixel, 0, 1, 100, 30, 1, 1);
        assertTrue(BattleScene.backgroundColors[GameCanvas.levelTable[0]] != (pixel[0] & 0xFFFFFF));
    }
}
