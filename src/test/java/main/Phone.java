package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the game's classes loaded fresh through MicroEmulator's MIDlet class loader, in a
 * headless emulator, and started behind the splash as GameScreen.run does after it.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY0 = 48;
    private static Common common;
    final ClassLoader loader;
    final MIDletContext context = new MIDletContext();
    Object midlet;
    Object canvas;

    /** The headless emulator, once a test JVM. */
    static synchronized void boot() throws Exception {
        if (common == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes"});
            common = (Common) invoke(Common.class, null, "getInstance");
        }
    }

    private Phone() throws Exception {
        boot();
        loader = (ClassLoader) invoke(Common.class, common, "createMIDletClassLoader", Boolean.FALSE);
        MIDletBridge.setThreadMIDletContext(context);
    }

    /** A phone whose MIDlet is started the way the emulator starts it: the splash first. */
    static Phone launch() throws Exception {
        Phone phone = new Phone();
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class,
                Class.forName("org.microemu.MIDletAccess"));
        start.setAccessible(true);
        start.invoke(common, phone.loader.loadClass("main.Main"), null);
        phone.midlet = phone.get("GameScreen", "midlet");
        return phone;
    }

    /** A phone behind the splash, with an empty record store unless keepSaves. */
    static Phone behindSplash(boolean keepSaves) throws Exception {
        boot();
        if (!keepSaves) {
            clearSaves();
        }
        Phone phone = new Phone();
        phone.midlet = phone.loader.loadClass("main.Main").newInstance();
        MIDletBridge.setCurrentMIDlet((javax.microedition.midlet.MIDlet) phone.midlet);
        // what the splash does before and after it has run: GameScreen(midlet), markStarted
        phone.set("GameScreen", "midlet", phone.midlet);
        phone.set("GameScreen", "hashState", 1);
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        invoke(phone.midlet.getClass(), phone.midlet, "startMain");
        invoke(phone.midlet.getClass(), phone.midlet, "startSound");
        // The test drives the frames itself: the loop thread is let run out.
        phone.canvas = phone.get("Main", "canvas");
        phone.set("Main", "canvas", null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("MIDletThread")) {
                thread.join(5000);
            }
        }
        phone.set("Main", "canvas", phone.canvas);
        // foes' timing is random: the same draws every run
        phone.set("Enemy", "random", new java.util.Random(7));
        // the splash canvas hidden as the game canvas is shown
        phone.call("hideNotify");
        return phone;
    }

    static Object invoke(Class<?> cls, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Class<?> cls(String name) throws Exception {
        return loader.loadClass(name.indexOf('.') < 0 ? "main." + name : name);
    }

    private Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    int i(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    int[] ints(String cls, String name) throws Exception {
        return (int[]) get(cls, name);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object call(String cls, String name, Object... args) throws Exception {
        return invoke(cls(cls), null, name, args);
    }

    Object call(String name) throws Exception {
        return invoke(canvas.getClass(), canvas, name);
    }

    int state() throws Exception {
        return i("GameScreen", "state");
    }

    void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            call("updateFrame");
        }
    }

    /** Runs frames until the game is in the state, at most limit frames. */
    void until(int state, int limit) throws Exception {
        for (int k = 0; k < limit && state() != state; k++) {
            call("updateFrame");
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " after " + limit + " frames, not " + state);
        }
    }

    /**
     * One frame on a thread of its own, for a frame that ends the MIDlet: its last flush waits
     * for a display that is gone.
     */
    void lastFrame() throws Exception {
        Thread frame = new Thread(() -> {
            MIDletBridge.setThreadMIDletContext(context);
            try {
                frames(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        frame.setDaemon(true);
        frame.start();
        frame.join(3000);
    }

    void down(int key) throws Exception {
        invoke(canvas.getClass(), canvas, "keyPressed", key);
    }

    void up(int key) throws Exception {
        invoke(canvas.getClass(), canvas, "keyReleased", key);
    }

    /** A key pressed and let go between two frames, then one frame. */
    void tap(int key) throws Exception {
        down(key);
        up(key);
        frames(1);
    }

    /** A key held for n frames. */
    void hold(int key, int n) throws Exception {
        down(key);
        frames(n);
        up(key);
    }

    /** Deletes the game's record store, if there is one. */
    private static void clearSaves() {
        try {
            RecordStore.deleteRecordStore("BareKunckle");
        } catch (Exception notThere) {
        }
    }

    /** A phone behind the splash whose record store holds the 13 settings and progress ints. */
    static Phone withRecord(int... values) throws Exception {
        boot();
        clearSaves();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        for (int k = 0; k < 10; k++) {
            out.writeInt(5000 - k * 100);
        }
        out.write(new byte[20]);
        RecordStore store = RecordStore.openRecordStore("BareKunckle", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        return behindSplash(true);
    }

    /** The ints at the head of the saved record. */
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[23];
        for (int k = 0; k < values.length; k++) {
            values[k] = in.readInt();
        }
        return values;
    }

    int menu() throws Exception {
        return i("GameScreen", "menuState");
    }

    /** From the title, fire, and the main menu's entry at cursor. */
    void toMenu(int cursor) throws Exception {
        toTitle();
        tap(FIRE);
        frames(1);
        for (int k = 0; k < cursor; k++) {
            tap(DOWN);
        }
    }

    /** New game from the menu, through the start banner, into play at stage 1. */
    void play() throws Exception {
        toMenu(0);
        tap(FIRE);
        until(13, 20);
        until(14, 100);
    }

    /** Game start from the menu, then Retry on the new-or-retry question, to the start banner. */
    void retry() throws Exception {
        toMenu(0);
        tap(FIRE);
        frames(1);
        tap(FIRE);
        until(13, 20);
    }

    Object hero() throws Exception {
        return ((Object[]) get("Stage", "players"))[0];
    }

    java.util.Vector<?> foes() throws Exception {
        return (java.util.Vector<?>) get("Stage", "enemies");
    }

    /** Knocks every foe out through its own takeHit and runs until they have gone. */
    void beatWave() throws Exception {
        for (Object foe : foes().toArray()) {
            invoke(foe.getClass(), foe, "takeHit", i(foe, "health"), true, 1);
        }
        for (int k = 0; k < 120 && foes().size() > 0; k++) {
            frames(1);
        }
    }

    /** Walks right until foes enter or the state changes, at most limit frames. */
    void walk(int limit) throws Exception {
        int from = state();
        down(RIGHT);
        for (int k = 0; k < limit && foes().size() == 0 && state() == from; k++) {
            frames(1);
        }
        up(RIGHT);
    }

    /** Beats the waves of the running stage up to its boss. */
    void toBoss() throws Exception {
        while (get("Stage", "boss") == null) {
            beatWave();
            walk(1000);
        }
    }

    /** The hero falls for good: runs until a life, a continue or the game is gone. */
    void fall() throws Exception {
        Object hero = hero();
        invoke(hero.getClass(), hero, "takeHit", i(hero, "health"), true, -1);
        for (int k = 0; k < 100 && hero() == hero && state() == 14; k++) {
            frames(1);
        }
        frames(1);
    }

    int i(String cls, String name, String method) throws Exception {
        Object value = get(cls, name);
        return ((Number) invoke(value.getClass(), value, method)).intValue();
    }

    /** The length of the run of red HUD pixels from panel point (x, y) rightwards. */
    int redRun(int x, int y) throws Exception {
        Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) buffer.get(canvas);
        int left = x + i("GameScreen", "gamePaneWidth") + 4;
        int[] row = new int[100];
        image.getRGB(row, 0, 100, left, y + i("GameScreen", "gamePaneHeight"), 100, 1);
        int n = 0;
        while (n < row.length && (row[n] & 0xffffff) == 0xfc1e1c) {
            n++;
        }
        return n;
    }

    int x(Object actor) throws Exception {
        return i(get(actor, "position"), "x");
    }

    /**
     * In play with one foe dx pixels from the hero on its row; the other foes are sent far away
     * and held still.
     */
    Object foeAt(int dx) throws Exception {
        Object hero = hero();
        Object[] all = foes().toArray();
        for (Object foe : all) {
            set(get(foe, "position"), "x", x(hero) + 400 * 4096);
            set(foe, "stun", 100000);
        }
        invoke(hero.getClass(), hero, "setState", 3);
        set(hero, "stun", 0);
        set(hero, "health", 96);
        Object foe = all[0];
        set(get(foe, "position"), "x", x(hero) + dx * 4096);
        set(get(foe, "position"), "y", i(get(hero, "position"), "y"));
        set(foe, "stun", 0);
        return foe;
    }

    /** From a fresh start through the sound prompt (yes) to the title. */
    void toTitle() throws Exception {
        until(2, 5);
        tap(FIRE);
        until(6, 5);
        frames(1);
    }
}
