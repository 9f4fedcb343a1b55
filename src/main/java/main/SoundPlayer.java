package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one MIDI track at a time, /<track>.mid. Any failure of the sound system is
 * caught, so a phone without audio plays silently.
 */
public final class SoundPlayer {
    private static boolean ready;
    private static Player player;
    private static int track = -1;
    private static boolean looping;
    private static boolean paused;
    private static int volume = 75;

    public static void init() {
        ready = true;
    }

    /**
     * Plays a track: 0 title, 6 stage, 10 clear, 11 game over, 13 all clear.
     */
    public static void play(int id, boolean loop) {
        stop();
        track = id;
        looping = loop;
        if (!ready || volume == 0) {
            return;
        }
        try {
            InputStream in = GameScreen.getResourceStream(null,
                    new StringBuffer("/").append(id).append(".mid").toString());
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            applyVolume();
            player.start();
        } catch (Throwable throwable) {
            close();
        }
    }

    public static void stop() {
        track = -1;
        paused = false;
        close();
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable throwable) {}
            player = null;
        }
    }

    /**
     * The canvas is hidden. Called every hidden frame, so it only acts once.
     */
    public static void pause() {
        if (!paused && track >= 0) {
            paused = true;
            try {
                if (player != null) {
                    player.stop();
                }
            } catch (Throwable throwable) {}
        }
    }

    public static void resume() {
        if (paused) {
            paused = false;
            try {
                if (player != null) {
                    player.start();
                }
            } catch (Throwable throwable) {}
        }
    }

    /**
     * Volume 0..100. Turning it up from 0 needs a new play, as cycleVolume does.
     */
    public static void setVolume(int value) {
        volume = value;
        if (volume == 0) {
            close();
        }
        applyVolume();
    }

    private static void applyVolume() {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
        } catch (Throwable throwable) {}
    }

    /**
     * Once a frame: a track that played out once is dropped.
     */
    public static void update() {
        try {
            if (player != null && !looping && !paused && player.getState() != Player.STARTED) {
                stop();
            }
        } catch (Throwable throwable) {}
    }

    public static void service() {
        update();
    }
}
