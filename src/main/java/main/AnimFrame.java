package main;

/**
 * One layer of a .amb map: a table of tile numbers and its parallax scale (4096 = 1:1).
 */
public final class AnimFrame {
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    // tile numbers in the tile image, row-major, indexed [row][col]
    public short[][] tiles;
    public int scaleX;
    public int scaleY;

    public void release() {
        tiles = null;
    }
}
