package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running stage: its background, fighters, items and sparks, the camera, the waves of foes,
 * the clock and the HUD.
 */
public final class Stage {
    private static final int PX = 4096;
    private static final int STAGE_LENGTH = 1600 * PX;
    private static final int CLOCK = 99;
    // per stage (ids 1, 2, 7), its waves: the camera x (px) where the wave enters, then pairs of
    // foe kind and the item it drops (a Player type, 0 none). The last wave holds the boss.
    private static final short[][][] WAVES = {
            { { 0, 2, 0, 2, 0 }, { 400, 2, 6, 3, 0 }, { 800, 2, 0, 3, 11, 2, 0 }, { 1360, 4, 0, 2, 7 } },
            { { 0, 2, 0, 3, 0 }, { 450, 3, 12, 2, 0, 2, 0 }, { 900, 3, 6, 3, 0 }, { 1360, 4, 0, 3, 13 } },
            { { 0, 3, 0, 3, 7 }, { 600, 2, 6, 3, 0, 3, 0 }, { 1360, 5, 0 } } };
    // the stage id (1, 2, 7); the ranking's stage column maps it through stageNumbers
    public static int stageId;
    public static int difficulty;
    // one-frame orders: 2 everyone holds, 3 stage cleared; update sets it back to 0
    public static int mode;
    // 7 would scroll toward the left; these stages all scroll right
    public static int scrollMode;
    public static int leftEdge;
    public static int rightEdge;
    public static int originX;
    public static int originY;
    public static int timeBonus;
    public static int lifeBonus;
    public static int specialBonus;
    public static Enemy[] players = new Enemy[1];
    public static Vector enemies = new Vector();
    public static Vector actors = new Vector();
    static Image actorImage;
    private static Vector items = new Vector();
    private static SpriteAnimation background;
    private static short[][] waves;
    private static int wave;
    private static int clock;
    private static int clockTick;
    private static int heldMask;
    private static Enemy boss;
    private static Enemy lastHit;
    private static boolean cleared;
    private static int endingTimer;

    /**
     * Loads stage id (1, 2 or 7) from wave section on; reset makes the hero anew.
     */
    public static void loadStage(int id, int level, boolean reset, int section) {
        endStage();
        stageId = id;
        difficulty = level;
        if (actorImage == null) {
            actorImage = Assets.load("actors");
        }
        waves = WAVES[id == 1 ? 0 : id == 2 ? 1 : 2];
        wave = section;
        originX = section > 0 ? waves[section][0] * PX : 0;
        originY = 0;
        leftEdge = originX;
        rightEdge = originX + 240 * PX;
        background = new SpriteAnimation(new StringBuffer("/").append(id).append(".amb").toString(),
                new Image[] { Assets.load("tiles") }, new int[] { 0 }, new int[] { 0 }, 0);
        background.setOffset(originX, originY);
        Enemy hero = players[0];
        if (reset || hero == null) {
            hero = new Enemy(1, 0, 0);
        }
        hero.position.x = originX + 40 * PX;
        hero.position.y = 90 * PX;
        players[0] = hero;
        actors.addElement(hero);
        clock = CLOCK;
        clockTick = 0;
        cleared = false;
        mode = 2;
        SoundPlayer.play(6, true);
    }

    public static Enemy getPlayer() {
        return players[0];
    }

    public static Enemy getBoss() {
        return boss != null && !boss.isFinished() ? boss : null;
    }

    /**
     * Brings in the next wave once the camera has reached its start.
     */
    public static void updateWaves() {
        if (waves == null || wave >= waves.length || enemies.size() > 0 || originX < waves[wave][0] * PX) {
            return;
        }
        short[] entry = waves[wave++];
        for (int i = 1; i + 1 < entry.length; i += 2) {
            int side = (i & 2) == 0 ? 1 : -1;
            int x = side > 0 ? rightEdge + (10 + i * 10) * PX : leftEdge - (10 + i * 10) * PX;
            Enemy foe = new Enemy(entry[i], x, (70 + i * 8 % 44) * PX);
            foe.drop = entry[i + 1];
            foe.facing = -side;
            enemies.addElement(foe);
            actors.addElement(foe);
            if (foe.kind >= 4) {
                boss = foe;
                if (wave == waves.length && stageId == 7) {
                    foe.status |= 0x08000000;
                    foe.position.x = rightEdge - 50 * PX;
                    GameScreen.showBossWords();
                }
            }
        }
    }

