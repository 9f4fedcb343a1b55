/*
 * Checks that what one launch writes to the record store is read back by the next launch on the
 * emulated phone. The first test starts from a seeded record, changes settings through the menu
 * and adds a high score, then reads them back after a fresh launch. The second test overwrites the
 * record with a short byte array and expects the defaults.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void settingsProgressAndRankingWrittenByOneGameAreReadByTheNext() throws Exception {
        Phone phone = Phone.withRecord(2, 3, 1, 2, 10000, 0, 3, 1, 2, 1, 1, 1, 4000);
        phone.toMenu(3);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(6);
        // The score is added directly rather than earned; 12345 beats the 10000 in the seeded
        // record, so the next launch should rank it first and show it as the top score.
        phone.call("GameScreen", "addHighScore", 12345, (byte) 1, (byte) 2, (byte) 1);

        Phone next = Phone.behindSplash(true);
        assertEquals(2, next.i("GameScreen", "difficultySetting"));
        assertEquals(2, next.i("GameScreen", "savedStage"));
        assertEquals(4000, next.i("GameScreen", "savedScore"));
        assertEquals(12345, ((int[][]) next.get("GameScreen", "highScores"))[0][0]);
        assertEquals(12345, next.i("GameScreen", "topScore"));
    }

    @Test
    public void aShortRecordLeavesTheDefaults() throws Exception {
        Phone.behindSplash(false);
        // Passing false means the store is not created here, so this relies on the launch above
        // having already made it.
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        // Record 1 becomes a 20-byte array, which the test name calls short, so the load must keep
        // each default asserted below instead of reading it.
        store.setRecord(1, new byte[20], 0, 20);
        store.closeRecordStore();
        Phone phone = Phone.behindSplash(true);
        assertEquals(1, phone.i("GameScreen", "difficultySetting"));
        assertEquals(10000, phone.i("GameScreen", "topScore"));
        assertEquals(3, phone.i("GameScreen", "optionFlags"));
    }
}
