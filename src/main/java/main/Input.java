package main;

/**
 * Key state, written by the key events and latched once a frame by the game loop.
 */
public final class Input {
    // keys held now
    private static int down;
    // keys that went down since the last update
    private static int tapped;
    // latched for the running frame
    private static int pressed;
    private static int held;

    public static synchronized void press(int mask) {
        down |= mask;
        tapped |= mask;
    }

    public static synchronized void release(int mask) {
        down &= ~mask;
    }

    /**
     * Takes the keys that went down since the last frame, a tap that already went up included.
     */
    public static synchronized void update() {
        pressed = tapped;
        tapped = 0;
    }

    public static synchronized void latch() {
        held = down;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isDown(int mask) {
        return (held & mask) != 0;
    }

    /**
     * Forgets every key, so a key that led to a new screen does not act there again.
     */
    public static synchronized void clear() {
        down = 0;
        tapped = 0;
        pressed = 0;
        held = 0;
    }
}
