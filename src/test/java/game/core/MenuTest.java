/*
 * Checks the start, the menus and the stored record by stepping frames and keys, then reading
 * canvas fields (state, menuPage, cursor, stepCounter) and GameMIDlet's static tables. A menu
 * entry holds a label index, so a toggle shows up as the entry's label changing; sound switches
 * between 3 and 8, and the background between 4 and 15. Save values reach the record store through
 * saveRecord or on exit. The last test replaces saveData before the menu loads, so the values must
 * be read back from the store.
 */
package game.core;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1 to 7 and 16: the start, the menus and their settings, help, about, exit, the record. */
public class MenuTest extends MidletTest {

    public MenuTest() throws Exception {
    }

    @Test
    public void startShowsSplashesThenTitleThenMenu() {
        // Unit type 3 is loaded by the time state 1 is reached, and each painted frame then raises
        // stepCounter by exactly one.
        until(1, 40);
        assertNotNull(BattleScene.unitTypes[3]);
        int bar = canvas.stepCounter;
        frames(1);
        assertEquals(bar + 1, canvas.stepCounter);
        toMenu();
        assertNotNull(BattleScene.gameFont);
        // The main menu opens with the cursor on entry 1, not 0.
        assertEquals(1, canvas.cursor);
    }

    @Test
    public void menuMovesWrapsAndOpensSubPages() {
        toMenu();
        // Up from entry 1 wraps to the last entry, so entry 0 is never reached on the main page;
        // down then wraps back to 1.
        press(UP);
        assertEquals(GameMIDlet.mainMenuItems.length - 1, canvas.cursor);
        press(DOWN);
        assertEquals(1, canvas.cursor);
        // The left soft key opens page 1 with the cursor at 0; label 14 returns to page 0, and
        // label 2 opens page 2.
        press(LEFT_SOFT);
        assertEquals(1, canvas.menuPage);
        assertEquals(0, canvas.cursor);
        choose(14);
        assertEquals(0, canvas.menuPage);
        choose(2);
        assertEquals(2, canvas.menuPage);
        press(UP);
        assertEquals(GameMIDlet.versusMenuItems.length - 1, canvas.cursor);
        choose(14);
        assertEquals(0, canvas.menuPage);
        // Coming back to the main page puts the cursor on canvas.levelStart.
        assertEquals(canvas.levelStart, canvas.cursor);
    }

    @Test
    public void soundOffIsSavedAndSilences() {
        toMenu();
        choose(3);
        // Choosing label 3 turns sound off: the entry now shows label 8 and save value 1 becomes
        // 0.
        assertEquals(8, GameMIDlet.mainMenuItems[3]);
        assertEquals(0, GameMIDlet.getSaveValue(1));
        GameMIDlet.currentSound = -1;
        // While sound is off, playSound leaves currentSound at -1; once label 8 turns it back on,
        // the same call sets it to 2.
        GameMIDlet.playSound(2, 250);
        assertEquals(-1, GameMIDlet.currentSound);
        choose(8);
        assertEquals(3, GameMIDlet.mainMenuItems[3]);
        assertEquals(1, GameMIDlet.getSaveValue(1));
        GameMIDlet.playSound(2, 250);
        assertEquals(2, GameMIDlet.currentSound);
    }

    @Test
    public void backgroundToggles() {
        toMenu();
        choose(4);
        // Label 4 turns the background off and the entry then shows label 15; choosing 15 turns it
        // back on.
        assertFalse(canvas.backgroundOn);
        assertEquals(15, GameMIDlet.mainMenuItems[4]);
        choose(15);
        assertTrue(canvas.backgroundOn);
        assertEquals(4, GameMIDlet.mainMenuItems[4]);
    }

    @Test
    public void helpPagesOnAndReturns() {
        toMenu();
        choose(5);
        assertEquals(6, canvas.state);
        // The help text has CRLF line breaks; each left soft press moves stepCounter on by 7 and
        // wraps to 0 after 21.
        assertTrue(GameMIDlet.stringText.indexOf("\r\n") > 0);
        int[] starts = {7, 14, 21, 0};
        for (int i = 0; i < starts.length; i++) {
            press(LEFT_SOFT);
            assertEquals(starts[i], canvas.stepCounter);
        }
        press(RIGHT_SOFT);
        assertEquals(4, canvas.state);
        // Leaving help sets GameMIDlet.stringText to null.
        assertNull(GameMIDlet.stringText);
    }

    @Test
    public void aboutPagesOnAndReturns() {
        toMenu();
        choose(6);
        assertEquals(7, canvas.state);
        String about = GameMIDlet.stringText;
        assertTrue(about.indexOf("\r\n") > 0);
        // The about text wraps after 14, one page sooner than help.
        int[] starts = {7, 14, 0};
        for (int i = 0; i < starts.length; i++) {
            press(LEFT_SOFT);
            assertEquals(starts[i], canvas.stepCounter);
        }
        press(RIGHT_SOFT);
        assertEquals(4, canvas.state);
    }

    @Test
    public void exitSavesTheRecordAndEnds() throws Exception {
        toMenu();
        GameMIDlet.setSaveValue(2, 12345);
        // Exit (label 7) must stop the loop, clear the thread and write the record.
        choose(7);
        assertFalse(canvas.running);
        assertNull(canvas.thread);
        // The store is opened without creating it, so it must already exist after exit, and
        // bytesToInt reads save value 2 back from its first record.
        RecordStore store = RecordStore.openRecordStore("GEAR_GAME", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(12345, GameMIDlet.bytesToInt(record, 2, 4));
    }

    @Test
    public void startReadsBackTheStoredRecord() {
        GameMIDlet.setSaveValue(0, 3);
        GameMIDlet.setSaveValue(1, 0);
        GameMIDlet.setSaveValue(2, 4321);
        GameMIDlet.setSaveValue(6, 777);
        GameMIDlet.setSaveValue(10, 999);
        // saveRecord(1) stores the values; a zeroed 14-byte saveData then makes the start-up read
        // them back from the store.
        GameMIDlet.saveRecord(1);
        GameMIDlet.saveData = new byte[14];
        toMenu();
        assertEquals(3, GameMIDlet.getSaveValue(0));
        assertEquals(4321, GameMIDlet.getSaveValue(2));
        assertEquals(777, GameMIDlet.getSaveValue(6));
        assertEquals(999, GameMIDlet.getSaveValue(10));
        // Save value 1 at 0 means sound off, so the main menu's sound entry starts on label 8.
        assertEquals(8, GameMIDlet.mainMenuItems[3]);
    }
}
