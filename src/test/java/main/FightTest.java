/*
 * Exercises combat through the Phone helper. Each test enters play at stage 1, places one foe a
 * set number of pixels from the hero with foeAt, feeds taps and holds, and steps frames by hand.
 * It then reads private game fields by reflection. Frames advance only through frames, tap or
 * hold, so every timing here is a count of updateFrame calls, and a tap itself costs one frame.
 */
package main;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class FightTest {
    /**
     * Positions are fixed point with 4096 units to a pixel, the factor foeAt multiplies by, so 40
     * * PX below means forty pixels.
     */
    private static final int PX = 4096;

    /**
     * Starts from an empty record store and makes a new game, then waits until the game state
     * reaches 13 and then 14, the state that Phone.fall treats as play.
     */
    private static Phone inPlay() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.play();
        return phone;
    }

    @Test
    public void aTapStrikesAFoeInReachForHealthScoreAndASpark() throws Exception {
        Phone phone = inPlay();
        Object foe = phone.foeAt(20);
        // A nonzero stun holds the foe still, as foeAt does for the far foes, so the 20-pixel gap
        // stays as set until the hit.
        phone.set(foe, "stun", 30);
        phone.tap(Phone.RIGHT);
        phone.frames(4);
        assertTrue(phone.i(foe, "health") < phone.i(foe, "maxHealth"));
        assertEquals("stunned, not down", 2, phone.i(foe, "state"));
        assertTrue(phone.ints("GameScreen", "scores")[0] > 0);
        // The first entry of Stage.items is the one the hit added.
        Object spark = ((Vector<?>) phone.get("Stage", "items")).get(0);
        assertEquals(1, phone.i(spark, "type"));
    }

    @Test
    public void theThirdHitOfAChainKnocksDownAndAPauseBreaksTheChain() throws Exception {
        Phone phone = inPlay();
        Object foe = phone.foeAt(20);
        phone.tap(Phone.RIGHT);
        // A 20-frame wait after the first hit splits the chain, so after the wait of 8 the third
        // tap counts only as the second hit in a row and the foe stays at 2.
        phone.frames(20);
        phone.tap(Phone.RIGHT);
        phone.frames(8);
        phone.tap(Phone.RIGHT);
        phone.frames(5);
        assertEquals("a broken chain", 2, phone.i(foe, "state"));
        // After four more frames a fourth tap lands: hits two, three and four came with waits of 8
        // and 9 frames, and together they count as three in a row.
        phone.frames(4);
        phone.tap(Phone.RIGHT);
        phone.frames(5);
        assertEquals("the third in a row", 5, phone.i(foe, "state"));
    }

    @Test
    public void upUpJumpsAndTheKickKnocksDown() throws Exception {
        Phone phone = inPlay();
        Object foe = phone.foeAt(30);
        // Two taps of UP, each with its own frame, start the jump, and within six frames the kick
        // reaches the foe 30 pixels away.
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        assertEquals(7, phone.i(phone.hero(), "state"));
        phone.frames(6);
        assertEquals(5, phone.i(foe, "state"));
        phone.frames(20);
        assertEquals("landed", 3, phone.i(phone.hero(), "state"));
    }

    @Test
    public void walkingIntoAFoeGrabsItUpTurnsRoundDownDownLetsGoAndAThrowKnocksDown() throws Exception {
        Phone phone = inPlay();
        Object hero = phone.hero();
        Object foe = phone.foeAt(30);
        phone.set(foe, "stun", 100);
        // Holding RIGHT for 12 frames walks the hero the 30 pixels into the stunned foe: the hero
        // goes to state 8 and the foe to 9.
        phone.hold(Phone.RIGHT, 12);
        phone.frames(1);
        assertEquals(8, phone.i(hero, "state"));
        assertEquals(9, phone.i(foe, "state"));
        // UP during the hold swaps sides, leaving the hero right of the foe and facing -1.
        phone.tap(Phone.UP);
        assertTrue("the hero is on the other side", phone.x(hero) > phone.x(foe));
        assertEquals(-1, phone.i(hero, "facing"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        assertEquals("let go", 3, phone.i(hero, "state"));
        assertEquals(3, phone.i(foe, "state"));

        // The foe is stunned again and walked into from the other side, and its x is kept so the
        // throw distance can be measured.
        phone.set(foe, "stun", 100);
        phone.hold(Phone.LEFT, 8);
        phone.frames(1);
        assertEquals(8, phone.i(hero, "state"));
        int x = phone.x(foe);
        phone.tap(Phone.LEFT);
        phone.frames(8);
        assertEquals(5, phone.i(foe, "state"));
        // The throw must carry the foe more than 40 pixels left of where it was grabbed.
        assertTrue("thrown away", phone.x(foe) < x - 40 * PX);
        assertTrue(phone.i(foe, "health") < phone.i(foe, "maxHealth"));
    }

    @Test
    public void theSpecialUsesABombOnEveryFoeOnScreenAndDoesNothingWithoutOne() throws Exception {
        Phone phone = inPlay();
        Object hero = phone.hero();
        phone.foeAt(60);
        Object[] foes = phone.foes().toArray();
        for (int k = 0; k < foes.length; k++) {
            // Spreads the wave 60, 110, 160 and so on pixels ahead of the hero.
            phone.set(phone.get(foes[k], "position"), "x", phone.x(hero) + (60 + k * 50) * PX);
        }
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, phone.ints("GameScreen", "bombs")[0]);
        for (Object foe : foes) {
            assertEquals(5, phone.i(foe, "state"));
        }
        phone.beatWave();
        // Clears the wave and walks to the next one; with no bomb left, the special must neither
        // put the hero in state 11 nor take any foe's health.
        phone.walk(1000);
        phone.tap(Phone.SOFT_RIGHT);
        assertNotEquals(11, phone.i(hero, "state"));
        for (Object foe : phone.foes()) {
            assertEquals(phone.i(foe, "maxHealth"), phone.i(foe, "health"));
        }
    }

    @Test
    public void eachItemDoesWhatItSaysOnlyWhenFireIsPressedWithinReach() throws Exception {
        Phone phone = inPlay();
        Object hero = phone.hero();
        Object foe = phone.foeAt(60);
        // The foe is held still for the whole test, and the hero's health is set to 10 so that any
        // gain shows.
        phone.set(foe, "stun", 100000);
        phone.set(hero, "health", 10);
        phone.set(foe, "drop", 6);
        phone.call("Stage", "dropItem", foe);
        phone.frames(15);
        assertEquals("not without fire", 10, phone.i(hero, "health"));
        phone.tap(Phone.FIRE);
        assertEquals("not out of reach", 10, phone.i(hero, "health"));
        // Fire from 60 pixels away does nothing; from 10 pixels away item 6 lifts health from 10
        // to 40.
        phone.set(phone.get(hero, "position"), "x", phone.x(foe) + 10 * PX);
        phone.tap(Phone.FIRE);
        assertEquals(40, phone.i(hero, "health"));
        assertEquals("picks up", 6, phone.i(hero, "state"));

        // Each pair is an item kind and the reading expected after pick-up: health 70, a score
        // gain of 1000, 3 lives, 2 bombs.
        int[][] effects = { {7, 70}, {11, 1000}, {12, 3}, {13, 2} };
        for (int[] effect : effects) {
            phone.frames(10);
            phone.set(hero, "health", 10);
            phone.set(foe, "drop", effect[0]);
            phone.call("Stage", "dropItem", foe);
            phone.frames(15);
            int score = phone.ints("GameScreen", "scores")[0];
            phone.tap(Phone.FIRE);
            int[] now = {phone.i(hero, "health"), phone.ints("GameScreen", "scores")[0] - score,
                    phone.ints("GameScreen", "lives")[0], phone.ints("GameScreen", "bombs")[0]};
            // The kind chooses the reading: 7 uses now[0] and the others use now[kind - 10], so 12
            // checks lives and 13 checks bombs.
            assertEquals("item " + effect[0], effect[1], now[effect[0] == 7 ? 0 : effect[0] - 10]);
        }
    }

    private static Phone inPlay(int difficulty, int optionFlags) throws Exception {
        // A stored record with the option flags second and the difficulty third, so the game
        // starts with those settings.
        Phone phone = Phone.withRecord(2, optionFlags, difficulty, 1, 10000, 0, 3, 0, 0, 1, 2, 1, 0);
        phone.play();
        return phone;
    }

    /** The health the hero loses to the first strike of a foe beside it. */
    private static int hitTheHero(Phone phone) throws Exception {
        Object hero = phone.hero();
        phone.foeAt(20);
        // foeAt leaves the hero at 96 health, and up to 100 frames run until it drops. The result
        // is the first strike's damage, or 0 if nothing lands.
        for (int k = 0; k < 100 && phone.i(hero, "health") == 96; k++) {
            phone.frames(1);
        }
        return 96 - phone.i(hero, "health");
    }

    @Test
    public void foesHurtTheHeroMoreOnAHarderDifficulty() throws Exception {
        // Both calls use option flags 3: difficulty 0 costs 4 health and difficulty 2 costs 8.
        assertEquals(4, hitTheHero(inPlay(0, 3)));
        assertEquals(8, hitTheHero(inPlay(2, 3)));
    }

    @Test
    public void aFoeAtNoHealthBlinksOutAndLeavesTheLists() throws Exception {
        Phone phone = inPlay();
        Object foe = phone.foeAt(20);
        phone.set(foe, "stun", 30);
        phone.set(foe, "health", 1);
        phone.tap(Phone.RIGHT);
        phone.frames(30);
        // A hit on 1 health is the last one: the foe is at 12 after 30 frames and gone from both
        // lists after 30 more.
        assertEquals(12, phone.i(foe, "state"));
        phone.frames(30);
        assertFalse(phone.foes().contains(foe));
        assertFalse(((Vector<?>) phone.get("Stage", "actors")).contains(foe));
    }

    @Test
    public void theHeroHitVibratesOnlyWhenTheOptionIsOn() throws Exception {
        Phone.boot();
        Device device = DeviceFactory.getDevice();
        int[] vibrations = new int[1];
        // The proxy counts vibrate calls and passes every call on to the real device, so the game
        // runs unchanged.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(device, args);
                }));
        try {
            Phone phone = inPlay(1, 3);
            // The count is reset after play starts so that only the strike counts; flags 3 and 2
            // differ only in the low bit.
            vibrations[0] = 0;
            assertTrue(hitTheHero(phone) > 0);
            assertEquals(1, vibrations[0]);
            phone = inPlay(1, 2);
            vibrations[0] = 0;
            assertTrue(hitTheHero(phone) > 0);
            assertEquals(0, vibrations[0]);
        } finally {
            // Puts the real device back even when an assertion fails, since one emulator serves
            // the whole test JVM.
            DeviceFactory.setDevice(device);
        }
    }
}
