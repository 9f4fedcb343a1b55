package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the Graphics that paints the draw list, in panel coordinates.
 */
public final class Renderer {
    private static Graphics graphics;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h, int frame) {
        GameScreen.drawRegionMapped(graphics, image, x, y, srcX, srcY, w, h, frame);
    }
}
