/*
 * Draws the visible tiles of one AnimFrame layer through Renderer: setOffset turns the camera
 * origin into this layer's scroll, and paint draws the columns in view, all rows, shifted by that
 * scroll and top.
 */
package main;

import javax.microedition.lcdui.Image;

/**
 * Draws the visible tiles of one background layer.
 */
public final class FramePart {
    public int depth;
    private AnimFrame frame;
    private Image tileImage;
    private int tileSize;
    private int viewWidth;
    private int top;
    // camera origin in pixels, scaled for this layer
    private int scrollX;
    private int scrollY;

    public FramePart(int depth, AnimFrame frame, Image tileImage, int tileSize, int viewWidth, int originX,
            int originY) {
        this.depth = depth;
        this.frame = frame;
        this.tileImage = tileImage;
        this.tileSize = tileSize;
        this.viewWidth = viewWidth;
        setOffset(originX, originY);
    }

    /**
     * The panel row of the first tile row.
     */
    public void setTop(int top) {
        this.top = top;
    }

    public void setOffset(int x, int y) {
        // The origin is 12-bit fixed point and 4096 means 1:1 scale, so the shift by 24 removes
        // both; origin 409600 (100 px) at scale 2048 gives 50.
        scrollX = (int) ((long) x * frame.scaleX >> 24);
        scrollY = (int) ((long) y * frame.scaleY >> 24);
    }

    void paint() {
        // Sheet tiles run row-major; tile 7 with 5 per row comes from column 2, row 1.
        int perRow = tileImage.getWidth() / tileSize;
        int first = scrollX / tileSize;
        if (first < 0) {
            first = 0;
        }
        int last = (scrollX + viewWidth) / tileSize;
        if (last >= frame.columns) {
            last = frame.columns - 1;
        }
        for (int row = 0; row < frame.rows; row++) {
            for (int col = first; col <= last; col++) {
                int tile = frame.tiles[row][col];
                Renderer.drawRegion(tileImage, col * tileSize - scrollX, top + row * frame.tileHeight - scrollY,
                        tile % perRow * tileSize, tile / perRow * frame.tileHeight, tileSize, frame.tileHeight, 0);
            }
        }
    }
}
