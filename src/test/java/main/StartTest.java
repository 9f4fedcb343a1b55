/*
 * Launch tests for the MIDlet on the emulator. Without the packed resource the splash destroys the
 * MIDlet before any game canvas is made. The sound prompt sets volume 75 on FIRE and 0 on the
 * right soft key, and either answer reaches state 6. Hiding the canvas pauses sound and freezes
 * game timers until it is shown again.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void withoutThePackedResourceTheMidletClosesAtTheSplash() throws Exception {
        Phone phone = Phone.launch();
        assertNotNull("the splash was made", phone.midlet);
        assertNull("notifyDestroyed ended its context",
                MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) phone.midlet));
        assertNull("no game canvas", phone.get("Main", "canvas"));
    }

    @Test
    public void soundPromptYesAndNo() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.until(2, 5);
        phone.tap(Phone.FIRE);
        // FIRE at the prompt gives volume 75; the right soft key below gives 0.
        assertEquals(75, phone.i("SoundPlayer", "volume"));
        phone.until(6, 3);
        phone = Phone.behindSplash(false);
        phone.until(2, 5);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, phone.i("SoundPlayer", "volume"));
        phone.until(6, 3);
    }

    @Test
    public void soundPausesWhileTheCanvasIsHiddenAndResumesWhenShown() throws Exception {
        Phone phone = Phone.behindSplash(false);
        phone.toTitle();
        phone.call("hideNotify");
        phone.frames(2);
        assertTrue((Boolean) phone.get("SoundPlayer", "paused"));
        int idle = phone.i("GameScreen", "idleTimer");
        phone.frames(2);
        // While hidden, the sound player stays paused and idleTimer does not advance.
        assertEquals("nothing runs while hidden", idle, phone.i("GameScreen", "idleTimer"));
        phone.call("showNotify");
        phone.frames(1);
        assertFalse((Boolean) phone.get("SoundPlayer", "paused"));
        // Once shown, sound resumes on track 0.
        assertEquals(0, phone.i("SoundPlayer", "track"));
    }
}
