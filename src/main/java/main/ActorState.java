package main;

import javax.microedition.lcdui.Image;

/**
 * One sprite. Row n of cmds is {srcX, srcY, w, h, dx, dy, ticks}: a region of the image drawn
 * with its bottom centre at the position moved by (dx, dy). A row shows for ticks frames, then
 * the next row follows; 0 ticks stays. A -1 row, a null row or the end of the table draws nothing.
 */
public final class ActorState {
    public int depth;
    // 1 mirrored, 8 blinks
    public int flags;
    private Image image;
    private short[][] cmds;
    private int row;
    private int tick;
    private int frames;
    private int x;
    private int y;
    private int z;

    public ActorState(int depth, Image image, short[][] cmds) {
        this.depth = depth;
        this.image = image;
        this.cmds = cmds;
    }

    public void setAnimation(int n) {
        row = n;
        tick = 0;
    }

    public void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private short[] current() {
        if (row < 0 || row >= cmds.length || cmds[row] == null || cmds[row].length < 7 || cmds[row][0] < 0) {
            return null;
        }
        return cmds[row];
    }

    /**
     * Counts one shown frame; ResourcePool calls it when the sprite is queued.
     */
    void step() {
        frames++;
        short[] cmd = current();
        if (cmd != null && cmd[6] > 0 && ++tick >= cmd[6]) {
            tick = 0;
            row++;
        }
    }

    void paint() {
        short[] cmd = current();
        if (cmd == null || image == null || ((flags & 8) != 0 && (frames & 2) != 0)) {
            return;
        }
        boolean mirrored = (flags & 1) != 0;
        int px = (x - Stage.originX >> 12) + (mirrored ? -cmd[4] : cmd[4]) - cmd[2] / 2;
        int py = (y - z - Stage.originY >> 12) + cmd[5] - cmd[3];
        Renderer.drawRegion(image, px, py, cmd[0], cmd[1], cmd[2], cmd[3], mirrored ? 1 : 0);
    }
}
