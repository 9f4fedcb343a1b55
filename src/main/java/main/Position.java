package main;

/**
 * A stage position in 12-bit fixed point: x along the stage, y the row of the feet, z the height.
 */
public final class Position {
    public int x;
    public int y;
    public int z;

    public Position(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
