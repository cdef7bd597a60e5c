package game.core;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

/**
 * Base of the tests that drive the running MIDlet. The canvas's own frame loop is stopped, and
 * the test paints frames and presses keys itself, so every run takes the same steps.
 */
@RunWith(InMidlet.class)
public abstract class MidletTest {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** Set by InMidlet to the MIDlet started for this test. */
    public static GameMIDlet midlet;

    static GameCanvas canvas;
    static Graphics screen;

    public MidletTest() throws Exception {
        if (midlet != null) {
            canvas = midlet.canvas;
            canvas.thread = null;
            Thread.sleep(200);
            GameMIDlet.random.setSeed(7);
            screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    /** Presses and releases a key around one frame. */
    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /** Paints frames until the canvas reaches the state, failing after max frames. */
    static void until(int state, int max) {
        for (int i = 0; i < max && canvas.state != state; i++) {
            frames(1);
        }
        if (canvas.state != state) {
            fail("state " + canvas.state + " after " + max + " frames, wanted " + state);
        }
    }

    /** From the start through the splash screens and the title to the main menu. */
    static void toMenu() {
        until(4, 200);
    }

    /** Moves the menu cursor to the entry showing menuLabels[label] and chooses it. */
    static void choose(int label) {
        int[] items = canvas.menuPage == 0 ? GameMIDlet.mainMenuItems
                : canvas.menuPage == 1 ? GameMIDlet.storyMenuItems : GameMIDlet.versusMenuItems;
        for (int i = 0; i < items.length && items[canvas.cursor] != label; i++) {
            press(DOWN);
        }
        if (items[canvas.cursor] != label) {
            fail("no menu entry " + GameMIDlet.menuLabels[label]);
        }
        press(Canvas.KEY_NUM5);
    }

    /** 新的游戏 from the start to the unit selection of chapter 1. */
    static void newStoryGame() {
        toMenu();
        choose(1);
        choose(9);
        until(35, 50);
    }

    /**
     * Plays frames until a player's tank may act, reading dialogs through with 5 and leaving the
     * objectives screen with the right soft key.
     */
    static Tank untilPlayerTurn() {
        for (int i = 0; i < 3000 && canvas.state != 4; i++) {
            Unit unit = BattleScene.selectedUnit;
            if (canvas.state == 36) {
                press(RIGHT_SOFT);
            } else if (canvas.state == 10 && BattleScene.phase == 8) {
                press(Canvas.KEY_NUM5);
            } else if (canvas.state == 10 && BattleScene.phase == 0 && BattleScene.isTank(unit)
                    && ((Tank) unit).state[9] == 0 && !((Tank) unit).frozen) {
                return (Tank) unit;
            } else {
                frames(1);
            }
        }
        fail("no player turn: state " + canvas.state + " phase " + BattleScene.phase);
        return null;
    }

    /** Holds a key down for the given frames. */
    static void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
    }
}
