package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the splash, which hands on to startMain and startSound once it has run,
 * and then drives the game canvas from its own loop thread.
 */
public final class Main extends MIDlet implements Runnable {
    public static GameScreen canvas;
    public static int frameCount;
    // The start and clear banners wait while this is above 0.
    public static int busyFrames;
    private static Main instance;
    private GameScreen splash;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        if (splash == null) {
            splash = new GameScreen(this);
            splash.startThread();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        canvas = null;
    }

    /**
     * Makes the game canvas current and starts the game loop.
     */
    public void startMain() {
        canvas = new GameScreen();
        canvas.initGame();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public void startSound() {
        SoundPlayer.init();
    }

    /**
     * One frame about every 64 ms until the MIDlet quits.
     */
    public void run() {
        GameScreen screen;
        while ((screen = canvas) != null) {
            long start = System.currentTimeMillis();
            screen.updateFrame();
            frameCount++;
            long delay = 64 - (System.currentTimeMillis() - start);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception exception) {}
            }
        }
    }

    public static void quit() {
        SoundPlayer.stop();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Vibrates only when the vibration option (bit 0 of optionFlags) is on.
     */
    public static void vibrate() {
        if ((GameScreen.optionFlags & 1) != 0) {
            Display.getDisplay(instance).vibrate(200);
        }
    }
}
