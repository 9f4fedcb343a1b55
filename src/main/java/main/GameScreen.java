/*
 * Runs a MIDP game canvas in two phases. In the splash phase, the MIDlet-taking constructor
 * decrypts a bundled resource into a logo image and twenty encoded strings, and run repaints that
 * logo for at least about two seconds before markStarted and startMidlet begin the game phase. In
 * the game phase, each updateFrame call runs one frame of a numbered state machine covering title
 * menus, stage loading, play, banners, pause, game over and the ending; states change only through
 * nextState at the top of a frame. Settings, progress and a five-entry ranking live in static
 * fields and persist as one record through loadRecord, saveRecord and initGame. The drawing
 * helpers shift every coordinate by gamePaneWidth and gamePaneHeight, so a 120-pixel-high panel
 * sits vertically centered on the screen, and hashState gates time, resources, displayables and
 * painting until the splash ends.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Menu;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * isHidden is true between hideNotify and showNotify, and updateFrame then only pauses sound.
     * wasHidden stays true until the first visible frame, which resumes sound, clears input and,
     * for states 13 through 19, resumes the stage.
     */
    private static boolean isHidden = false;
    private static boolean wasHidden = false;
    /**
     * Colors are packed 0xRRGGBB ints built by rgb, so they can go straight to
     * Graphics.setColor(int); for example, rgb(252, 30, 28) gives 0xFC1E1C.
     */
    private static int colorWhite = rgb(255, 255, 255);
    public static final int colorBlack = rgb(0, 0, 0);
    private static int colorGray = rgb(224, 224, 224);
    private static int colorRed = rgb(252, 30, 28);
    private static int colorBlue = rgb(100, 100, 200);
    private static int colorYellow = rgb(255, 255, 0);
    public static final int colorGreen = rgb(0, 255, 0);
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. Every text helper
     * measures and draws with this font, so label placement and arrow offsets depend on its
     * widths.
     */
    public static Font font = Font.getFont(0, 0, 8);
    private static Graphics graphics;
    /**
     * panelWidth and panelHeight describe the logical 120-pixel-high drawing panel set up in
     * initGame. panelCenterX and panelCenterY are its midpoints and serve as the anchor for the
     * menu layouts.
     */
    public static int panelWidth;
    public static int panelHeight;
    private static int panelCenterX;
    private static int panelCenterY;
    /**
     * These are the offsets that every *At drawing helper adds, mapping panel coordinates to
     * screen pixels. Negative panel coordinates reach the screen margins outside the panel.
     */
    private static int gamePaneWidth;
    private static int gamePaneHeight;
    /**
     * Counts frames since lastFpsTime and is reset once a full second of now() time has passed.
     */
    private static int frameCounter;
    private static long lastFpsTime;
    /**
     * Counts frames down to a deferred saveRecord. Setting it again before it reaches zero
     * restarts the wait, so a burst of changes produces a single save.
     */
    private static int saveDelay;
    public static Image statusImage;
    private static Image titleImage;
    /**
     * Two indexes into Text.softKeyLabels, left then right, drawn at the bottom of the screen at
     * the end of every updateFrame. A left value of 7 draws a status image region instead of text.
     */
    private static int[] hudSlots = new int[2];
    /**
     * volumeIndex selects one of these percentages. Index 0 mutes, and cycleVolume steps through
     * 0, 1, 2 and 3 and then wraps back to 0.
     */
    private static final int[] volumeValues = {0, 50, 75, 100};
    /**
     * state is the updateFrame case now running. nextState is -1 unless a change is pending, and a
     * pending change takes effect at the start of the next frame.
     */
    public static int state;
    public static int nextState;
    /**
     * selectedStage is the stage picked in stage select, from 1 to maxUnlockedStage. currentStage
     * is the stage being played and indexes stageIds.
     */
    private static int selectedStage = 1;
    private static int currentStage;
    private static int currentDifficulty;
    private static int extraState;
    /**
     * True for runs started from stage select. Such runs skip the ranking on game over and return
     * to stage select after a clear instead of advancing.
     */
    private static boolean stageSelectMode;
    /**
     * Two-element per-player arrays; only index 0 is read or written in this class.
     */
    public static int[] playerType = new int[2];
    public static int[] credits = new int[2];
    public static int[] lives = new int[2];
    public static int[] bombs = new int[2];
    public static int[] scores = new int[2];
    /**
     * Persistent settings and progress. Bit 0 of optionFlags is the vibration toggle that the
     * options and pause screens flip.
     */
    private static int volumeIndex;
    public static int optionFlags;
    private static int difficultySetting;
    private static int maxUnlockedStage;
    private static int topScore;
    private static int clearCount;
    private static int savedCredits;
    /**
     * A snapshot taken after stage 1 or 2 is cleared and reloaded by state 11. A continue
     * therefore restores credits, difficulty, stage, player type, lives, bombs and score.
     */
    private static int savedDifficulty;
    private static int savedStage;
    private static int savedPlayerType;
    private static int savedLives;
    private static int savedBombs;
    private static int savedScore;
    /**
     * Ranking tables with two rows of five entries, sorted high to low, and stage and difficulty
     * arrays parallel to them. Row 0 is the only row that addHighScore or drawRanking touches.
     */
    private static int[][] highScores = new int[2][5];
    private static byte[][] highScoreStages = new byte[2][5];
    private static byte[][] highScoreDifficulties = new byte[2][5];
    /**
     * Maps currentStage 0..3 to the stage ids passed to Stage.loadStage; for example, stage 3
     * loads id 7.
     */
    private byte[] stageIds;
    private Menu menu;
    private static int loadingFrame;
    private static boolean isLoading;
    public static final int colorOutline = rgb(80, 80, 190);
    private static int colorLight = rgb(220, 220, 240);
    // fixed-point slide offsets of the stage start/clear banner
    private static int titleSlideX;
    private static int stageSlideY;
    private static int clearSlideX;
    private static int timeBonusSlideX;
    private static int lifeBonusSlideX;
    private static int specialBonusSlideX;
    /**
     * bannerPhase steps updateBanner through sliding in, holding, then either sliding out or
     * tallying bonuses. bannerTimer counts frames within a phase and is reset whenever a phase
     * ends on time.
     */
    private static int bannerPhase;
    private static int bannerTimer;
    /**
     * menuState drives updateMenu the way state drives updateFrame: nextMenuState holds a pending
     * change applied at the next call. menuTargetState is the game state entered when the blink
     * countdown of menu state 10 ends, and menuTimer is shared by blinking, countdowns and the
     * ranking timeout.
     */
    private static int menuState;
    private static int nextMenuState;
    private static int menuTargetState;
    private static int menuTimer;
    /**
     * Counts title frames without input; any key bit below 0x20000 resets it.
     */
    private static int idleTimer;
    private static int menuCursor;
    private static int menuScroll;
    /**
     * Picks what state 6 draws. It is set by updateMenu and does not equal menuState; for example,
     * menu state 5 shows screen 8 and menu state 13 shows screen 7.
     */
    private static int menuScreen;
    /**
     * Names the row that blinks while menu state 10 counts down: 1 and 2 are rows of the main
     * list, and 5 and 6 are rows of the continue prompt. Values below 5 keep screen 2 on display.
     */
    private static int blinkItem;
    private static boolean autoReturn;
    private static boolean showRanking;
    private static boolean reopenStageSelect;
    private static boolean menuResetFlag;
    private static int optionsCursor;
    private static int helpPage;
    private static int exitCursor;
    private static int aboutScroll;
    /**
     * Number of about lines shown at once. aboutScroll is kept within 0..aboutLines.length - 6 so
     * that six lines always exist.
     */
    private static int visibleRows = 6;
    private static int gameOverPhase;
    private static int gameOverTimer;
    /**
     * Maps a stored stage id from 0 to 7 to the stage number shown in the ranking; for example, id
     * 7 shows as 3.
     */
    private static byte[] stageNumbers;
    private static int pauseMenu;
    private static int pauseCursor;
    /**
     * Remembers the state that was active when pause (21) was requested, so choosing resume
     * returns there.
     */
    private static int resumeState;
    private static int wordsPhase;
    private static int wordsTimer;
    /**
     * The Sprite transform that drawRegionAt and drawImageTransformed apply. Helpers that change
     * it set it back to 0 before returning.
     */
    private static int drawTransform;
    /**
     * Filled by loadResources with twenty decimal strings, then decoded in place one per splash
     * paint. verifyIntegrity0..2 hash entries 13, 16 and 7.
     */
    public static String[] encStrings = new String[20];
    /**
     * Holds the raw /_bb resource until loadResources replaces it with the decrypted payload and
     * then drops the reference.
     */
    private static byte[] initData = new byte[1925];
    private int paintCalls = 0;
    private int frameDelay;
    private long totalRunTime;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * Expected first byte of the encrypted resource; decryptData rejects any input that starts
     * with another value.
     */
    private byte headerByte = 2;
    /**
     * The RC4 permutation. s1 and s2 are its two indexes, kept so that the keystream position
     * carries across rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];
    private int s1;
    private int s2;
    /**
     * SHA-1 working state: five chaining words, the bit count of compressed blocks, a 64-byte
     * input buffer with fill level bufOfs, and the 80-word message schedule.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long count;
    private int bufOfs;
    private byte[] buffer;
    private int[] stateVar;
    /**
     * hashState is 0 during the splash, 1 after markStarted, and 2 after the first hideNotify that
     * follows. now, getResourceStream, getCurrentDisplayable and paint all check it.
     */
    private static int hashState = 0;
    /**
     * verifyIntegrity0, 1 and 2 compare integrity_key_13, integrity_key_16 and integrity_key_7
     * with string hashes.
     */
    private static int integrity_key_0 = 19526;
    private static long integrity_key_1 = -1738881721;
    private static int integrity_key_2 = -925476108;
    private static long integrity_key_3 = 145522070;
    private static int integrity_key_4 = 1258532238;
    private static long integrity_key_5 = -624049017;
    private static int integrity_key_6 = 15484806;
    private static long integrity_key_7 = 456141970;
    private static int integrity_key_8 = 15484806;
    private static long integrity_key_9 = -353283240;
    private static int integrity_key_10 = -1882539868;
    private static long integrity_key_11 = 423502028;
    private static int integrity_key_12 = 15484806;
    private static long integrity_key_13 = 19548;
    private static int integrity_key_14 = 1258532238;
    private static long integrity_key_15 = 2084609879;
    private static int integrity_key_16 = 748620826;
    private static long integrity_key_17 = -180574350;
    private static int integrity_key_18 = 145522070;
    private static long integrity_key_19 = -1757983097;

    static {
        // stageNumbers is assigned here rather than at its declaration; either way it runs once,
        // when the class initializes.
        stageNumbers = new byte[] {0, 1, 2, 2, 2, 2, 2, 3};
        try {
            // "".getClass() is String, so the leading slash makes the lookup start at the jar
            // root. One read call fills up to 1925 bytes, and any failure is ignored, leaving the
            // array as it was allocated.
            InputStream inputstream = "".getClass().getResourceAsStream("/_bb");
            inputstream.read(initData);
            inputstream.close();
        } catch (Exception exception) {}
    }

    /**
     * Returns record 1 of the store, or null in three cases: the store had to be created, opening
     * or reading failed, or the record holds no data. initGame treats null as a first run and
     * calls saveRecord.
     */
    private static byte[] loadRecord() {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
            record = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                // A new store gets an empty first record, so it receives id 1, and the later
                // setRecord(1, ...) in saveRecord has a record to overwrite.
                RecordStore store = RecordStore.openRecordStore("BareKunckle", true);
                store.addRecord(null, 0, 0);
                store.closeRecordStore();
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return record;
    }

    /**
     * Record layout, all big-endian: 13 ints of settings and progress, then the 2x5 score ints,
     * then 2x5 stage bytes, then 2x5 difficulty bytes, for 52 + 40 + 10 + 10 = 112 bytes. initGame
     * reads the same order, so both must change together.
     */
    private static void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(volumeIndex);
            out.writeInt(optionFlags);
            out.writeInt(difficultySetting);
            out.writeInt(maxUnlockedStage);
            out.writeInt(topScore);
            out.writeInt(clearCount);
            out.writeInt(savedCredits);
            out.writeInt(savedDifficulty);
            out.writeInt(savedStage);
            out.writeInt(savedPlayerType);
            out.writeInt(savedLives);
            out.writeInt(savedBombs);
            out.writeInt(savedScore);
            for (int k = 0; k < highScores.length; k++) {
                for (int m = 0; m < highScores[k].length; m++) {
                    out.writeInt(highScores[k][m]);
                }
            }
            for (int k = 0; k < highScoreStages.length; k++) {
                for (int m = 0; m < highScoreStages[k].length; m++) {
                    out.writeByte(highScoreStages[k][m]);
                }
            }
            for (int k = 0; k < highScoreDifficulties.length; k++) {
                for (int m = 0; m < highScoreDifficulties[k].length; m++) {
                    out.writeByte(highScoreDifficulties[k][m]);
                }
            }
            // toByteArray is taken before close. The fixed 2x5 arrays always give 112 bytes, and
            // setRecord(1) replaces the whole record with them.
            byte[] record = bytes.toByteArray();
            out.close();
            if (record != null) {
                try {
                    RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
                    store.setRecord(1, record, 0, record.length);
                    store.closeRecordStore();
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Inserts a score into the ranking table, keeping it sorted from high to low.
    private static void addHighScore(int score, byte category, byte stageId, byte level) {
        // topScore follows the best score in any category, even when the score does not enter the
        // table.
        if (topScore < score) {
            topScore = score;
        }
        int table = -1;
        // Only category 1 has a table, stored in row 0. Other categories return here after
        // topScore is updated.
        if (category == 1) {
            table = 0;
        }
        if (table < 0) {
            return;
        }
        int pending = score;
        int[] newScores = new int[5];
        byte[] newStages = new byte[5];
        byte[] newDifficulties = new byte[5];
        int source = 0;
        // Merges the new score into the old list. The first slot whose old entry is strictly lower
        // takes the new score, and pending becomes 0 so it is not inserted twice. source advances
        // only when an old entry is copied, so the old last entry drops off. Example: {10000,
        // 8000, 5000, 3000, 1000} with 6000 gives {10000, 8000, 6000, 5000, 3000}, and a tie with
        // 1000 is not inserted.
        for (int i = 0; i < newScores.length; i++) {
            if (highScores[0][source] < pending) {
                newScores[i] = pending;
                newStages[i] = stageId;
                newDifficulties[i] = level;
                pending = 0;
            } else {
                newScores[i] = highScores[0][source];
                newStages[i] = highScoreStages[0][source];
                newDifficulties[i] = highScoreDifficulties[0][source];
                source++;
            }
        }
        // The new arrays replace the row references, and the table is saved at once.
        highScores[0] = newScores;
        highScoreStages[0] = newStages;
        highScoreDifficulties[0] = newDifficulties;
        saveRecord();
    }

    /**
     * Drops the title image reference; state 6 loads the image again on its next entry.
     */
    public static void releaseTitleImage() {
        if (titleImage != null) {
            titleImage = null;
        }
    }

    /**
     * No-argument constructor for the game canvas. It fills stageIds, which stage loading indexes
     * by currentStage, and GameCanvas(false) keeps keyPressed and keyReleased events delivered.
     */
    public GameScreen() {
        super(false);
        stageIds = new byte[] {0, 1, 2, 7};
        setFullScreenMode(true);
    }

    /**
     * Resets all game state to defaults, then overwrites settings, progress and the ranking from
     * the stored record. It also fixes the panel geometry and binds the canvas Graphics that every
     * static drawing helper uses. Exceptions are printed and leave whatever was set up to that
     * point.
     */
    public final void initGame() {
        try {
            isHidden = false;
            System.gc();
            state = 0;
            nextState = -1;
            frameCounter = 0;
            lastFpsTime = now();
            saveDelay = 0;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // graphics is the GameCanvas off-screen Graphics; flushGraphics at the end of
            // updateFrame shows what was drawn into it.
            Renderer.setGraphics(graphics = getGraphics());
            if (statusImage == null) {
                statusImage = Assets.load("status_all");
            }
            // Defaults used on a first run, or whenever the stored record cannot be parsed.
            volumeIndex = 2;
            SoundPlayer.setVolume(volumeValues[volumeIndex]);
            optionFlags = 3;
            difficultySetting = 1;
            maxUnlockedStage = 1;
            clearCount = 0;
            savedStage = 0;
            savedDifficulty = 0;
            savedCredits = 3;
            savedPlayerType = 1;
            savedLives = 2;
            savedBombs = 1;
            savedScore = 0;
            topScore = 10000;
            for (int k = 0; k < highScores.length; k++) {
                highScores[k] = new int[] {10000, 8000, 5000, 3000, 1000};
                for (int m = 0; m < highScores[k].length; m++) {
                    highScoreStages[k][m] = 1;
                    highScoreDifficulties[k][m] = 1;
                }
            }
            currentStage = 1;
            selectedStage = 1;
            currentDifficulty = 0;
            extraState = 0;
            setHudSlots(0, 0);
            // A null record means a first run or a failed read. Saving here writes the defaults,
            // so record 1 holds data next time.
            byte[] record = loadRecord();
            if (record == null) {
                saveRecord();
            } else {
                try {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bytes);
                    // Values are read into locals first and copied only after every read has
                    // succeeded. A short or damaged record therefore leaves all the defaults in
                    // place rather than a mix of old and new.
                    int[] values = new int[13];
                    int[][] loadedScores = new int[2][5];
                    byte[][] loadedStages = new byte[2][5];
                    byte[][] loadedDifficulties = new byte[2][5];
                    for (int k = 0; k < values.length; k++) {
                        values[k] = in.readInt();
                    }
                    for (int k = 0; k < loadedScores.length; k++) {
                        for (int m = 0; m < loadedScores[k].length; m++) {
                            loadedScores[k][m] = in.readInt();
                        }
                    }
                    for (int k = 0; k < loadedStages.length; k++) {
                        for (int m = 0; m < loadedStages[k].length; m++) {
                            loadedStages[k][m] = in.readByte();
                        }
                    }
                    for (int k = 0; k < loadedDifficulties.length; k++) {
                        for (int m = 0; m < loadedDifficulties[k].length; m++) {
                            loadedDifficulties[k][m] = in.readByte();
                        }
                    }
                    volumeIndex = values[0];
                    optionFlags = values[1];
                    difficultySetting = values[2];
                    maxUnlockedStage = values[3];
                    topScore = values[4];
                    clearCount = values[5];
                    savedCredits = values[6];
                    savedDifficulty = values[7];
                    savedStage = values[8];
                    savedPlayerType = values[9];
                    savedLives = values[10];
                    savedBombs = values[11];
                    savedScore = values[12];
                    highScores = loadedScores;
                    highScoreStages = loadedStages;
                    highScoreDifficulties = loadedDifficulties;
                    in.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // panelWidth equals screenWidth, so gamePaneWidth is 0 for any width, and the clamps
            // handle screens under 120 pixels high. Example: on a 240x320 screen, gamePaneHeight
            // is 160 - 60 = 100, so panel row 0 is screen row 100.
            panelWidth = screenWidth;
            panelHeight = 120;
            panelCenterX = panelWidth / 2;
            panelCenterY = panelHeight / 2;
            gamePaneWidth = screenWidth / 2 - panelCenterX;
            gamePaneHeight = screenHeight / 2 - panelCenterY;
            if (gamePaneWidth < 0) {
                gamePaneWidth = 0;
            }
            if (gamePaneHeight < 0) {
                gamePaneHeight = 0;
            }
            Input.clear();
            clearScreen();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resets the banner to phase 0 and switches to state 15, whose frames play the stage clear
     * banner and the bonus tally.
     */
    public static void stageClear() {
        updateBanner(null, true, false);
        setNextState(15);
    }

    private static void clearScreen() {
        // The clip and fill use negative panel coordinates, so after the helpers add the pane
        // offsets they cover the whole screen from 0,0.
        drawTransform = toTransform(0);
        setClipRect(graphics, -gamePaneWidth, -gamePaneHeight, screenWidth, screenHeight);
        graphics.setColor(colorBlack);
        fillRectAt(graphics, -gamePaneWidth, -gamePaneHeight, screenWidth, screenHeight);
    }

    public static void setNextState(int value) {
        // Only a request for the pause state records where to resume. A later request in the same
        // frame overwrites nextState, so the last call wins.
        if (value == 21) {
            resumeState = state;
        }
        nextState = value;
    }

    /**
     * Runs one frame in this order: input, any pending state change, the case for the current
     * state, the soft key labels, flush, sound update and the deferred save. Drawing goes to the
     * off-screen buffer and appears only at flushGraphics, so a case that breaks early still gets
     * its labels drawn.
     */
    public final void updateFrame() {
        // isHidden is set by hideNotify. While it is true, the frame only pauses sound and does
        // nothing else.
        if (isHidden) {
            SoundPlayer.pause();
            return;
        }
        // wasHidden is cleared on the first visible frame after a hide, so the resume steps run
        // only once.
        if (wasHidden) {
            SoundPlayer.resume();
            Input.clear();
            if (state >= 13 && state <= 19) {
                Stage.resumeStage();
            }
            wasHidden = false;
        }
        clearScreen();
        try {
            // Input.update and Input.latch run before the state switch, so every case tests the
            // same key snapshot during one frame.
            Input.update();
            Input.latch();
            boolean entered;
            // entered is true for exactly one frame after a state change, and each case uses it
            // for its entry work.
            if (nextState != -1) {
                state = nextState;
                nextState = -1;
                entered = true;
            } else {
                entered = false;
            }
            switch (state) {
                // Startup state: saves the record (which writes defaults on a first run), creates
                // the Menu once and moves to state 2.
                case 0:
                    Input.clear();
                    isLoading = false;
                    saveRecord();
                    if (menu == null) {
                        menu = new Menu();
                    }
                    setNextState(2);
                    break;
                case 2: {
                    // 196640 is 0x30020: the left soft key bit 0x20000, the bit 0x10000 that keys
                    // 5 and -5 press, and bit 0x20. 262144 is 0x40000, the right soft key.
                    if (Input.isPressed(196640)) {
                        Menu.select();
                    } else if (Input.isPressed(262144)) {
                        Menu.cancel();
                    }
                    int result;
                    // Menu results: 1 restores the volume, bringing a muted setting back to index
                    // 2 (75 percent); 2 mutes; 3 goes on to the title states.
                    if ((result = Menu.getResult()) == 1) {
                        if (volumeIndex == 0) {
                            volumeIndex = 2;
                        }
                        SoundPlayer.setVolume(volumeValues[volumeIndex]);
                    } else if (result == 2) {
                        volumeIndex = 0;
                        SoundPlayer.setVolume(volumeValues[volumeIndex]);
                    } else if (result == 3) {
                        setNextState(6);
                    }
                    Menu.draw(graphics, screenWidth, screenHeight);
                    break;
                }
                // State 3 forwards any select or cancel press to the Menu and then calls
                // Main.quit.
                case 3:
                    if (Input.isPressed(196640)) {
                        Menu.select();
                    } else if (Input.isPressed(262144)) {
                        Menu.cancel();
                    }
                    Main.quit();
                    break;
                case 4:
                    setNextState(6);
                    break;
                case 6: {
                    // Entering state 6 resets the menu machine to menu state 0 and clears both
                    // soft key labels. The title image stays loaded between entries until
                    // releaseTitleImage drops it.
                    if (entered) {
                        setHudSlot(0, 0);
                        setHudSlot(1, 0);
                        menuState = 0;
                        nextMenuState = -1;
                        menuTargetState = -1;
                        menuCursor = 0;
                        idleTimer = 0;
                        menuScreen = 0;
                        autoReturn = false;
                        if (titleImage == null) {
                            titleImage = Assets.load("k");
                        }
                        Input.clear();
                        SoundPlayer.play(0, true);
                    }
                    // updateMenu handles input and sets menuScreen. The drawing below then renders
                    // the screen it chose, always starting from a black panel.
                    updateMenu();
                    Graphics g = graphics;
                    int centerX = panelCenterX;
                    int centerY = panelCenterY;
                    boolean showFirst = true;
                    boolean showSecond = true;
                    int cursorOffset = 0;
                    setClipRect(g, 0, 0, panelWidth, panelHeight);
                    g.setColor(colorBlack);
                    fillRectAt(g, 0, 0, screenWidth, screenHeight);
                    switch (menuScreen) {
                        // Main list: six rows, three visible at once, 15 pixels apart starting at
                        // y 68. menuScroll is the first visible row and ranges from 0 to 3.
                        case 2: {
                            if (titleImage != null) {
                                drawImageTransformed(g, titleImage, centerX - titleImage.getWidth() / 2, 15);
                            }
                            Stage.drawScore(g, panelCenterX + 22, 0, topScore);
                            if (menuState == 10) {
                                if (blinkItem == 1) {
                                    // While menuTimer counts down, (menuTimer & 2) == 0 shows the
                                    // row for two frames and hides it for two. For example, 12 is
                                    // shown, 11 and 10 are hidden, and 9 and 8 are shown.
                                    showFirst = (menuTimer & 2) == 0;
                                } else if (blinkItem == 2) {
                                    showSecond = (menuTimer & 2) == 0;
                                }
                            }
                            // keep the cursor inside the visible part of the list
                            if (menuCursor < menuScroll) {
                                menuScroll = menuCursor;
                            } else if (menuCursor - 1 < menuScroll && menuScroll > 0) {
                                menuScroll = menuCursor - 1;
                            }
                            // Example: with the cursor at 3 and scroll at 0, the first tests
                            // change nothing, then 3 - 2 > 0 sets scroll to 1. That puts the
                            // cursor on the bottom visible row, at y 71 + 2 * 15 = 101.
                            if (menuCursor - 2 > menuScroll) {
                                menuScroll = menuCursor - 2;
                            } else if (menuCursor - 1 > menuScroll && menuScroll < 3) {
                                menuScroll = menuCursor - 1;
                            }
                            // Each label is drawn only while its row can be in view. Row n sits at
                            // y 68 - (menuScroll - n) * 15, so the stage select row is at y 83
                            // when menuScroll is 0.
                            if (showFirst && menuScroll < 1) {
                                drawColoredText(g, Text.labels[25], centerX, 68, 17, colorOutline);
                            }
                            if (showSecond && menuScroll < 2) {
                                // Stage select shows the last digit of the chosen stage only when
                                // stage 2 or later is unlocked; otherwise the label is drawn gray.
                                if (maxUnlockedStage > 1) {
                                    drawColoredText(g,
                                            new StringBuffer(Text.labels[26]).append(" ")
                                                    .append(selectedStage % 10).toString(),
                                            centerX, 68 - (menuScroll - 1) * 15, 17, colorOutline);
                                } else {
                                    drawColoredText(g, Text.labels[26], centerX, 68 - (menuScroll - 1) * 15, 17,
                                            rgb(128, 128, 128));
                                }
                            }
                            if (menuScroll < 3) {
                                drawColoredText(g, Text.labels[28], centerX, 68 - (menuScroll - 2) * 15, 17, colorOutline);
                            }
                            if (menuScroll < 4 && menuScroll > 0) {
                                drawColoredText(g, Text.labels[29], centerX, 68 - (menuScroll - 3) * 15, 17, colorOutline);
                            }
                            if (menuScroll < 5 && menuScroll > 1) {
                                drawColoredText(g, Text.labels[30], centerX, 68 - (menuScroll - 4) * 15, 17, colorOutline);
                            }
                            if (menuScroll < 6 && menuScroll > 2) {
                                drawColoredText(g, Text.labels[31], centerX, 68 - (menuScroll - 5) * 15, 17, colorOutline);
                            }
                            // The arrow sits 3 pixels below its row's text. cursorOffset places it
                            // 10 pixels left of the half-width of its group's label.
                            int cursorY = 71 + (menuCursor - menuScroll) * 15;
                            switch (menuCursor) {
                                case -20:
                                case 0:
                                case 1:
                                    cursorOffset = font.stringWidth(Text.labels[25]) / 2 + 10;
                                    break;
                                case 2:
                                    cursorOffset = font.stringWidth(Text.labels[28]) / 2 + 10;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    cursorOffset = font.stringWidth(Text.labels[29]) / 2 + 10;
                                    break;
                                default:
                                    break;
                            }
                            // On the stage select row with stages unlocked, arrows on both sides
                            // show that left and right change the stage. They blink 8 of every 12
                            // frames while the list is active.
                            if (menuCursor == 1 && maxUnlockedStage > 1) {
                                boolean visible;
                                if (menuState == 2) {
                                    visible = Main.frameCount % 12 < 8;
                                } else {
                                    visible = showSecond;
                                }
                                if (visible) {
                                    drawArrow(g, centerX - font.stringWidth(Text.labels[24]) / 2 - 10, cursorY, false);
                                    drawArrow(g, centerX + font.stringWidth(Text.labels[24]) / 2 + 10, cursorY, true);
                                }
                                break;
                            }
                            drawArrow(g, centerX - cursorOffset, cursorY, true);
                            break;
                        }
                        case 3: {
                            // Options screen: difficulty is on row y 42, where values 0, 1 and 2
                            // pick labels 35 to 37, and vibration is on row y 65, read from bit 0
                            // of optionFlags. The arrows bracket the selected row and blink 10 of
                            // every 12 frames.
                            drawColoredText(g, Text.labels[32], centerX, 20, 17, colorOutline);
                            drawColoredText(g, Text.labels[33], centerX - 5, 42, 24, colorOutline);
                            if (difficultySetting == 0) {
                                drawColoredText(g, Text.labels[35], centerX + 10, 42, 20, colorOutline);
                            } else if (difficultySetting == 1) {
                                drawColoredText(g, Text.labels[36], centerX + 10, 42, 20, colorOutline);
                            } else {
                                drawColoredText(g, Text.labels[37], centerX + 10, 42, 20, colorOutline);
                            }
                            drawColoredText(g, Text.labels[34], centerX - 5, 65, 24, colorOutline);
                            if ((optionFlags & 1) == 0) {
                                drawColoredText(g, Text.labels[38], centerX + 15, 65, 20, colorOutline);
                            } else {
                                drawColoredText(g, Text.labels[39], centerX + 15, 65, 20, colorOutline);
                            }
                            int arrowDx;
                            int arrowY;
                            switch (optionsCursor) {
                                case 0:
                                    arrowDx = 50;
                                    arrowY = 45;
                                    break;
                                case 1:
                                    arrowDx = 50;
                                    arrowY = 68;
                                    break;
                                default:
                                    arrowDx = 32;
                                    arrowY = 180;
                                    break;
                            }
                            if (optionsCursor < 2) {
                                if (Main.frameCount % 12 < 10) {
                                    drawArrow(g, centerX - arrowDx, arrowY, false);
                                    drawArrow(g, centerX + arrowDx, arrowY, true);
                                }
                                break;
                            }
                            drawArrow(g, centerX - arrowDx, arrowY, true);
                            break;
                        }
                        case 4:
                            drawTextFrame(g, centerX - 62, centerY - 58, 124, 116);
                            drawHelp(g, centerX, centerY, helpPage);
                            break;
                        // Continue prompt: two rows at y 70 and 85. On the second row, a line
                        // built from labels 3 and 5 shows the saved stage number.
                        case 5: {
                            if (titleImage != null) {
                                drawImageTransformed(g, titleImage, centerX - titleImage.getWidth() / 2, 15);
                            }
                            Stage.drawScore(g, panelCenterX + 22, 0, topScore);
                            if (menuState == 10) {
                                if (blinkItem == 5) {
                                    showFirst = (menuTimer & 2) == 0;
                                } else if (blinkItem == 6) {
                                    showSecond = (menuTimer & 2) == 0;
                                }
                            }
                            if (showFirst) {
                                drawColoredText(g, Text.labels[40], centerX, 70, 17, colorOutline);
                            }
                            if (showSecond) {
                                drawColoredText(g, Text.labels[41], centerX, 85, 17, colorOutline);
                            }
                            if (menuCursor == 1) {
                                String text = new StringBuffer(Text.labels[3]).append(savedStage)
                                        .append(Text.labels[5]).toString();
                                g.setFont(font);
                                g.setColor(rgb(190, 190, 230));
                                drawText(g, text, centerX, 100, 17);
                            }
                            drawArrow(g, centerX - 35, 73 + menuCursor * 15, true);
                            break;
                        }
                        case 6:
                            drawRanking(g, centerX, centerY, 0);
                            break;
                        case 7:
                            drawTextFrame(g, centerX - 62, centerY - 58, 124, 116);
                            drawAbout(g, centerX, centerY, aboutScroll);
                            break;
                        case 8: {
                            // Exit prompt: four labels in a framed box. The arrow sits on the
                            // third or fourth line, chosen by exitCursor 0 or 1.
                            drawTextFrame(g, centerX - 60, centerY - 30, 120, 60);
                            g.setFont(font);
                            g.setColor(colorWhite);
                            drawText(g, Text.labels[6], centerX, centerY - 29, 17);
                            drawText(g, Text.labels[7], centerX, centerY - 29 + 15, 17);
                            drawText(g, Text.labels[8], centerX, centerY - 29 + 30, 17);
                            drawText(g, Text.labels[9], centerX, centerY - 29 + 45, 17);
                            drawArrow(g, centerX - 15, centerY - 29 + 30 + 3 + exitCursor * 15, true);
                            break;
                        }
                        // Title screen, used for screen 1 and any other value: label 24 is visible
                        // 14 of every 16 frames, and menuTimer counts up here on that screen.
                        default:
                            if (titleImage != null) {
                                drawImageTransformed(g, titleImage, centerX - titleImage.getWidth() / 2, 15);
                            }
                            drawColoredText(g, Text.labels[23], centerX, 100, 17, colorOutline);
                            if (++menuTimer % 16 < 14) {
                                drawColoredText(g, Text.labels[24], centerX, 75, 17, colorOutline);
                            }
                            break;
                    }
                    break;
                }
                // States 10 (new game) and 11 (continue) set up player 0 and fall into state 12,
                // which loads the stage. State 12 is also entered on its own after each
                // intermediate stage clear.
                case 10:
                case 11:
                    setHudSlots(0, 0);
                    if (state == 10) {
                        credits[0] = 3;
                        currentDifficulty = difficultySetting;
                        if (stageSelectMode) {
                            currentStage = selectedStage;
                        } else {
                            currentStage = 1;
                        }
                        lives[0] = 2;
                        // Difficulty 0 starts with two bombs; other difficulties start with one.
                        bombs[0] = currentDifficulty == 0 ? 2 : 1;
                        scores[0] = 0;
                    } else {
                        credits[0] = savedCredits;
                        currentDifficulty = savedDifficulty;
                        currentStage = savedStage;
                        playerType[0] = savedPlayerType;
                        lives[0] = savedLives;
                        bombs[0] = savedBombs;
                        scores[0] = savedScore;
                    }
                    playerType[0] = 1;
                    // fall through
                case 12:
                    // isLoading lets drawLoading render its animated text while loadStage runs,
                    // and it is cleared right after.
                    isLoading = true;
                    Stage.loadStage(stageIds[currentStage], currentDifficulty, true, 0);
                    isLoading = false;
                    clearScreen();
                    // Resets the banner so state 13 starts the stage intro from phase 0.
                    updateBanner(null, true, true);
                    setNextState(13);
                    break;
                // Each frame calls Stage.updateWaves, update, updateCollision and updateFrame,
                // then paints and draws. State 13 also plays the intro banner and switches to 14
                // once updateBanner returns -1.
                case 13:
                case 14:
                    Stage.updateWaves();
                    Stage.update();
                    Stage.updateCollision();
                    Stage.updateFrame();
                    Stage.paint(graphics);
                    Stage.draw();
                    if (state == 13 && updateBanner(graphics, false, true) < 0) {
                        setNextState(14);
                    }
                    if (state == 13) {
                        setHudSlots(0, 0);
                        break;
                    }
                    // During play the left label becomes the status image (slot value 7). The left
                    // soft key (0x20000) pauses, and the break skips the right label update for
                    // that frame.
                    setHudSlot(0, 7);
                    if (Input.isPressed(131072)) {
                        setNextState(21);
                        break;
                    }
                    setHudSlot(1, 15);
                    break;
                // Stage clear: the stage keeps updating under the banner. When the tally finishes
                // the next state is 20, and that last frame skips Stage.draw.
                case 15:
                    setHudSlots(0, 0);
                    Stage.mode = 3;
                    Stage.updateWaves();
                    Stage.update();
                    Stage.paint(graphics);
                    if (updateBanner(graphics, false, false) < 0) {
                        setNextState(20);
                        break;
                    }
                    Stage.draw();
                    break;
                // Boss words: the stage keeps running while drawBossWords shows the text, and
                // drawBossWords itself switches back to state 14.
                case 17:
                    if (entered) {
                        Input.clear();
                    }
                    setHudSlots(0, 0);
                    Stage.updateWaves();
                    Stage.update();
                    Stage.paint(graphics);
                    Stage.draw();
                    drawBossWords();
                    break;
                // Ending: Stage.startEnding runs once on entry, then each frame updates the stage
                // and the ending sequence. No state change happens here.
                case 18:
                    if (entered) {
                        Stage.startEnding();
                    }
                    setHudSlots(0, 0);
                    Stage.updateWaves();
                    Stage.holdActors(1536);
                    Stage.update();
                    Stage.paint(graphics);
                    Stage.draw();
                    Stage.updateEnding();
                    Stage.drawEnding(graphics, panelCenterX);
                    break;
                // Game over runs in phases. Phase 0 records the score (except in stage select
                // runs) and plays a sound. Phase 1 waits up to 50 frames or for a select key.
                // Phase 2 ends the stage and opens the title menu on the ranking.
                case 19:
                    if (entered) {
                        gameOverPhase = 0;
                    }
                    setHudSlots(0, 0);
                    Stage.updateWaves();
                    Stage.holdActors(1536);
                    Stage.update();
                    Stage.paint(graphics);
                    drawColoredText(graphics, Text.labels[19], panelCenterX, 60, 17, colorGreen);
                    Stage.draw();
                    switch (gameOverPhase) {
                        case 0:
                            if (!stageSelectMode) {
                                addHighScore(scores[0], (byte) Stage.rankingCategory(playerType[0]),
                                        (byte) Stage.stageId, (byte) Stage.difficulty);
                            }
                            SoundPlayer.play(11, false);
                            gameOverTimer = 0;
                            gameOverPhase++;
                            break;
                        case 1:
                            // 66913 is 0x10561, the select mask. It includes 0x10000 from keys 5
                            // and -5, 1 from key 0 and 1024 from key *; holding any of these skips
                            // the wait.
                            if (!Input.isDown(66913) && ++gameOverTimer <= 50) {
                                break;
                            }
                            gameOverPhase++;
                            break;
                        case 2:
                            Stage.endStage();
                            showRanking = true;
                            autoReturn = true;
                            setNextState(6);
                            break;
                        default:
                            break;
                    }
                    break;
                // After a clear, stage select runs go back to stage select. Stages 1 and 2 unlock,
                // advance, take a snapshot and reload through state 12. Stage 3 counts a full
                // clear, records the score and moves to state 4. Anything else returns to the
                // title.
                case 20:
                    setHudSlots(0, 0);
                    Stage.mode = 2;
                    Stage.updateWaves();
                    Stage.update();
                    Stage.paint(graphics);
                    clearScreen();
                    Stage.endStage();
                    if (stageSelectMode) {
                        showRanking = false;
                        reopenStageSelect = true;
                        setNextState(6);
                        break;
                    }
                    if (currentStage > 0 && currentStage < 3) {
                        // maxUnlockedStage takes the number of the stage just cleared, before
                        // currentStage advances. For example, clearing stage 2 sets it to 2, which
                        // enables stage select with stages 1 and 2.
                        if (maxUnlockedStage < currentStage) {
                            maxUnlockedStage = currentStage;
                            saveRecord();
                        }
                        // The snapshot holds the next stage, so continuing from the menu starts at
                        // the stage after the last one cleared.
                        currentStage++;
                        savedCredits = credits[0];
                        savedDifficulty = Stage.difficulty;
                        savedStage = currentStage;
                        savedPlayerType = playerType[0];
                        savedLives = lives[0];
                        savedBombs = bombs[0];
                        savedScore = scores[0];
                        saveRecord();
                        setNextState(12);
                        break;
                    }
                    if (currentStage == 3) {
                        // Clearing stage 3 raises maxUnlockedStage to 3.
                        if (maxUnlockedStage < 3) {
                            maxUnlockedStage = 3;
                        }
                        clearCount++;
                        addHighScore(scores[0], (byte) Stage.rankingCategory(playerType[0]),
                                (byte) Stage.stageId, (byte) Stage.difficulty);
                        saveRecord();
                        setNextState(4);
                        break;
                    }
                    showRanking = false;
                    setNextState(6);
                    break;
                // Pause has three sub-screens: pauseMenu 0 is the three-line list, 1 the confirm
                // box, and 2 the help pages, where pauseCursor doubles as the page index.
                case 21:
                    if (entered) {
                        pauseMenu = 0;
                        pauseCursor = 0;
                        SoundPlayer.stop();
                    }
                    setHudSlots(0, 0);
                    // The left soft key cycles the volume here too, and cycleVolume also sets the
                    // left label.
                    cycleVolume();
                    // In the pause screen, the right soft key toggles bit 0 of optionFlags, and
                    // Main.vibrate runs when the bit is set. The save waits 8 frames, through
                    // saveDelay.
                    if (Input.isPressed(262144)) {
                        if ((optionFlags & 1) == 0) {
                            optionFlags |= 1;
                            Main.vibrate();
                        } else {
                            optionFlags &= ~1;
                        }
                        saveDelay = 8;
                    }
                    // The right label shows 18 while vibration is on and 19 while it is off.
                    setHudSlot(1, 18 + ((optionFlags & 1) > 0 ? 0 : 1));
                    switch (pauseMenu) {
                        case 0:
                            // 8192 and 32768 are up (keys 2 and -1) and down (keys 8 and -2), and
                            // the cursor wraps over the three lines.
                            if (Input.isPressed(8192)) {
                                if (--pauseCursor < 0) {
                                    pauseCursor = 2;
                                }
                            } else if (Input.isPressed(32768) && ++pauseCursor > 2) {
                                pauseCursor = 0;
                            }
                            if (Input.isPressed(66913)) {
                                switch (pauseCursor) {
                                    case 0:
                                        // Resuming restarts sound 6, which was stopped on entry,
                                        // and returns to the state saved by setNextState(21).
                                        SoundPlayer.play(6, true);
                                        setNextState(resumeState);
                                        break;
                                    case 1:
                                        // The confirm box opens with the cursor on its second
                                        // line, the choice that goes back.
                                        pauseMenu = 1;
                                        pauseCursor = 1;
                                        break;
                                    case 2:
                                        pauseMenu = 2;
                                        pauseCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            if (Input.isPressed(8192)) {
                                if (--pauseCursor < 0) {
                                    pauseCursor = 1;
                                }
                            } else if (Input.isPressed(32768) && ++pauseCursor > 1) {
                                pauseCursor = 0;
                            }
                            if (Input.isPressed(66913)) {
                                switch (pauseCursor) {
                                    case 0:
                                        // Quitting the run ends the stage and returns to the title
                                        // without showing the ranking or reopening stage select.
                                        Stage.endStage();
                                        showRanking = false;
                                        reopenStageSelect = false;
                                        menuResetFlag = false;
                                        setNextState(6);
                                        break;
                                    case 1:
                                        pauseMenu = 0;
                                        pauseCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 2:
                            // 4096 and 16384 are left and right. Help pages clamp at both ends
                            // instead of wrapping.
                            if (Input.isPressed(4096)) {
                                if (--pauseCursor < 0) {
                                    pauseCursor = 0;
                                }
                                break;
                            }
                            if (Input.isPressed(16384)) {
                                if (++pauseCursor > Text.helpPages.length - 1) {
                                    pauseCursor = Text.helpPages.length - 1;
                                }
                                break;
                            }
                            if (Input.isPressed(66913)) {
                                pauseMenu = 0;
                                pauseCursor = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Drawing is skipped on the frame a quit is chosen, since the stage has
                    // already ended.
                    if (state == 21 && nextState != 6) {
                        Graphics g = graphics;
                        int centerX = panelCenterX;
                        int centerY = panelCenterY;
                        int cursor = pauseCursor;
                        Stage.paint(g);
                        // The score is drawn right-aligned at x 110 on the top row, over the
                        // paused stage.
                        drawColoredText(g, String.valueOf(scores[0]), 110, 0, 24, colorBlue);
                        g.setFont(font);
                        g.setColor(colorWhite);
                        switch (pauseMenu) {
                            case 0:
                                drawTextFrame(g, centerX - 45, centerY - 22, 90, 45);
                                g.setColor(colorWhite);
                                // All three lines share the left edge of label 12 centered, so
                                // they line up.
                                drawText(g, Text.labels[12], centerX - font.stringWidth(Text.labels[12]) / 2, centerY - 21, 0);
                                drawText(g, Text.labels[13], centerX - font.stringWidth(Text.labels[12]) / 2, centerY - 21 + 15, 0);
                                drawText(g, Text.labels[14], centerX - font.stringWidth(Text.labels[12]) / 2, centerY - 21 + 30, 0);
                                drawArrow(g, centerX - 40, centerY - 21 + 3 + cursor * 15, true);
                                break;
                            case 1:
                                drawTextFrame(g, centerX - 62, centerY - 22, 124, 45);
                                g.setColor(colorWhite);
                                drawText(g, Text.labels[15], centerX, centerY - 21, 17);
                                drawText(g, Text.labels[8], centerX, centerY - 21 + 15, 17);
                                drawText(g, Text.labels[9], centerX, centerY - 21 + 30, 17);
                                drawArrow(g, centerX - 20, centerY - 21 + 15 + 3 + cursor * 15, true);
                                break;
                            case 2:
                                drawTextFrame(g, centerX - 62, centerY - 58, 124, 116);
                                drawHelp(g, centerX, centerY, cursor);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // drawText adds the pane offsets, so y screenHeight - gamePaneHeight - 15 lands on
            // screen row screenHeight - 15. The right label is right-aligned at the screen's right
            // edge.
            Graphics g = graphics;
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            g.setColor(colorWhite);
            g.setFont(font);
            if (hudSlots[0] == 7) {
                drawRegionAt(g, statusImage, 0, screenHeight - gamePaneHeight - 12, 0, 25, 23, 12);
            } else {
                drawText(g, Text.softKeyLabels[hudSlots[0]], 0, screenHeight - gamePaneHeight - 15, 20);
            }
            drawText(g, Text.softKeyLabels[hudSlots[1]], screenWidth - gamePaneWidth, screenHeight - gamePaneHeight - 15, 24);
            flushGraphics();
            SoundPlayer.update();
            frameCounter++;
            if (now() - lastFpsTime >= 1000L) {
                frameCounter = 0;
                lastFpsTime = now();
            }
            // delayed save after a setting was changed
            if (saveDelay > 0 && --saveDelay == 0) {
                saveRecord();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the loading text with an outline and flushes at once, so it can show progress while
     * loadStage runs; outside loading it does nothing. The dot count is loadingFrame / 2 % 5, so
     * frames 6 and 7 both give three dots.
     */
    public static void drawLoading() {
        if (!isLoading) {
            return;
        }
        SoundPlayer.service();
        Graphics g = graphics;
        String s = Text.labels[0];
        g.setColor(colorBlack);
        fillRectAt(g, 0, 0, screenWidth, screenHeight);
        g.setFont(font);
        int textX = panelCenterX - font.stringWidth(Text.labels[0]) / 2;
        for (int i = 0; i < loadingFrame / 2 % 5; i++) {
            s = new StringBuffer(s).append(".").toString();
        }
        g.setColor(colorOutline);
        // Outline
        drawText(g, s, textX + 1, 95, 0);
        drawText(g, s, textX - 1, 95, 0);
        drawText(g, s, textX, 96, 0);
        drawText(g, s, textX, 94, 0);
        g.setColor(colorLight);
        drawText(g, s, textX, 95, 0);
        // Flushes through Main.canvas rather than through this instance.
        Main.canvas.flushGraphics();
        loadingFrame++;
    }

    /**
     * Handles the left soft key on screens that show the volume. Each press steps volumeIndex with
     * wrap-around, the left label is set to 3 + volumeIndex, and a save is scheduled 8 frames
     * later. The volume is reapplied on every call, and going from muted to sound restarts the
     * music in states 4 and 6.
     */
    private static void cycleVolume() {
        int previous = volumeIndex;
        if (Input.isPressed(131072)) {
            if (++volumeIndex > 3) {
                volumeIndex = 0;
            }
            saveDelay = 8;
        }
        setHudSlot(0, 3 + volumeIndex);
        SoundPlayer.setVolume(volumeValues[volumeIndex]);
        if (previous == 0 && volumeIndex > 0) {
            if (state == 4) {
                SoundPlayer.play(13, true);
                return;
            }
            if (state == 6) {
                SoundPlayer.play(0, true);
            }
        }
    }

    /**
     * Adds points, capping the score at 9999999, and grants one life when the score crosses a
     * multiple of the step while lives are below 9. Example on difficulty 0: 95000 plus 10000
     * gives 105000, and 105000 / 100000 = 1 differs from 0, so a life is added. A single call that
     * crosses several steps still grants only one life.
     */
    public static void addScore(int points) {
        int step = Stage.difficulty == 0 ? 100000 : 200000;
        int before = scores[0] / step;
        scores[0] += points;
        if (scores[0] > 9999999) {
            scores[0] = 9999999;
        }
        if (scores[0] / step != before && lives[0] < 9) {
            lives[0]++;
        }
    }

    // Stage start / stage clear banner with bonus tally; returns -1 when finished.
    private static int updateBanner(Graphics g, boolean reset, boolean isStart) {
        // Banner text is positioned relative to a 120-pixel strip centered in the panel; for
        // example, a 240-pixel panel gives left = 60.
        int left = (panelWidth - 120) / 2;
        if (reset) {
            bannerPhase = 0;
            return 0;
        }
        // While Main.busyFrames is positive, the banner neither advances nor draws and returns 0.
        if (Main.busyFrames > 0) {
            return 0;
        }
        if (!isStart) {
            Stage.mode = 2;
        }
        switch (bannerPhase) {
            case 0:
                Stage.mode = 2;
                // Offsets are in units of 1/4096 pixel. 1310720 >> 12 is 320 pixels to the right
                // and -983040 >> 12 is 240 pixels up, so each part starts well away from its
                // resting place.
                titleSlideX = 1310720;
                stageSlideY = -983040;
                clearSlideX = -1310720;
                timeBonusSlideX = 1310720;
                lifeBonusSlideX = -1310720;
                specialBonusSlideX = 1310720;
                bannerTimer = 0;
                bannerPhase = 1;
                // fall through
            case 1:
                Stage.mode = 2;
                if (isStart) {
                    g.setColor(colorBlack);
                    fillRectAt(g, 0, 0, screenWidth, screenHeight);
                }
                // Assets.ease moves each offset toward 0 using the values 3 and 163840 (40 pixels
                // in these units). After about 20 frames the phase ends, and a stage clear also
                // plays sound 10.
                titleSlideX = Assets.ease(titleSlideX, 0, 3, 163840);
                stageSlideY = Assets.ease(stageSlideY, 0, 3, 163840);
                clearSlideX = Assets.ease(clearSlideX, 0, 3, 163840);
                if (bannerTimer > 18) {
                    if (!isStart) {
                        SoundPlayer.play(10, false);
                    }
                    bannerTimer = 0;
                    bannerPhase++;
                }
                break;
            case 2: {
                Enemy boss;
                int action;
                if (!isStart && (boss = Stage.getBoss()) != null && (action = boss.state) != 3 && action != 4) {
                    Stage.mode = 2;
                }
                // Holds the banner for about 37 frames. The intro then slides out in phase 3,
                // while the clear banner skips to phase 4 to slide in the bonus lines.
                if (bannerTimer > 36) {
                    bannerTimer = 0;
                    if (isStart) {
                        bannerPhase++;
                        break;
                    }
                    bannerPhase += 2;
                }
                break;
            }
            case 3:
                // Slides out 131072 >> 12 = 32 px per frame. It reports completion with -1 once
                // bannerTimer passes 8.
                titleSlideX += 131072;
                stageSlideY -= 131072;
                clearSlideX -= 131072;
                if (bannerTimer > 8) {
                    return -1;
                }
                break;
            case 4:
                // The bonus lines ease in for about 21 frames before the tally starts.
                timeBonusSlideX = Assets.ease(timeBonusSlideX, 0, 3, 163840);
                lifeBonusSlideX = Assets.ease(lifeBonusSlideX, 0, 3, 163840);
                specialBonusSlideX = Assets.ease(specialBonusSlideX, 0, 3, 163840);
                if (bannerTimer > 20) {
                    bannerTimer = 0;
                    bannerPhase++;
                }
                break;
            case 5:
                // Moves at most 1000 points per frame from the bonus into the score; for example,
                // 2500 takes three frames of 1000, 1000 and 500. A select key jumps to phase 8,
                // which transfers everything left at once. Phases 6 and 7 do the same for the life
                // and special bonuses.
                if (Stage.timeBonus > 1000) {
                    addScore(1000);
                    Stage.timeBonus -= 1000;
                } else {
                    addScore(Stage.timeBonus);
                    Stage.timeBonus = 0;
                    bannerPhase++;
                }
                if (Input.isPressed(66913)) {
                    bannerPhase = 8;
                }
                break;
            case 6:
                if (Stage.lifeBonus > 1000) {
                    addScore(1000);
                    Stage.lifeBonus -= 1000;
                } else {
                    addScore(Stage.lifeBonus);
                    Stage.lifeBonus = 0;
                    bannerPhase++;
                }
                if (Input.isPressed(66913)) {
                    bannerPhase = 8;
                }
                break;
            case 7:
                if (Stage.specialBonus > 1000) {
                    addScore(1000);
                    Stage.specialBonus -= 1000;
                } else {
                    addScore(Stage.specialBonus);
                    Stage.specialBonus = 0;
                    bannerPhase++;
                }
                if (Input.isPressed(66913)) {
                    bannerPhase = 8;
                }
                break;
            // Adds all remaining bonuses, stops the sound and resets the timer for the final wait.
            case 8:
                addScore(Stage.timeBonus);
                Stage.timeBonus = 0;
                addScore(Stage.lifeBonus);
                Stage.lifeBonus = 0;
                addScore(Stage.specialBonus);
                SoundPlayer.stop();
                Stage.specialBonus = 0;
                bannerTimer = 0;
                bannerPhase++;
                break;
            case 9:
                // After the tally, waits for a key press or until bannerTimer passes 32, before
                // reporting completion.
                if (bannerTimer <= 32 && !Input.isPressed(66913)) {
                    break;
                }
                bannerPhase++;
                break;
            case 10:
                // Returns before drawing, so the finished banner is not drawn again.
                return -1;
            default:
                break;
        }
        // The title text is drawn through the static graphics and the bonus lines through g;
        // updateFrame passes graphics as g.
        drawColoredText(graphics, Text.labels[20], left + (titleSlideX >> 12) + 25, 45, 17, colorYellow);
        drawColoredText(graphics, String.valueOf(currentStage), left + 60,
                (stageSlideY >> 12) + 45, 17, colorYellow);
        drawColoredText(graphics, isStart ? Text.labels[21] : Text.labels[22], left + (clearSlideX >> 12) + 95, 45, 17,
                colorYellow);
        if (!isStart) {
            Stage.drawTimeBonus(g, left + (timeBonusSlideX >> 12) + 100, 70, Stage.timeBonus);
            Stage.drawLifeBonus(g, left + (lifeBonusSlideX >> 12) + 100, 85, Stage.lifeBonus);
            Stage.drawSpecialBonus(g, left + (specialBonusSlideX >> 12) + 100, 100, Stage.specialBonus);
        }
        // The return value is the phase to run on the next frame, so callers treat any value of 0
        // or more as still running.
        bannerTimer++;
        return bannerPhase;
    }

    /**
     * Runs one frame of the title menus. As in updateFrame, a pending nextMenuState becomes
     * menuState at the start of the call and sets entered. Menu state 10 leaves the menus through
     * setNextState(menuTargetState).
     */
    private void updateMenu() {
        boolean entered = false;
        if (nextMenuState != -1) {
            menuState = nextMenuState;
            nextMenuState = -1;
            entered = true;
        }
        // 131071 is 0x1FFFF, every key bit below the left soft key.
        if (Input.isPressed(131071)) {
            idleTimer = 0;
        }
        switch (menuState) {
            // State 0 picks where the menu starts: back in stage select after a stage select run,
            // on the ranking after a game over, and otherwise on the title screen.
            case 0:
                menuCursor = 0;
                menuScreen = 1;
                nextMenuState = -1;
                menuTargetState = -1;
                autoReturn = false;
                entered = true;
                if (reopenStageSelect) {
                    nextMenuState = 2;
                    menuResetFlag = false;
                    reopenStageSelect = false;
                    menuScreen = 2;
                    menuCursor = 1;
                    SoundPlayer.play(0, true);
                    return;
                }
                if (showRanking) {
                    autoReturn = true;
                    SoundPlayer.play(10, false);
                    nextMenuState = 8;
                    // Calls itself so that the ranking state is entered and drawn in this same
                    // frame.
                    updateMenu();
                    return;
                }
                menuState = 1;
                // fall through
            case 1:
                if (entered) {
                    menuCursor = 0;
                    idleTimer = 0;
                    SoundPlayer.play(0, true);
                }
                menuScreen = 1;
                // show the ranking after a while without input
                if (++idleTimer > 192) {
                    menuTimer = 0;
                    autoReturn = true;
                    nextMenuState = 12;
                    return;
                }
                cycleVolume();
                setHudSlot(1, 14);
                // The right soft key opens the exit prompt, and select opens the main list.
                if (Input.isPressed(262144)) {
                    nextMenuState = 5;
                    return;
                }
                if (Input.isPressed(66913)) {
                    menuTimer = 0;
                    nextMenuState = 2;
                    blinkItem = 0;
                    return;
                }
                break;
            case 2:
                if (entered) {
                    idleTimer = 0;
                }
                menuScreen = 2;
                cycleVolume();
                setHudSlot(1, 11);
                if (Input.isPressed(262144)) {
                    nextMenuState = 1;
                    return;
                }
                // Up and down wrap over rows 0 to 5. Left and right on the stage select row cycle
                // selectedStage from 1 to maxUnlockedStage; for example, right from 2 with
                // maxUnlockedStage 2 wraps to 1.
                if (Input.isPressed(8192)) {
                    if (--menuCursor < 0) {
                        menuCursor = 5;
                    }
                    break;
                }
                if (Input.isPressed(32768)) {
                    if (++menuCursor > 5) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (Input.isPressed(16384)) {
                    if (menuCursor == 1 && maxUnlockedStage > 1) {
                        if (++selectedStage > maxUnlockedStage) {
                            selectedStage = 1;
                        }
                    }
                    break;
                }
                if (Input.isPressed(4096)) {
                    if (menuCursor == 1 && maxUnlockedStage > 1) {
                        if (--selectedStage < 1) {
                            selectedStage = maxUnlockedStage;
                        }
                    }
                    break;
                }
                if (Input.isPressed(66913)) {
                    reopenStageSelect = false;
                    menuResetFlag = false;
                    switch (menuCursor) {
                        case -20:
                            nextMenuState = 14;
                            return;
                        // Start: with a saved snapshot, the continue prompt opens. Otherwise the
                        // row blinks for 12 frames and a new game begins at stage 1.
                        case 0:
                            menuTargetState = 10;
                            blinkItem = 1;
                            menuTimer = 12;
                            if (savedStage > 0) {
                                nextMenuState = 6;
                            } else {
                                selectedStage = 1;
                                nextMenuState = 10;
                            }
                            stageSelectMode = false;
                            return;
                        case 1:
                            if (maxUnlockedStage > 1) {
                                // Stage select sets stageSelectMode, so the run does not save
                                // progress and returns to the menu after a clear.
                                stageSelectMode = true;
                                reopenStageSelect = true;
                                menuTargetState = 10;
                                blinkItem = 2;
                                menuTimer = 12;
                                nextMenuState = 10;
                            }
                            return;
                        // A ranking opened from the list does not time out, because autoReturn is
                        // cleared.
                        case 2:
                            nextMenuState = 8;
                            autoReturn = false;
                            return;
                        case 3:
                            nextMenuState = 3;
                            blinkItem = 4;
                            return;
                        case 4:
                            nextMenuState = 4;
                            return;
                        // Row 5 opens the about screen through menu state 13.
                        case 5:
                            nextMenuState = 13;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                if (entered) {
                    menuCursor = 0;
                }
                menuScreen = 3;
                setHudSlot(0, 0);
                setHudSlot(1, 9);
                if (Input.isPressed(8192)) {
                    if (--optionsCursor < 0) {
                        optionsCursor = 1;
                    }
                    break;
                }
                if (Input.isPressed(32768)) {
                    if (++optionsCursor > 1) {
                        optionsCursor = 0;
                    }
                    break;
                }
                // 20480 is left or right (4096 | 16384). On the difficulty row, right counts up
                // and left counts down, wrapping over 0 to 2. On the vibration row either key
                // toggles vibration, calling Main.vibrate when it turns on.
                if (Input.isPressed(20480)) {
                    switch (optionsCursor) {
                        case 0:
                            if (Input.isPressed(16384)) {
                                if (++difficultySetting > 2) {
                                    difficultySetting = 0;
                                }
                            } else if (Input.isPressed(4096) && --difficultySetting < 0) {
                                difficultySetting = 2;
                            }
                            break;
                        case 1:
                            if ((optionFlags & 1) == 0) {
                                optionFlags |= 1;
                                Main.vibrate();
                            } else {
                                optionFlags &= ~1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Leaving options returns to the list on the options row and saves 5 frames later.
                if (Input.isPressed(262144)) {
                    saveDelay = 5;
                    showRanking = false;
                    menuCursor = 3;
                    nextMenuState = 2;
                }
                break;
            case 4:
                if (entered) {
                    helpPage = 0;
                }
                setHudSlots(0, 9);
                menuScreen = 4;
                if (Input.isPressed(16384)) {
                    if (++helpPage > Text.helpPages.length - 1) {
                        helpPage = Text.helpPages.length - 1;
                    }
                    break;
                }
                if (Input.isPressed(4096)) {
                    if (--helpPage < 0) {
                        helpPage = 0;
                    }
                    break;
                }
                // 329057 is 0x50561, the select mask plus the right soft key, so either one leaves
                // help.
                if (Input.isPressed(329057)) {
                    menuCursor = 4;
                    nextMenuState = 2;
                }
                break;
            case 5:
                // The exit prompt opens on choice 1, which goes back to the title. Choice 0 saves,
                // waits 750 ms on this thread and asks for state 3, which quits.
                if (entered) {
                    exitCursor = 1;
                }
                setHudSlots(0, 0);
                menuScreen = 8;
                if (Input.isPressed(8192)) {
                    if (exitCursor != 0) {
                        exitCursor = 0;
                    }
                    break;
                }
                if (Input.isPressed(32768)) {
                    if (exitCursor != 1) {
                        exitCursor = 1;
                    }
                    break;
                }
                if (Input.isPressed(66913)) {
                    if (exitCursor == 1) {
                        nextMenuState = 1;
                    } else {
                        saveRecord();
                        try {
                            Thread.sleep(750L);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        setNextState(3);
                    }
                }
                break;
            case 6:
                // The continue prompt opens on its second row. Select blinks the chosen row for 12
                // frames and then starts state 10 (new game) or 11 (continue).
                if (entered) {
                    menuCursor = 1;
                }
                setHudSlots(0, 9);
                menuScreen = 5;
                if (Input.isPressed(8192)) {
                    if (--menuCursor < 0) {
                        menuCursor = 1;
                    }
                    break;
                }
                if (Input.isPressed(32768)) {
                    if (++menuCursor > 1) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (Input.isPressed(262144)) {
                    nextMenuState = 2;
                    menuCursor = 0;
                    menuScreen = 2;
                    break;
                }
                if (Input.isPressed(66913)) {
                    if (menuCursor == 0) {
                        menuTargetState = 10;
                        blinkItem = 5;
                    } else {
                        menuTargetState = 11;
                        blinkItem = 6;
                    }
                    menuTimer = 12;
                    nextMenuState = 10;
                }
                break;
            // Ranking: after a game over (showRanking), leaving goes to the title screen;
            // otherwise it returns to the list on the ranking row. With autoReturn set, the screen
            // leaves on its own after 257 frames.
            case 8:
            case 9:
                if (entered) {
                    menuCursor = 0;
                    menuTimer = 0;
                }
                menuScreen = 6;
                setHudSlot(0, 0);
                if (showRanking) {
                    setHudSlot(1, 11);
                    if (Input.isPressed(329057)) {
                        showRanking = false;
                        nextMenuState = 1;
                        break;
                    }
                } else {
                    setHudSlot(1, 9);
                    if (Input.isPressed(329057)) {
                        menuCursor = 2;
                        nextMenuState = 2;
                        break;
                    }
                }
                if (autoReturn && ++menuTimer > 256) {
                    if (showRanking) {
                        nextMenuState = 1;
                        showRanking = false;
                        break;
                    }
                    // Re-entering state 6 resets menuState to 0 through its entry code, which
                    // lands on the title screen.
                    setNextState(6);
                }
                break;
            case 10:
                setHudSlots(0, 0);
                // Keeps the screen that holds the blinking row during the countdown; the state
                // that made the choice set menuTimer to 12.
                if (blinkItem < 5) {
                    menuScreen = 2;
                } else {
                    menuScreen = 5;
                }
                if (--menuTimer <= 0) {
                    setNextState(menuTargetState);
                }
                break;
            // Pass-through used by the idle timeout: it only requests the ranking state with a
            // fresh timer.
            case 12:
                nextMenuState = 8;
                menuTimer = 0;
                break;
            case 13:
                if (entered) {
                    aboutScroll = 0;
                }
                setHudSlots(0, 9);
                menuScreen = 7;
                if (Input.isDown(32768)) {
                    // Held keys scroll one line per frame. The top line is clamped to
                    // aboutLines.length - 6, so drawAbout always has 6 lines to draw.
                    if (++aboutScroll > Text.aboutLines.length - visibleRows) {
                        aboutScroll = Text.aboutLines.length - visibleRows;
                    }
                } else if (Input.isDown(8192) && --aboutScroll < 0) {
                    aboutScroll = 0;
                }
                if (Input.isPressed(329057)) {
                    menuCursor = 5;
                    nextMenuState = 2;
                }
                break;
            // Reached when menuCursor is -20 on the list.
            case 14:
                Main.quit();
                return;
            default:
                break;
        }
    }

    /**
     * Scans from the bottom, so only the lowest-ranked entry that equals the current score blinks.
     * The stored stage byte indexes the 8-entry stageNumbers, so it must be within 0..7.
     */
    private static void drawRanking(Graphics g, int x, int y, int unused) {
        boolean highlight = showRanking;
        g.setFont(font);
        g.setColor(colorWhite);
        drawText(g, Text.labels[10], x, y - 60, 17);
        drawText(g, Text.labels[11], x, y - 60 + 15 + 1, 17);
        for (int k = 4; k >= 0; k--) {
            boolean visible = true;
            // the latest score blinks once in the table
            if (highlight && highScores[0][k] == scores[0]) {
                visible = Main.frameCount % 12 < 8;
                highlight = false;
            }
            if (visible) {
                // Rows start at y - 29 and step by 15, so with y at 60 they run from 31 to 91.
                Stage.drawRankingEntry(g, panelCenterX, y - 60 + 30 + 1 + k * 15, k + 1, highScores[0][k],
                        stageNumbers[highScoreStages[0][k]], highScoreDifficulties[0][k]);
            }
        }
        g.setColor(colorRed);
        // Red lines go under the heading and under the last row.
        drawLineAt(g, x - 30, y - 60 + 15, x + 30, y - 60 + 15);
        drawLineAt(g, x - 60, y - 60 + 105 + 2, x + 60, y - 60 + 105 + 2);
    }

    /**
     * drawTransform is shared state. The left-pointing arrow uses toTransform(1), which is
     * TRANS_MIRROR, and drawTransform is reset to 0 afterwards so later regions draw unflipped.
     */
    private static void drawArrow(Graphics g, int x, int y, boolean pointRight) {
        if (!pointRight) {
            drawTransform = toTransform(1);
        }
        drawRegionAt(g, statusImage, x, y + 2, 22, 22, 4, 3);
        drawTransform = toTransform(0);
    }

    /**
     * Public entry point for other classes to draw the right-pointing arrow.
     */
    public static void drawCursor(Graphics g, int x, int y) {
        drawArrow(g, x, y, true);
    }

    /**
     * Draws a w by h dark gray fill inside a 1-pixel light gray border and a 1-pixel black outer
     * border.
     */
    private static void drawTextFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(colorBlack);
        fillRectAt(g, x - 2, y - 2, w + 4, h + 4);
        g.setColor(colorGray);
        fillRectAt(g, x - 1, y - 1, w + 2, h + 2);
        g.setColor(100, 100, 100);
        fillRectAt(g, x, y, w, h);
    }

    /**
     * Restarts the words sequence and switches to state 17 on the next frame.
     */
    public static void showBossWords() {
        wordsPhase = 0;
        setNextState(17);
    }

    /**
     * Holds every live, flagged enemy stunned while the boss's words are up.
     */
    private static void drawBossWords() {
        Stage.mode = 2;
        Enemy player = Stage.players[0];
        for (int i = 0; i < Stage.enemies.size(); i++) {
            Enemy enemy;
            // 0x700 selects three status bits, and 0x80000000 is the sign bit. Only enemies with
            // any of those three bits set, health above 0 and the sign bit clear get stun 16,
            // which is refreshed every frame.
            if (((enemy = (Enemy) Stage.enemies.elementAt(i)).status & 0x700) != 0 && enemy.health > 0
                    && (enemy.status & 0x80000000) == 0) {
                enemy.stun = 16;
            }
        }
        if (wordsPhase >= 4 && player != null && player.kind == 1) {
            player.animFrame = 27;
            player.animTick = 0;
        }
        switch (wordsPhase) {
            case 0:
                // Input is cleared once on entry, so a key held during play does not dismiss the
                // text, and select is ignored for the next 6 frames.
                wordsTimer = 0;
                wordsPhase++;
                Input.clear();
                // fall through
            case 1: {
                int x = panelCenterX;
                int y = panelCenterY - 40;
                String[] lines = Text.bossWords;
                Graphics g = graphics;
                drawTextFrame(g, x - 62, y - lines.length * 15 / 2, 124, lines.length * 15);
                g.setFont(font);
                g.setColor(colorWhite);
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {
                        // Every line shares one left edge: the centre minus half the width of a
                        // fixed eight-character sample. Lines are drawn from y 6 in 15-pixel
                        // steps.
                        int left = x - font.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a") / 2;
                        drawText(g, lines[i], left, 6 + i * 15, 0);
                    }
                }
                // Dismissing clears bit 27 (mask 0xf7ffffff) in every actor's status and returns
                // to play, state 14.
                if (++wordsTimer >= 6 && Input.isPressed(66913)) {
                    for (int j = 0; j < Stage.actors.size(); j++) {
                        Enemy actor;
                        if ((actor = (Enemy) Stage.actors.elementAt(j)) != null) {
                            actor.status &= 0xf7ffffff;
                        }
                    }
                    setNextState(14);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Requires first + 6 to stay within aboutLines. The down arrow is hidden on the last page,
     * and the up arrow is a vertically flipped copy, hidden on the first page.
     */
    private static void drawAbout(Graphics g, int x, int y, int first) {
        drawTransform = toTransform(0);
        drawOutlinedText(g, Text.labels[31], x, y - 56, 17, colorOutline, colorLight);
        g.setFont(font);
        g.setColor(colorWhite);
        int top = y - 56 + 15;
        for (int i = 0; i < visibleRows; i++) {
            drawText(g, Text.aboutLines[first + i], x, top + i * 15, 17);
        }
        if (first != Text.aboutLines.length - visibleRows) {
            // The marker is the 3 by 4 region at (27, 21). toTransform(2) gives
            // TRANS_MIRROR_ROT180 for the upper marker.
            drawRegionAt(g, statusImage, x + 50, y + 48, 27, 21, 3, 4);
        }
        if (first != 0) {
            drawTransform = toTransform(2);
            drawRegionAt(g, statusImage, x + 50, y - 48, 27, 21, 3, 4);
        }
        drawTransform = toTransform(0);
    }

    /**
     * Draws one help page with page + 1 in the heading. Lines that start with the marker character
     * are centered; the others start 60 pixels left of x. The right arrow is hidden on the last
     * page and the mirrored left arrow on the first.
     */
    private static void drawHelp(Graphics g, int x, int y, int page) {
        drawTransform = toTransform(0);
        drawOutlinedText(g, new StringBuffer(Text.labels[30]).append(" ").append(page + 1).toString(),
                x, y - 56, 17, colorOutline, colorLight);
        g.setFont(font);
        g.setColor(colorWhite);
        int top = y - 56 + 15;
        for (int i = 0; i < Text.helpPages[page].length; i++) {
            // headings are centered, body lines left aligned
            if (Text.helpPages[page][i].startsWith("\u3010")) {
                drawText(g, Text.helpPages[page][i], x, top + i * 15, 17);
            } else {
                drawText(g, Text.helpPages[page][i], x - 60, top + i * 15, 0);
            }
        }
        if (page != Text.helpPages.length - 1) {
            drawRegionAt(g, statusImage, x + 50, y + 50, 22, 22, 4, 3);
        }
        if (page != 0) {
            drawTransform = toTransform(1);
            drawRegionAt(g, statusImage, x - 50, y + 50, 22, 22, 4, 3);
        }
        drawTransform = toTransform(0);
    }

    /**
     * Writes only slot 0 or 1, and only when the value changes; other slot numbers are ignored.
     */
    private static void setHudSlot(int slot, int value) {
        if (hudSlots[slot] != value) {
            if (slot == 0) {
                hudSlots[0] = value;
                return;
            }
            if (slot == 1) {
                hudSlots[1] = value;
            }
        }
    }

    /**
     * Always resets the left label to 0 and sets the right one; the first argument is not read.
     */
    private static void setHudSlots(int unused, int right) {
        setHudSlot(0, 0);
        setHudSlot(1, right);
    }

    /**
     * Masks each channel to 8 bits and packs them as 0xRRGGBB; for example, rgb(100, 100, 200) is
     * 0x6464C8.
     */
    public static int rgb(int red, int green, int blue) {
        return ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff);
    }

    /**
     * Lets other classes set the shared drawTransform through the same frame mapping.
     */
    public static void setTransform(int frame) {
        drawTransform = toTransform(frame);
    }

    /**
     * Maps frame numbers 0 to 7 to MIDP Sprite transform constants: 0 none, 1 TRANS_MIRROR (2), 2
     * TRANS_MIRROR_ROT180 (1), 3 TRANS_ROT180 (3), 4 TRANS_ROT270 (6), 5 TRANS_MIRROR_ROT270 (4),
     * 6 TRANS_MIRROR_ROT90 (7), 7 TRANS_ROT90 (5). Any other value gives none.
     */
    private static int toTransform(int frame) {
        switch (frame) {
            default:
                return 0;
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 6;
            case 5:
                return 4;
            case 6:
                return 7;
            case 7:
                return 5;
        }
    }

    /**
     * Touches in the bottom 20 pixels act as soft keys: x from 1 to 29 presses the left bit
     * 0x20000, and x from 211 to 239 presses the right bit 0x40000. Other touches do nothing.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 30 && y < screenHeight && y > screenHeight - 20) {
            Input.press(0x20000);
        }
        if (x < 240 && x > 210 && y < screenHeight && y > screenHeight - 20) {
            Input.press(0x40000);
        }
    }

    /**
     * Releases both soft key bits wherever the touch ends, so a touch press never stays set.
     */
    public final void pointerReleased(int x, int y) {
        Input.release(0x20000);
        Input.release(0x40000);
    }

    /**
     * Translates key codes into Input bits. Codes 48 to 57 are the digit keys, 42 is * and 35 is
     * #. Negative codes map to the same bits as digit keys; for example, -1 and 2 both set 8192
     * (up), and -5 and 5 both set 0x10000. -6 and -7 are the left and right soft keys.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 48)
            Input.press(1);
        else if (keyCode == 49)
            Input.press(2);
        else if (keyCode == 50)
            Input.press(8192);
        else if (keyCode == 51)
            Input.press(8);
        else if (keyCode == 52)
            Input.press(4096);
        else if (keyCode == 53)
            Input.press(0x10000);
        else if (keyCode == 54)
            Input.press(16384);
        else if (keyCode == 55)
            Input.press(128);
        else if (keyCode == 56)
            Input.press(0x8000);
        else if (keyCode == 57)
            Input.press(512);
        else if (keyCode == 42)
            Input.press(1024);
        else if (keyCode == 35)
            Input.press(2048);
        else if (keyCode == -1)
            Input.press(8192);
        else if (keyCode == -2)
            Input.press(0x8000);
        else if (keyCode == -3)
            Input.press(4096);
        else if (keyCode == -4)
            Input.press(16384);
        else if (keyCode == -6)
            Input.press(0x20000);
        else if (keyCode == -7)
            Input.press(0x40000);
        else if (keyCode == -5)
            Input.press(0x10000);
    }

    /**
     * Mirrors keyPressed code for code, so every bit a press sets is cleared by the matching
     * release; the two chains must stay in step.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 48)
            Input.release(1);
        else if (keyCode == 49)
            Input.release(2);
        else if (keyCode == 50)
            Input.release(8192);
        else if (keyCode == 51)
            Input.release(8);
        else if (keyCode == 52)
            Input.release(4096);
        else if (keyCode == 53)
            Input.release(0x10000);
        else if (keyCode == 54)
            Input.release(16384);
        else if (keyCode == 55)
            Input.release(128);
        else if (keyCode == 56)
            Input.release(0x8000);
        else if (keyCode == 57)
            Input.release(512);
        else if (keyCode == 42)
            Input.release(1024);
        else if (keyCode == 35)
            Input.release(2048);
        else if (keyCode == -1)
            Input.release(8192);
        else if (keyCode == -2)
            Input.release(0x8000);
        else if (keyCode == -3)
            Input.release(4096);
        else if (keyCode == -4)
            Input.release(16384);
        else if (keyCode == -6)
            Input.release(0x20000);
        else if (keyCode == -7)
            Input.release(0x40000);
        else if (keyCode == -5)
            Input.release(0x10000);
    }

    /**
     * Draws s four times, offset by one pixel each way, in outlineColor, then once on top in
     * textColor, all centered at x with anchor 17.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        drawText(g, s, x + 1, y, 17);
        drawText(g, s, x - 1, y, 17);
        drawText(g, s, x, y + 1, 17);
        drawText(g, s, x, y - 1, 17);
        g.setColor(textColor);
        drawText(g, s, x, y, 17);
    }

    /**
     * Draws the first length characters of chars right-aligned at the top (anchor 24), shifted by
     * the pane offsets.
     */
    public static void drawCharRegion(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawChars(chars, 0, length, x + gamePaneWidth, y + gamePaneHeight, 24);
    }

    public static void drawColoredText(Graphics g, String s, int x, int y, int align, int color) {
        g.setColor(color);
        drawText(g, s, x, y, align);
    }

    /**
     * This helper and the other *At helpers add gamePaneWidth and gamePaneHeight, so callers work
     * in panel coordinates. Anchor 17 is HCENTER | TOP, 20 and 0 are TOP | LEFT, and 24 is TOP |
     * RIGHT.
     */
    private static void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.drawString(str, x + gamePaneWidth, y + gamePaneHeight, anchor);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x + gamePaneWidth, y + gamePaneHeight, w, h);
    }

    public static void fillRectAt(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x + gamePaneWidth, y + gamePaneHeight, w, h);
    }

    private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + gamePaneWidth, y1 + gamePaneHeight, x2 + gamePaneWidth, y2 + gamePaneHeight);
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x + gamePaneWidth, y + gamePaneHeight, anchor);
    }

    /**
     * Draws the w by h region at (xo, yo) of image with the shared drawTransform, anchored
     * top-left at the shifted point. drawRegionMapped takes the transform from a frame number
     * instead.
     */
    public static void drawRegionAt(Graphics g, Image image, int x, int y, int xo, int yo, int w, int h) {
        g.drawRegion(image, xo, yo, w, h, drawTransform, x + gamePaneWidth, y + gamePaneHeight, 0);
    }

    public static void drawRegionMapped(Graphics g, Image image, int x, int y, int xo, int yo, int w, int h, int frame) {
        g.drawRegion(image, xo, yo, w, h, toTransform(frame), x + gamePaneWidth, y + gamePaneHeight, 0);
    }

    /**
     * Draws the whole image through drawRegion so that drawTransform applies to it.
     */
    private static void drawImageTransformed(Graphics g, Image image, int x, int y) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), drawTransform, x + gamePaneWidth, y + gamePaneHeight, 0);
    }

    /**
     * Ends the hidden state; wasHidden stays set, so the next frame runs the resume steps.
     */
    public final void showNotify() {
        isHidden = false;
    }

    /**
     * The first hideNotify after markStarted only moves hashState from 1 to 2 and is not treated
     * as a pause. Every later call sets isHidden and wasHidden, so updateFrame pauses and then
     * resumes sound and the stage.
     */
    public final void hideNotify() {
        if (hashState == 1) {
            hashState++;
            return;
        }
        isHidden = true;
        wasHidden = true;
    }

    // RC4 initialization
    private void init(byte[] key) {
        // The standard RC4 key schedule: start from the identity permutation, then swap each entry
        // with one chosen by a running sum of entries and key bytes, with the key repeating every
        // key.length bytes. decryptData passes a 20-byte SHA-1 digest as the key.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int x = 0;
        for (int i = 0; i < 256; i++) {
            x = x + rc4State[i] + key[i % key.length] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[x];
            rc4State[x] = temp;
        }
        s1 = 0;
        s2 = 0;
    }

    /**
     * Hashes the platform-encoded bytes from last to first with hash = hash * 147 XOR byte,
     * starting at 147 and wrapping in 32 bits. For example, a single byte 1 gives 147 * 147 =
     * 21609, then XOR 1 gives 21608; an empty string gives 147.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception exception) {
            return hash;
        }
    }

    /**
     * Returns System.currentTimeMillis once markStarted has run, and 0 before that.
     */
    public static long now() {
        if (hashState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null before markStarted. When no class is given, a leading slash is added, because
     * otherwise String's resource lookup would resolve the name inside its own package.
     */
    public static InputStream getResourceStream(Class clazz, String resourceName) {
        if (hashState >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(resourceName);
            }
            if (!resourceName.startsWith("/")) {
                resourceName = new StringBuffer().append("/").append(resourceName).toString();
            }
            return "".getClass().getResourceAsStream(resourceName);
        }
        return null;
    }

    /**
     * Replaces each char c at index i with (c - 1) XOR i; for example, code 66 at index 0 becomes
     * 65, and code 66 at index 2 becomes 67.
     */
    private String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ key++);
        }
        return new String(chars);
    }

    // RC4 encryption/decryption
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        // RC4 keystream generation. Starting from the saved s1 and s2, each byte advances i, adds
        // the permutation entry to j, swaps both entries, and XORs the input with the entry at
        // their sum. s1 and s2 are saved afterwards, so a later call continues the same stream; in
        // and out may be different arrays.
        int i = s1;
        int j = s2;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            out[outOffset + k] = (byte) (in[inOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        s1 = i;
        s2 = j;
    }

    // SHA-1 initialization
    private final void shaInit() {
        // Loads the standard SHA-1 initial values and clears the counters. It also allocates a
        // fresh buffer and schedule, which shaFinish drops, so shaInit must run before each hash.
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        count = 0L;
        bufOfs = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        stateVar = new int[80];
    }

    /**
     * Stores value big-endian at buf[index] through buf[index + 3].
     */
    private static void writeInt2(byte[] buf, int index, int value) {
        buf[index] = (byte) (value >>> 24);
        buf[index + 1] = (byte) (value >>> 16);
        buf[index + 2] = (byte) (value >>> 8);
        buf[index + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block at data[offset]. It loads 16 big-endian words,
     * expands them to 80 with a one-bit rotate, runs four 20-round groups each with its own
     * function and constant, adds the result into h0..h4, and counts 512 more bits.
     */
    private void shaBlock(byte[] data, int offset) {
        int[] local_stateVar = stateVar;
        int index = 0;
        while (index < 16) {
            local_stateVar[index] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16
                    | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
            offset += 4;
            index++;
        }
        for (int t = 16; t < 80; t++) {
            int n = local_stateVar[t - 3] ^ local_stateVar[t - 8] ^ local_stateVar[t - 14] ^ local_stateVar[t - 16];
            local_stateVar[t] = n << 1 | n >>> 31;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int f;
        int t;
        for (t = 0; t < 20; t++) {
            f = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + local_stateVar[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = f;
        }
        for (; t < 40; t++) {
            f = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + local_stateVar[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = f;
        }
        for (; t < 60; t++) {
            f = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + local_stateVar[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = f;
        }
        for (; t < 80; t++) {
            f = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + local_stateVar[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = f;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        count += 512L;
    }

    /**
     * Pads the buffered tail the SHA-1 way: a 0x80 byte, zeros up to byte 56, then the 64-bit
     * message length in bits. If the 0x80 byte leaves more than 56 bytes used, an extra block is
     * compressed first. Example: 10 buffered bytes after one block give 512 + 80 = 592 bits. The
     * 20-byte digest is written at outOffset.
     */
    private final void shaFinish(byte[] output, int outOffset) {
        byte[] buf = buffer;
        if (buf != null) {
            int pad = bufOfs;
            long bits = count + (pad << 3);
            buf[pad++] = (byte) 0x80;
            if (pad > 56) {
                while (pad < 64) {
                    buf[pad++] = 0;
                }
                shaBlock(buf, 0);
                pad = 0;
            }
            while (pad < 56) {
                buf[pad++] = 0;
            }
            writeInt2(buf, 56, (int) (bits >> 32));
            writeInt2(buf, 60, (int) bits);
            shaBlock(buf, 0);
            buffer = null;
            stateVar = null;
        }
        writeInt2(output, outOffset, h0);
        writeInt2(output, outOffset + 4, h1);
        writeInt2(output, outOffset + 8, h2);
        writeInt2(output, outOffset + 12, h3);
        writeInt2(output, outOffset + 16, h4);
    }

    /**
     * Finishes the current hash into a new 20-byte array.
     */
    private final byte[] shaDigest() {
        byte[] output = new byte[20];
        shaFinish(output, 0);
        return output;
    }

    /**
     * Tops up a partly filled buffer first and compresses it when full, then hashes whole 64-byte
     * blocks straight from input. Any remainder under 64 bytes is kept for the next call or for
     * shaFinish.
     */
    private final void shaUpdate(byte[] input, int inOffset, int inLen) {
        if (bufOfs > 0) {
            int avail = 64 - bufOfs;
            if (inLen >= avail) {
                System.arraycopy(input, inOffset, buffer, bufOfs, avail);
                shaBlock(buffer, 0);
                bufOfs = 0;
                inOffset += avail;
                inLen -= avail;
            }
        }
        while (inLen >= 64) {
            shaBlock(input, inOffset);
            inOffset += 64;
            inLen -= 64;
        }
        System.arraycopy(input, inOffset, buffer, bufOfs, inLen);
        bufOfs += inLen;
    }

    /**
     * Returns the display's current screen only after markStarted; it returns null before that, or
     * when nothing is shown.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : hashState < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Moves hashState from 0 to 1, which ends the splash painting and enables now,
     * getResourceStream and getCurrentDisplayable.
     */
    private void markStarted() {
        hashState++;
    }

    /**
     * Big-endian counterpart of writeInt2.
     */
    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 |
               (data[pos + 1] & 0xff) << 16 |
               (data[pos + 2] & 0xff) << 8 |
               (data[pos + 3] & 0xff);
    }

    /**
     * Input layout: byte 0 equals headerByte, bytes 1 to 7 are hashed with the key through SHA-1
     * to key RC4, and the rest is encrypted. After decryption, the last 20 bytes must equal the
     * SHA-1 of the 8 header bytes plus everything before them. The plaintext starts with a length
     * word and an all-ones marker word, followed by len - 36 payload bytes. Any mismatch throws
     * IllegalArgumentException.
     */
    private byte[] decryptData(byte[] key, byte[] input) {
        int len = input.length;
        // 36 is the smallest accepted input: 8 header bytes, 8 bytes of length and marker, and the
        // 20-byte digest, with an empty payload.
        if (len < 36 || input[0] != headerByte)
            throw new IllegalArgumentException();

        shaInit();
        shaUpdate(input, 1, 7);
        shaUpdate(key, 0, key.length);
        init(shaDigest());

        // Example: a 1925-byte input decrypts to 1917 bytes, the digest check covers 8 + 1897
        // bytes, and 1889 payload bytes are copied.
        byte[] output = new byte[len - 8];
        rc4Crypt(input, 8, output, 0, len - 8);

        shaInit();
        shaUpdate(input, 0, 8);
        shaUpdate(output, 0, len - 28);
        byte[] digest = shaDigest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != output[(len - 28) + i])
                throw new IllegalArgumentException();
        }

        int outLen = readInt(output, 0);
        int marker = readInt(output, 4);
        byte[] result = new byte[outLen];

        if (marker == 0xffffffff) {
            System.arraycopy(output, 8, result, 0, len - 36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from the first eight bytes of two decoded strings and decrypts initData
     * with it; any failure returns null.
     */
    private byte[] loadKeyData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d5a468fg").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("dae857?@").getBytes(), 0, key, 8, 8);
            return decryptData(key, initData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the decrypted payload into twenty big-endian ints stored as decimal strings in
     * encStrings (bytes 0 to 79) and a logo image from byte 80 on; for example, bytes 00 00 01 00
     * become "256". A null payload or a bad image lands in the catch and ends the MIDlet.
     */
    private void loadResources() {
        try {
            initData = loadKeyData();
            int offset = 0;
            for (int i = 0; i < encStrings.length; i++) {
                encStrings[i] = new StringBuffer().append("").append((initData[offset] & 0xff) << 24
                        | (initData[offset + 1] & 0xff) << 16 | (initData[offset + 2] & 0xff) << 8
                        | (initData[offset + 3] & 0xff)).toString();
                offset += 4;
            }
            logoImage = Image.createImage(initData, 80, initData.length - 80);
            initData = null;
            if (logoImage == null)
                midlet.notifyDestroyed();
        } catch (Exception exception) {
            initData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text in black one pixel up, left, right and down, then in white on top, anchored
     * top-left in raw screen coordinates without the pane offsets.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the Main MIDlet, calling startMain first and then startSound.
     */
    public void startMidlet() throws Exception {
        ((Main) midlet).startMain();
        ((Main) midlet).startSound();
    }

    private void noop() {}

    /**
     * Splash constructor: 64 ms per splash frame for 2048 ms of counted time. The resource is
     * decrypted before the canvas is shown, so the first paint already has the logo.
     */
    public GameScreen(MIDlet midlet) {
        super(false);
        frameDelay = 64;
        totalRunTime = 2048L;
        elapsedTime = 0L;
        GameScreen.midlet = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
    }

    // Shows the splash screen for a fixed time, then starts the game.
    public void run() {
        // elapsedTime grows by 64 per shown frame, so the loop runs 32 shown frames of at least 64
        // ms each; while the canvas is not shown, it loops without advancing. markStarted and
        // startMidlet follow, and their exceptions are ignored.
        while (elapsedTime < totalRunTime) {
            if (isShown()) {
                long current_time = System.currentTimeMillis();
                noop();
                repaint();
                serviceRepaints();
                int delay = (int) (System.currentTimeMillis() - current_time);
                if (delay < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - delay);
                    } catch (Exception exception) {}
                }
                elapsedTime += (long) frameDelay;
            }
        }
        markStarted();
        try {
            startMidlet();
        } catch (Exception exception) {}
    }

    /**
     * Starts run on a new thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Draws the splash while hashState is below 1. After markStarted the game draws through
     * getGraphics, and a repaint, flushGraphics included, shows that off-screen buffer.
     */
    public void paint(Graphics g) {
        if (hashState < 1) {
            if (paintCalls < 20) {
                // Decodes one entry in place per splash paint, entries 0 to 19 in order, so
                // encStrings[n] is decoded after n + 1 paints.
                encStrings[paintCalls] = decodeString(encStrings[paintCalls]);
                paintCalls++;
            }

            // Black background with the logo centered
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            // Anchor 3 is HCENTER | VCENTER, which centers the logo on the screen.
            if (logoImage != null)
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
        } else {
            super.paint(g);
        }
    }

    /**
     * Returns true when integrity_key_13 differs from the hash of the decoded encStrings[13] minus
     * elapsedTime, which is 2048 after the splash. verifyIntegrity1 and verifyIntegrity2 do the
     * same with entries 16 and 7.
     */
    public static boolean verifyIntegrity0() {
        return integrity_key_13 != hashString(encStrings[13]) - elapsedTime;
    }

    public static boolean verifyIntegrity1() {
        return integrity_key_16 != hashString(encStrings[16]) - elapsedTime;
    }

    public static boolean verifyIntegrity2() {
        return integrity_key_7 != hashString(encStrings[7]) - elapsedTime;
    }
}