    public static void holdActors(int mask) {
        heldMask = mask;
    }

    /**
     * Moves everyone one frame: the hero's keys only while mode is 0.
     */
    public static void update() {
        for (int i = 0; i < actors.size(); i++) {
            Enemy actor = (Enemy) actors.elementAt(i);
            actor.update(mode != 0 || (actor.status & heldMask) != 0);
        }
        for (int i = 0; i < items.size(); i++) {
            ((Player) items.elementAt(i)).update();
        }
        Enemy hero = players[0];
        if (mode == 0 && clock > 0 && ++clockTick >= 16) {
            clockTick = 0;
            if (--clock == 0 && hero != null && hero.isHittable()) {
                hero.takeHit(hero.health, true, -hero.facing);
            }
        }
        mode = 0;
        heldMask = 0;
    }

    /**
     * The strikes that are live this frame hit the fighters of the other side within reach.
     */
    public static void updateCollision() {
        for (int i = 0; i < actors.size(); i++) {
            Enemy attacker = (Enemy) actors.elementAt(i);
            if (attacker.hitPower == 0) {
                continue;
            }
            for (int j = 0; j < actors.size(); j++) {
                Enemy target = (Enemy) actors.elementAt(j);
                if ((target.kind == 1) == (attacker.kind == 1) || !target.isHittable()
                        || target.lastAttack == attacker.attackId) {
                    continue;
                }
                int dx = (target.position.x - attacker.position.x) * attacker.facing;
                if (dx > -8 * PX && dx <= attacker.reach()
                        && Math.abs(target.position.y - attacker.position.y) < 10 * PX) {
                    target.lastAttack = attacker.attackId;
                    hit(target, attacker.hitPower, attacker.hitKnocks, attacker.facing);
                }
            }
        }
    }

    /**
     * One hit and its spark: foes' hits take more with the difficulty; the hero's hits score, and
     * more for a foe put out.
     */
    public static void hit(Enemy target, int power, boolean knock, int direction) {
        if (target.kind == 1) {
            power = power * (2 + difficulty) / 2;
            Main.vibrate();
        } else {
            lastHit = target;
            GameScreen.addScore(power * 10);
        }
        target.takeHit(power, knock, direction);
        if (target.health == 0 && target.kind != 1) {
            GameScreen.addScore(target.maxHealth * 10);
        }
        items.addElement(new Player(1, target.position.x, target.position.y, target.position.z + 30 * PX, 0));
    }

    static void dropItem(Enemy foe) {
        if (foe.drop != 0) {
            int power = foe.drop == 6 ? 30 : foe.drop == 7 ? 60 : foe.drop == 11 ? 1000 : 1;
            items.addElement(new Player(foe.drop, foe.position.x, foe.position.y, 32 * PX, power));
        }
    }

    /**
     * Keeps a fighter in the walkable band; the hero also within the camera.
     */
    static void keepInside(Enemy actor, boolean camera) {
        Position p = actor.position;
        p.y = p.y < 64 * PX ? 64 * PX : p.y > 116 * PX ? 116 * PX : p.y;
        int min = camera ? leftEdge + 12 * PX : -64 * PX;
        int max = camera ? rightEdge - 12 * PX : STAGE_LENGTH + 64 * PX;
        p.x = p.x < min ? min : p.x > max ? max : p.x;
    }

