package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameScreen;
import main.Text;

/**
 * The first screen: asks whether to turn the sound on. Fire or the left soft key says yes, the
 * right soft key says no.
 */
public final class Menu {
    // 0 waiting, 1 yes, 2 no
    private static int choice;
    private static boolean reported;

    public Menu() {
        choice = 0;
        reported = false;
    }

    public static void select() {
        if (choice == 0) {
            choice = 1;
        }
    }

    public static void cancel() {
        if (choice == 0) {
            choice = 2;
        }
    }

    /**
     * 0 while waiting, then the answer (1 yes, 2 no) once, then 3 to go on to the title.
     */
    public static int getResult() {
        if (choice == 0) {
            return 0;
        }
        if (!reported) {
            reported = true;
            return choice;
        }
        return 3;
    }

    public static void draw(Graphics g, int width, int height) {
        Font font = GameScreen.font;
        g.setClip(0, 0, width, height);
        g.setColor(GameScreen.colorBlack);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString("开启声音？", width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(Text.softKeyLabels[1], 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Text.softKeyLabels[2], width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
