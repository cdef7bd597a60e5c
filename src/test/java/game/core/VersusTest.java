/*
 * playVersus starts a versus battle from menu entry 2 and the given label. It checks each slot's
 * state[8] and its side in state[9]: the first half of the slots is side 0. It then releases the
 * other half and skips the turn, expecting outcome 0 and a return to state 4.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: 1 VS 1 and 2 VS 2 on a random battlefield, back to the menu when one side is gone. */
public class VersusTest extends MidletTest {

    public VersusTest() throws Exception {
    }

    static void playVersus(int label, int units) {
        toMenu();
        choose(2);
        choose(label);
        until(10, 50);
        assertEquals(units, BattleScene.unitCount);
        for (int slot = 0; slot < units; slot++) {
            Tank tank = (Tank) BattleScene.units[slot];
            // With 2 units, slots 0 and 1 get 6 and 8; with 4 units, slots 0..3 get 6, 7, 8 and 9.
            assertEquals(units == 2 ? 6 + 2 * slot : 6 + slot, tank.state[8]);
            assertEquals(slot < units / 2 ? 0 : 1, tank.state[9]);
        }
        Tank tank = untilPlayerTurn();
        for (int slot = units / 2; slot < units; slot++) {
            BattleScene.releaseUnit(slot);
        }
        tank.skipTurn();
        // At most 100 frames pass while the canvas stays in state 10.
        for (int i = 0; i < 100 && canvas.state == 10; i++) {
            frames(1);
        }
        assertEquals(0, BattleScene.outcome);
        assertEquals(4, canvas.state);
    }

    @Test
    public void oneVersusOne() {
        playVersus(12, 2);
    }

    @Test
    public void twoVersusTwo() {
        playVersus(13, 4);
    }
}
