/*
 * Walks the title and menu screens with Phone taps and counted frames. Tests assert the GameScreen
 * fields that hold the current screen, cursor and settings, and, where settings are written, the
 * ints at the head of the saved record. Most tests start from an empty record store, and those
 * needing settings or progress first build one with Phone.withRecord.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void titleOpensTheMenuShowsTheRankingWhenIdleAsksToExitAndStepsTheVolume() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toTitle();
        assertEquals(1, phone.menu());
        // Each SOFT_LEFT on the title steps the volume, giving 100, 0, 50, then 75.
        int[] volumes = {100, 0, 50, 75};
        for (int volume : volumes) {
            phone.tap(Phone.SOFT_LEFT);
            assertEquals(volume, phone.i("SoundPlayer", "volume"));
        }
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(2, phone.menu());

        phone = Phone.behindSplash(false);
        phone.toTitle();
        // With no key for 195 frames, the title gives way to the ranking screen.
        phone.frames(195);
        assertEquals("the ranking", 6, phone.i("GameScreen", "menuScreen"));

        phone = Phone.behindSplash(false);
        phone.toTitle();
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(1);
        assertEquals("the exit question", 8, phone.i("GameScreen", "menuScreen"));
    }

    @Test
    public void mainMenuHasSixEntriesAndTheCursorWraps() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(0);
        phone.tap(Phone.UP);
        // UP from entry 0 wraps to 5 and DOWN wraps back to 0, which fixes the count at six
        // entries.
        assertEquals(5, phone.i("GameScreen", "menuCursor"));
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.i("GameScreen", "menuCursor"));
    }

    @Test
    public void newGameWithoutProgressAndNewOrRetryWithIt() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(0);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals("straight to the start", 10, phone.menu());
        assertEquals(10, phone.i("GameScreen", "menuTargetState"));

        // A record with later fields nonzero makes game start ask first, with the cursor on entry
        // 1, whose FIRE targets state 11 instead of 10.
        phone = Phone.withRecord(2, 3, 1, 2, 10000, 0, 3, 1, 2, 1, 1, 1, 4000);
        phone.toMenu(0);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals("new or retry", 5, phone.i("GameScreen", "menuScreen"));
        assertEquals(1, phone.i("GameScreen", "menuCursor"));
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(11, phone.i("GameScreen", "menuTargetState"));
    }

    @Test
    public void stageSelectIsGreyedUntilAStageIsClearedThenMovesWithinTheClearedOnes() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(1);
        phone.tap(Phone.RIGHT);
        // With no record, the stage cursor still moves to 1, but FIRE leaves the menu at state 2.
        assertEquals(1, phone.i("GameScreen", "selectedStage"));
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals("nothing to select", 2, phone.menu());

        // The fourth record int is 3, so RIGHT cycles through stages 2, 3 and 1, and LEFT from 1
        // wraps to 3.
        phone = Phone.withRecord(2, 3, 1, 3, 10000, 0, 3, 0, 0, 1, 2, 1, 0);
        phone.toMenu(1);
        int[] stages = {2, 3, 1};
        for (int stage : stages) {
            phone.tap(Phone.RIGHT);
            assertEquals(stage, phone.i("GameScreen", "selectedStage"));
        }
        phone.tap(Phone.LEFT);
        assertEquals(3, phone.i("GameScreen", "selectedStage"));
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(10, phone.menu());
        assertTrue((Boolean) phone.get("GameScreen", "stageSelectMode"));
    }

    @Test
    public void rankingOpensAndGoesBack() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(2);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(6, phone.i("GameScreen", "menuScreen"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(1);
        assertEquals(2, phone.menu());
        // Going back leaves the cursor on the ranking entry.
        assertEquals(2, phone.i("GameScreen", "menuCursor"));
    }

    @Test
    public void optionsWrapTheDifficultyToggleVibrationAndSaveFiveFramesAfterLeaving() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(3);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(3, phone.menu());
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.RIGHT);
        // Difficulty wraps from 1 to 2 to 0, and LEFT from 0 wraps to 2.
        assertEquals("1 -> 2 -> 0", 0, phone.i("GameScreen", "difficultySetting"));
        phone.tap(Phone.LEFT);
        assertEquals(2, phone.i("GameScreen", "difficultySetting"));
        // DOWN moves to the option row, and RIGHT there sets optionFlags to 2.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.RIGHT);
        assertEquals(2, phone.i("GameScreen", "optionFlags"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(3);
        // The SOFT_RIGHT tap's own frame plus three more makes four frames, and the record still
        // holds 1; the fifth frame writes difficulty 2 and flags 2.
        assertEquals("not saved yet", 1, Phone.saved()[2]);
        phone.frames(1);
        assertEquals(2, Phone.saved()[2]);
        assertEquals(2, Phone.saved()[1]);
    }

    @Test
    public void helpPagesStopAtBothEnds() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(4);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        phone.tap(Phone.LEFT);
        assertEquals(0, phone.i("GameScreen", "helpPage"));
        for (int k = 0; k < 10; k++) {
            phone.tap(Phone.RIGHT);
        }
        // Ten RIGHT taps stop on the last page rather than wrap, as LEFT stops on page 0.
        assertEquals(Text.HELP.length - 1, phone.i("GameScreen", "helpPage"));
    }

    @Test
    public void aboutScrollsWithinItsLines() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(5);
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(13, phone.menu());
        phone.hold(Phone.DOWN, 60);
        // Sixty frames of DOWN scroll to the limit, the line count minus six, and sixty frames of
        // UP return to 0.
        assertEquals(Text.ABOUT.length - 6, phone.i("GameScreen", "aboutScroll"));
        phone.hold(Phone.UP, 60);
        assertEquals(0, phone.i("GameScreen", "aboutScroll"));
    }

    @Test
    public void exitNoReturnsToTheTitleYesSavesAndQuits() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toTitle();
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(1);
        // FIRE where the exit question opens answers no and returns to the title.
        phone.tap(Phone.FIRE);
        phone.frames(1);
        assertEquals(1, phone.menu());
        phone.tap(Phone.SOFT_LEFT);
        phone.tap(Phone.SOFT_RIGHT);
        phone.frames(1);
        // UP moves to yes, and FIRE writes the record before quitting.
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        assertEquals("saved on the way out", 3, Phone.saved()[0]);
        // The quitting frame runs on its own thread because its last flush waits on a display that
        // is gone; afterwards the MIDlet has no context.
        phone.lastFrame();
        assertNull(MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) phone.midlet));
    }
}
