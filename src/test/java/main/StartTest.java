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
        assertEquals(75, phone.i("SoundPlayer", "volume"));
        phone.until(6, 3);
        phone = Phone.behindSplash(false);
        phone.until(2, 5);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, phone.i("SoundPlayer", "volume"));
        phone.until(6, 3);
    }
}
