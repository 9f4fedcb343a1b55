/*
 * Plays stages on the emulated phone frame by frame, driving keys and then reading Stage and
 * GameScreen fields through Phone. The tests cover new game and retry, stage select, the camera
 * and HUD, the pause menu, the stage-clear tally and save, the last boss and ending, losing lives
 * and continues, and hiding the canvas. The numbers passed to until and state are the game's own
 * state values.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest {
    /**
     * Stage positions and originX use PX units per pixel, so the camera stop below is 400 * PX =
     * 1638400.
     */
    private static final int PX = 4096;

    @Test
    public void newGameLoadsStageOneAndRetryLoadsTheSavedStage() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        assertEquals(1, phone.i("Stage", "stageId"));
        // Slot 0 of lives starts at 2 on a new game.
        assertEquals(2, phone.ints("GameScreen", "lives")[0]);

        // Retry restores stage 2, difficulty 2, one life, three bombs, a score of 4000 and two
        // credits from the seeded record.
        phone = Phone.withRecord(2, 3, 1, 2, 10000, 0, 2, 2, 2, 1, 1, 3, 4000);
        phone.retry();
        assertEquals(2, phone.i("Stage", "stageId"));
        assertEquals(2, phone.i("Stage", "difficulty"));
        assertEquals(1, phone.ints("GameScreen", "lives")[0]);
        assertEquals(3, phone.ints("GameScreen", "bombs")[0]);
        assertEquals(4000, phone.ints("GameScreen", "scores")[0]);
        assertEquals(2, phone.ints("GameScreen", "credits")[0]);
    }

    @Test
    public void stageSelectPlaysTheChosenStageThenGoesBackToTheMenuWithoutSaving() throws Exception {
        Phone phone = Phone.withRecord(2, 3, 1, 3, 10000, 0, 3, 0, 0, 1, 2, 1, 0);
        phone.toMenu(1);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.until(13, 20);
        assertEquals(2, phone.i("Stage", "stageId"));
        phone.until(14, 100);
        phone.toBoss();
        phone.beatWave();
        phone.until(6, 400);
        assertEquals("the menu", 2, phone.i("GameScreen", "menuScreen"));
        // Index 8 of the record stays 0, while a stage clear sets it to the next stage, so a
        // stage-select run leaves progress untouched.
        assertEquals("no progress saved", 0, Phone.saved()[8]);
    }

    @Test
    public void bannerThenPlayTheCameraWaitsForEachWaveTheHudAndTheClock() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toMenu(0);
        phone.tap(Phone.FIRE);
        phone.until(13, 20);
        Object hero = phone.hero();
        int x = phone.i(phone.get(hero, "position"), "x");
        phone.hold(Phone.RIGHT, 20);
        // While the banner shows, holding RIGHT for 20 frames leaves the hero's x unchanged.
        assertEquals("the banner holds everyone", x, phone.i(phone.get(hero, "position"), "x"));
        phone.until(14, 100);

        assertTrue(phone.foes().size() > 0);
        phone.hold(Phone.RIGHT, 100);
        // The camera stays at 0 until every foe in the current wave is beaten.
        assertEquals("locked while the wave is on", 0, phone.i("Stage", "originX"));
        phone.beatWave();
        phone.walk(1000);
        // Once the wave is beaten, walking scrolls the camera only as far as 400 * PX, where the
        // next wave appears.
        assertEquals("stops at the next wave", 400 * PX, phone.i("Stage", "originX"));
        assertTrue(phone.foes().size() > 0);

        int clock = phone.i("Stage", "clock");
        phone.frames(16);
        // The clock drops by one every 16 frames.
        assertEquals(clock - 1, phone.i("Stage", "clock"));
        phone.set(hero, "health", 48);
        phone.frames(1);
        // Health 48 leaves a red run of 30 in the health bar, which the message calls half.
        assertEquals("half the health bar", 30, phone.redRun(1, 6));
    }

    @Test
    public void pauseOverTheFrozenSceneResumesGoesToTheTitleShowsHelpAndSetsVolumeAndVibration() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        int bar = phone.redRun(1, 6);
        phone.tap(Phone.SOFT_LEFT);
        phone.frames(1);
        assertEquals(21, phone.state());
        // The pause state is 21, and the scene under the menu keeps its health bar and ignores
        // movement keys.
        assertEquals("the scene stays under the menu", bar, phone.redRun(1, 6));
        Object hero = phone.hero();
        int x = phone.i(phone.get(hero, "position"), "x");
        phone.hold(Phone.LEFT, 10);
        assertEquals(x, phone.i(phone.get(hero, "position"), "x"));

        phone.tap(Phone.SOFT_LEFT);
        // The soft keys in pause set volumeIndex to 3 and optionFlags to 2.
        assertEquals(3, phone.i("GameScreen", "volumeIndex"));
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, phone.i("GameScreen", "optionFlags"));

        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        assertEquals("help", 2, phone.i("GameScreen", "pauseMenu"));
        phone.tap(Phone.RIGHT);
        assertEquals(1, phone.i("GameScreen", "pauseCursor"));
        phone.tap(Phone.FIRE);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        // Help opens as pauseMenu 2, RIGHT moves its cursor, and the last FIRE returns play to
        // state 14.
        phone.until(14, 2);

        phone.tap(Phone.SOFT_LEFT);
        phone.frames(1);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        // Going to the title first opens a question as pauseMenu 1, and UP then FIRE confirms it;
        // state 6 is reached with no actors left in the stage.
        assertEquals("asked first", 1, phone.i("GameScreen", "pauseMenu"));
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.until(6, 2);
        assertEquals(0, phone.i("Stage", "actors", "size"));
    }

    @Test
    public void stageClearTalliesTheBonusesSavesProgressAndLoadsTheNextStage() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        phone.toBoss();
        // Starting from 190000, a bonus over 10000 takes the score past 200000, which adds a life,
        // so 2 becomes 3.
        phone.ints("GameScreen", "scores")[0] = 190000;
        phone.beatWave();
        phone.until(15, 100);
        int bonus = phone.i("Stage", "timeBonus") + phone.i("Stage", "lifeBonus") + phone.i("Stage", "specialBonus");
        int score = phone.ints("GameScreen", "scores")[0];
        assertTrue(bonus > 10000);
        phone.until(20, 300);
        assertEquals(score + bonus, phone.ints("GameScreen", "scores")[0]);
        assertEquals("a life for crossing 200000", 3, phone.ints("GameScreen", "lives")[0]);
        phone.until(13, 3);
        assertEquals(2, phone.i("Stage", "stageId"));
        int[] saved = Phone.saved();
        // The save holds the next stage at index 8 and the new score at index 12.
        assertEquals(2, saved[8]);
        assertEquals(score + bonus, saved[12]);
    }

    @Test
    public void theLastBossSpeaksFirstThenTheFightTheEndingAndTheAllClear() throws Exception {
        Phone phone = Phone.withRecord(2, 3, 1, 2, 10000, 0, 3, 1, 3, 1, 2, 1, 4321);
        phone.retry();
        phone.until(14, 100);
        assertEquals(7, phone.i("Stage", "stageId"));
        phone.toBoss();
        phone.until(17, 3);
        Object boss = phone.get("Stage", "boss");
        // Bit 0x08000000 of the boss status is set while it speaks; the boss keeps full health and
        // state 17 holds until a key is pressed.
        assertTrue("held", (phone.i(boss, "status") & 0x08000000) != 0);
        phone.frames(30);
        assertEquals("the words wait for a key", 17, phone.state());
        assertEquals(phone.i(boss, "maxHealth"), phone.i(boss, "health"));
        phone.tap(Phone.FIRE);
        phone.until(14, 2);
        assertEquals(0, phone.i(boss, "status") & 0x08000000);
        phone.beatWave();
        phone.until(18, 20);
        phone.until(15, 200);
        phone.until(6, 400);
        // After the ending, index 5 of the record is 1 and the final score ranks first.
        assertEquals(1, Phone.saved()[5]);
        int score = phone.ints("GameScreen", "scores")[0];
        assertEquals(score, ((int[][]) phone.get("GameScreen", "highScores"))[0][0]);
    }

    @Test
    public void lossesCostALifeThenAContinueWithTheScoreResetThenTheGame() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        phone.ints("GameScreen", "scores")[0] = 5000;
        phone.fall();
        assertEquals(1, phone.ints("GameScreen", "lives")[0]);
        phone.fall();
        phone.fall();
        // The first fall costs a life, 2 to 1. Two more falls use a continue, which leaves two
        // credits, restores two lives and resets the score to 0.
        assertEquals("a continue", 2, phone.ints("GameScreen", "credits")[0]);
        assertEquals(2, phone.ints("GameScreen", "lives")[0]);
        assertEquals("the score starts again", 0, phone.ints("GameScreen", "scores")[0]);
        phone.ints("GameScreen", "scores")[0] = 7777;
        phone.ints("GameScreen", "credits")[0] = 1;
        phone.ints("GameScreen", "lives")[0] = 0;
        // With one credit left and no lives, one more fall leads to state 19, then the menu. The
        // score 7777 appears at highScores[0][2], and one frame later the ranking screen opens as
        // menuScreen 6.
        phone.fall();
        assertEquals(19, phone.state());
        phone.until(6, 100);
        assertEquals(7777, ((int[][]) phone.get("GameScreen", "highScores"))[0][2]);
        phone.frames(1);
        assertEquals("the ranking", 6, phone.i("GameScreen", "menuScreen"));
    }

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenuWhenShown() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        phone.call("hideNotify");
        phone.frames(3);
        // Hiding the canvas keeps state 14; showing it again opens the pause menu, state 21.
        assertEquals(14, phone.state());
        phone.call("showNotify");
        phone.frames(2);
        assertEquals(21, phone.state());
    }
}