    /**
     * The first foe in front of the actor within range and on its row.
     */
    static Enemy foeAt(Enemy actor, int range) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy foe = (Enemy) enemies.elementAt(i);
            int dx = (foe.position.x - actor.position.x) * actor.facing;
            if (dx >= 0 && dx < range && Math.abs(foe.position.y - actor.position.y) < 6 * PX && foe.isHittable()) {
                return foe;
            }
        }
        return null;
    }

    /**
     * The camera follows the hero, locked while a wave is on; finished actors and items go; the
     * hero's fall costs a life, a credit, then the game; the boss beaten ends the stage.
     */
    public static void updateFrame() {
        Enemy hero = players[0];
        if (hero == null) {
            return;
        }
        int limit = STAGE_LENGTH - 240 * PX;
        if (enemies.size() > 0) {
            limit = originX;
        } else if (wave < waves.length && waves[wave][0] * PX < limit) {
            limit = waves[wave][0] * PX;
        }
        int target = hero.position.x - 120 * PX;
        if (target > limit) {
            target = limit;
        }
        if (target > originX) {
            originX = target;
        }
        leftEdge = originX;
        rightEdge = originX + 240 * PX;
        background.setOffset(originX, originY);
        for (int i = actors.size() - 1; i >= 0; i--) {
            Enemy actor = (Enemy) actors.elementAt(i);
            if (actor.isFinished()) {
                actors.removeElementAt(i);
                enemies.removeElement(actor);
            }
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Player item = (Player) items.elementAt(i);
            if ((item.status & 0x80000000) != 0) {
                item.release();
                items.removeElementAt(i);
            }
        }
        if (hero.isOut()) {
            if (GameScreen.lives[0] > 0) {
                GameScreen.lives[0]--;
            } else if (--GameScreen.credits[0] > 0) {
                GameScreen.lives[0] = 2;
                GameScreen.scores[0] = 0;
            } else {
                GameScreen.setNextState(19);
                return;
            }
            Enemy next = new Enemy(1, originX + 60 * PX, hero.position.y);
            next.position.z = 60 * PX;
            next.guard = 48;
            actors.setElementAt(next, actors.indexOf(hero));
            players[0] = next;
            clock = CLOCK;
        }
        if (!cleared && boss != null && boss.isFinished()) {
            cleared = true;
            if (stageId == 7) {
                GameScreen.setNextState(18);
            } else {
                setBonuses();
                GameScreen.stageClear();
            }
        }
    }

    private static void setBonuses() {
        timeBonus = clock * 100;
        lifeBonus = players[0].health * 100;
        specialBonus = GameScreen.bombs[0] * 1000;
    }

    /**
     * Clears the draw list and queues the background, the fighters, items and sparks.
     */
    public static void draw() {
        ResourcePool.clear();
        if (background != null) {
            background.draw();
        }
        for (int i = 0; i < actors.size(); i++) {
            ((Enemy) actors.elementAt(i)).draw();
        }
        for (int i = 0; i < items.size(); i++) {
            ((Player) items.elementAt(i)).draw();
        }
    }

    /**
     * Paints the queued scene, then the HUD: health, lives, bombs, clock, the last foe hit.
     */
    public static void paint(Graphics g) {
        GameScreen.setClipRect(g, 0, 0, GameScreen.panelWidth, GameScreen.panelHeight);
        ResourcePool.paint();
        Enemy hero = players[0];
        if (hero == null) {
            return;
        }
        drawBar(g, 4, hero.health, hero.maxHealth);
        GameScreen.drawColoredText(g, new StringBuffer("x").append(GameScreen.lives[0]).toString(), 4, 12, 20,
                GameScreen.colorGreen);
        GameScreen.drawColoredText(g, new StringBuffer(Text.softKeyLabels[16]).append(GameScreen.bombs[0]).toString(),
                30, 12, 20, GameScreen.colorGreen);
        GameScreen.drawColoredText(g, String.valueOf(clock), GameScreen.panelWidth / 2, 2, 17, 0xffffff);
        if (lastHit != null && !lastHit.isFinished()) {
            drawBar(g, GameScreen.panelWidth - 66, lastHit.health, lastHit.maxHealth);
        }
    }

    private static void drawBar(Graphics g, int x, int value, int max) {
        g.setColor(GameScreen.colorBlack);
        GameScreen.fillRectAt(g, x, 4, 62, 6);
        g.setColor(0xfc1e1c);
        GameScreen.fillRectAt(g, x + 1, 5, value * 60 / max, 4);
    }

    public static void startEnding() {
        endingTimer = 0;
    }

    /**
     * The ending's lines come one by one; then the tally of the bonuses.
     */
    public static void updateEnding() {
        if (++endingTimer == 120) {
            setBonuses();
            GameScreen.stageClear();
        }
    }

    public static void drawEnding(Graphics g, int x) {
        String[] lines = { Text.labels[16], Text.labels[GameScreen.playerType[0] == 2 ? 2 : 1], Text.labels[17],
                Text.labels[18] };
        for (int i = 0; i < lines.length && i <= endingTimer / 20; i++) {
            GameScreen.drawColoredText(g, lines[i], x, 30 + i * 16, 17, 0xffffff);
        }
    }

    /**
     * The canvas was hidden in play: open the pause menu.
     */
    public static void resumeStage() {
        if (GameScreen.state == 13 || GameScreen.state == 14) {
            GameScreen.setNextState(21);
        }
    }

    /**
     * Drops the stage and stops the music.
     */
    public static void endStage() {
        if (background != null) {
            background.clear();
            background = null;
        }
        for (int i = 0; i < items.size(); i++) {
            ((Player) items.elementAt(i)).release();
        }
        items.removeAllElements();
        actors.removeAllElements();
        enemies.removeAllElements();
        ResourcePool.clear();
        boss = null;
        lastHit = null;
        SoundPlayer.stop();
    }

    /**
     * 1 for the playable characters, whose scores are ranked.
     */
    public static int rankingCategory(int type) {
        return type == 1 || type == 2 ? 1 : 0;
    }

    public static void drawScore(Graphics g, int x, int y, int score) {
        GameScreen.drawColoredText(g, new StringBuffer(Text.labels[10]).append(' ').append(score).toString(), x, y,
                17, 0xffffff);
    }

    /**
     * One ranking row, each value under its heading of LABELS 11.
     */
    public static void drawRankingEntry(Graphics g, int x, int y, int rank, int score, int stageNo, int level) {
        String heading = Text.labels[11];
        String[] values = { String.valueOf(rank), String.valueOf(score), String.valueOf(stageNo),
                Text.labels[35 + level] };
        int left = x - GameScreen.font.stringWidth(heading) / 2;
        int start = 0;
        for (int i = 0; i < values.length; i++) {
            int end = heading.indexOf(' ', start);
            if (end < 0) {
                end = heading.length();
            }
            int centre = left + GameScreen.font.substringWidth(heading, 0, start)
                    + GameScreen.font.substringWidth(heading, start, end - start) / 2;
            GameScreen.drawColoredText(g, values[i], centre, y, 17, 0xffffff);
            start = end + 1;
        }
    }

    public static void drawTimeBonus(Graphics g, int x, int y, int value) {
        drawBonus(g, new StringBuffer(Text.labels[45]).append(Text.labels[44]).toString(), x, y, value);
    }

    public static void drawLifeBonus(Graphics g, int x, int y, int value) {
        GameScreen.drawRegionMapped(g, GameScreen.statusImage, x - 4 - GameScreen.font.stringWidth(Text.labels[44]) - 10,
                y + 3, 25, 0, 8, 8, 0);
        drawBonus(g, Text.labels[44], x, y, value);
    }

    public static void drawSpecialBonus(Graphics g, int x, int y, int value) {
        drawBonus(g, new StringBuffer(Text.softKeyLabels[16]).append(Text.labels[44]).toString(), x, y, value);
    }

    private static void drawBonus(Graphics g, String name, int x, int y, int value) {
        GameScreen.drawColoredText(g, name, x - 4, y, 24, 0xffffff);
        GameScreen.drawColoredText(g, new StringBuffer(Text.labels[46]).append(value).append(Text.labels[43]).toString(),
                x, y, 20, 0xffffff);
    }
}
