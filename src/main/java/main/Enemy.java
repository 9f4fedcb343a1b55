package main;

import java.util.Random;

/**
 * A fighter on the stage, the hero included. Positions are 12-bit fixed point (see Position).
 * States: 1 strikes, 2 hit-stun, 3 stands, 4 walks, 5 knocked down, 6 picks up, 7 jump attack,
 * 8 grabs a foe, 9 is grabbed, 11 special, 12 out (blinks, then finishes).
 */
public final class Enemy {
    private static final int PX = 4096;
    // per kind: health, power, speed (fixed point per frame), reach (px), sheet column
    private static final int[][] KINDS = {
            null,
            { 96, 6, 8192, 30, 0 },
            { 24, 4, 6144, 26, 1 },
            { 40, 6, 7168, 28, 1 },
            { 90, 8, 6144, 32, 2 },
            { 120, 10, 6144, 34, 2 } };
    // animation rows: stand, strike, hurt, lying
    private static final int ANIM_STAND = 0;
    private static final int ANIM_STRIKE = 1;
    private static final int ANIM_HURT = 2;
    private static final int ANIM_LYING = 3;
    // keys
    private static final int UP = 0x2000;
    private static final int DOWN = 0x8000;
    private static final int LEFT = 0x1000;
    private static final int RIGHT = 0x4000;
    private static Random random = new Random();
    private static int attackCount;

    public Position position;
    public int state = 3;
    public int status;
    public int kind;
    public int health;
    public int maxHealth;
    // frames the fighter can not act
    public int stun;
    public int animFrame;
    public int animTick;
    // +1 faces right, -1 left
    public int facing = 1;
    // the item dropped when it is out (a Player type, 0 none)
    public int drop;
    // power and knock-down of the strike that is live this frame; 0 when none
    public int hitPower;
    public boolean hitKnocks;
    // the attack that hit this fighter last, so one attack hits once
    public int attackId;
    public int lastAttack;
    private int timer;
    private int vx;
    private int vz;
    // frames it can not be struck, blinking
    int guard;
    private int cooldown;
    private int combo;
    private int comboTimer;
    private int strikePower;
    // a tap made during a strike, played when it ends
    private int nextTap;
    private int holdLeft;
    private int holdRight;
    private int upTimer;
    private int downTimer;
    private Enemy held;
    private ActorState sprite;

    public Enemy(int kind, int x, int y) {
        this.kind = kind;
        position = new Position(x, y, 0);
        health = maxHealth = KINDS[kind][0];
        status = kind == 1 ? 0x200 : kind >= 4 ? 0x400 : 0x100;
        int left = KINDS[kind][4] * 48;
        sprite = new ActorState(depthOf(y, 0), Stage.actorImage, new short[][] {
                { (short) (left + 12), 0, 24, 48, 0, 0, 0 },
                { (short) (left + 4), 48, 40, 48, 8, 0, 0 },
                { (short) (left + 12), 96, 24, 44, 0, 0, 0 },
                { (short) left, 140, 48, 16, 0, 0, 0 } });
        cooldown = 20;
    }

    /**
     * The sort depth of a sprite: its feet row, 0..126. Sparks use 127.
     */
    public static int depthOf(int y, int z) {
        int row = y >> 12;
        return row < 0 ? 0 : row > 126 ? 126 : row;
    }

    public void setState(int value) {
        state = value;
        timer = 0;
        hitPower = 0;
        if (value == 6) {
            timer = 8;
        }
    }

    /**
     * An item handed over by Player: 1 and 2 health, 6 score, 7 a life, 8 a bomb.
     */
    public void receiveItem(int item, int power) {
        switch (item) {
            case 1:
            case 2:
                health += power;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                break;
            case 6:
                GameScreen.addScore(power);
                break;
            case 7:
                if (GameScreen.lives[0] < 9) {
                    GameScreen.lives[0] += power;
                }
                break;
            case 8:
                if (GameScreen.bombs[0] < 9) {
                    GameScreen.bombs[0] += power;
                }
                break;
            default:
                break;
        }
    }

    public boolean isFinished() {
        return (status & 0x80000000) != 0;
    }

    /**
     * Can be struck now: not out, not down, not held for the boss's words.
     */
    public boolean isHittable() {
        return !isFinished() && health > 0 && state != 5 && state != 12 && guard == 0
                && (status & 0x08000000) == 0;
    }

    public int reach() {
        return KINDS[kind][3] * PX;
    }

    /**
     * Takes a hit: the health goes down, then hit-stun, or a knock-down away from the striker.
     */
    public void takeHit(int damage, boolean knock, int direction) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
        if (held != null) {
            release();
        }
        if (knock || health == 0) {
            knockDown(direction, 2 * PX);
        } else {
            setState(2);
            stun = 8;
        }
    }

    private void knockDown(int direction, int speed) {
        setState(5);
        stun = 0;
        facing = -direction;
        vx = direction * speed;
        vz = 6 * PX;
        if (position.z == 0) {
            position.z = 1;
        }
    }

    private void release() {
        if (held != null) {
            held.setState(3);
            held.stun = 8;
            held = null;
        }
        setState(3);
    }

    private void strike(int power, boolean knock, int frames) {
        setState(1);
        timer = frames;
        hitPower = 0;
        hitKnocks = knock;
        attackId = ++attackCount;
        if (knock) {
            combo = 0;
        }
        strikePower = power;
    }

    /**
     * One frame. A held fighter (banners, the boss's words, holdActors) stands idle; falls,
     * hit-stun and going out still run.
     */
    public void update(boolean hold) {
        int tap;
        animTick++;
        hitPower = 0;
        if (guard > 0) {
            guard--;
        }
        if (position.z > 0 || vz > 0) {
            position.z += vz;
            position.x += vx;
            vz -= PX;
            if (position.z <= 0) {
                position.z = 0;
                vz = 0;
                vx = 0;
                if (state == 5) {
                    timer = 24;
                    if (health == 0) {
                        setState(12);
                        timer = 24;
                    }
                } else if (state == 7) {
                    setState(3);
                }
            }
            Stage.keepInside(this, kind == 1);
        }
        if (stun > 0) {
            stun--;
            if (stun == 0 && state == 2) {
                setState(3);
            }
            return;
        }
        switch (state) {
            case 5:
                // lying, then getting up
                if (position.z == 0 && --timer <= 0) {
                    setState(3);
                    guard = 8;
                }
                return;
            case 12:
                if (timer > 0 && --timer == 0 && kind != 1) {
                    status |= 0x80000000;
                    Stage.dropItem(this);
                }
                return;
            case 6:
            case 11:
                if (--timer <= 0) {
                    setState(3);
                }
                return;
            case 9:
                return;
            default:
                break;
        }
        if (hold || (status & 0x08000000) != 0) {
            if (state == 4 || state == 1) {
                setState(3);
            }
            return;
        }
        if (state == 1) {
            // the strike is live on one frame in the middle of its swing
            if (--timer == (kind == 1 ? 4 : 6)) {
                hitPower = strikePower;
            }
            if (timer > 0) {
                if (kind == 1 && (tap = tapped()) != 0) {
                    nextTap = tap;
                }
                return;
            }
            setState(3);
            comboTimer = 10;
            if (kind != 1) {
                return;
            }
        }
        if (kind == 1) {
            control();
        } else {
            think();
        }
    }

    /**
     * The hero's keys.
     */
    private void control() {
        if (comboTimer > 0 && --comboTimer == 0) {
            combo = 0;
        }
        if (upTimer > 0) {
            upTimer--;
        }
        if (downTimer > 0) {
            downTimer--;
        }
        int tap = tapped();
        if (tap == 0) {
            tap = nextTap;
        }
        nextTap = 0;
        if (state == 7) {
            hitPower = 10;
            return;
        }
        if (state == 8) {
            grabbing(tap);
            return;
        }
        if (Input.isPressed(0x40000)) {
            if (GameScreen.bombs[0] > 0) {
                GameScreen.bombs[0]--;
                special();
            }
            return;
        }
        boolean doubleUp = false;
        if (Input.isPressed(UP)) {
            doubleUp = upTimer > 0;
            upTimer = 8;
        }
        if (Input.isPressed(1) || doubleUp) {
            setState(7);
            attackId = ++attackCount;
            hitKnocks = true;
            vz = 9 * PX;
            vx = facing * 3 * PX;
            position.z = 1;
            return;
        }
        if (tap != 0) {
            facing = tap;
            if (++combo >= 3) {
                strike(10, true, 8);
            } else {
                strike(6, false, 8);
            }
            return;
        }
        int dx = 0;
        int dy = 0;
        if (holdLeft > 3) {
            dx = -1;
        } else if (holdRight > 3) {
            dx = 1;
        }
        if (Input.isDown(UP)) {
            dy = -1;
        } else if (Input.isDown(DOWN)) {
            dy = 1;
        }
        if (dx == 0 && dy == 0) {
            if (state == 4) {
                setState(3);
            }
            return;
        }
        if (dx != 0) {
            facing = dx;
        }
        state = 4;
        int speed = KINDS[1][2];
        position.x += dx * speed;
        position.y += dy * speed / 2;
        Stage.keepInside(this, true);
        if (dx != 0) {
            Enemy foe = Stage.foeAt(this, 20 * PX);
            if (foe != null && (foe.status & 0x100) != 0 && (foe.state == 3 || foe.state == 4)) {
                setState(8);
                held = foe;
                foe.setState(9);
                foe.facing = -facing;
                foe.position.x = position.x + facing * 18 * PX;
                foe.position.y = position.y;
            }
        }
    }

    /**
     * A tap of left or right (down and up within three frames) gives its direction, else 0.
     */
    private int tapped() {
        int tap = 0;
        if (Input.isDown(LEFT)) {
            holdLeft++;
        } else {
            if (Input.isPressed(LEFT) || holdLeft > 0 && holdLeft <= 3) {
                tap = -1;
            }
            holdLeft = 0;
        }
        if (Input.isDown(RIGHT)) {
            holdRight++;
        } else {
            if (Input.isPressed(RIGHT) || holdRight > 0 && holdRight <= 3) {
                tap = 1;
            }
            holdRight = 0;
        }
        return tap;
    }

    /**
     * Holding a foe: left or right throws it that way, up turns round it, down twice lets go.
     */
    private void grabbing(int tap) {
        Enemy foe = held;
        if (foe == null || foe.state != 9) {
            held = null;
            setState(3);
            return;
        }
        if (tap != 0) {
            held = null;
            facing = tap;
            foe.position.x = position.x + tap * 18 * PX;
            Stage.hit(foe, 12, true, tap);
            foe.vx = tap * 6 * PX;
            setState(3);
        } else if (Input.isPressed(UP)) {
            int side = position.x - foe.position.x;
            position.x = foe.position.x - side;
            facing = -facing;
            foe.facing = -facing;
            Stage.keepInside(this, true);
        } else if (Input.isPressed(DOWN)) {
            if (downTimer > 0) {
                release();
            } else {
                downTimer = 8;
            }
        }
    }

    /**
     * The special: a bomb that hits every foe on screen.
     */
    private void special() {
        setState(11);
        timer = 12;
        for (int i = Stage.enemies.size() - 1; i >= 0; i--) {
            Enemy foe = (Enemy) Stage.enemies.elementAt(i);
            if (foe.state == 9) {
                foe.setState(3);
            }
            if (foe.isHittable() && foe.position.x >= Stage.leftEdge && foe.position.x <= Stage.rightEdge) {
                Stage.hit(foe, 20, true, foe.position.x < position.x ? -1 : 1);
            }
        }
        held = null;
    }

    /**
     * A foe walks to the hero's row and strikes when in reach.
     */
    private void think() {
        Enemy hero = Stage.getPlayer();
        if (cooldown > 0) {
            cooldown--;
        }
        if (hero == null || hero.health == 0 || hero.state == 12) {
            setState(3);
            return;
        }
        int side = position.x < hero.position.x ? -1 : 1;
        facing = -side;
        int dx = hero.position.x + side * (reach() - 4 * PX) - position.x;
        int dy = hero.position.y - position.y;
        int distance = Math.abs(hero.position.x - position.x);
        if (distance <= reach() && Math.abs(dy) < 4 * PX) {
            if (cooldown == 0 && hero.isHittable()) {
                strike(KINDS[kind][1], kind >= 4 && random.nextInt(3) == 0, 12);
                cooldown = 30 + random.nextInt(30) - Stage.difficulty * 6;
                return;
            }
            dx = 0;
        }
        int speed = KINDS[kind][2];
        dx = dx > speed ? speed : dx < -speed ? -speed : dx;
        dy = dy > speed / 2 ? speed / 2 : dy < -speed / 2 ? -speed / 2 : dy;
        if (dx == 0 && dy == 0) {
            if (state == 4) {
                setState(3);
            }
            return;
        }
        state = 4;
        position.x += dx;
        position.y += dy;
        Stage.keepInside(this, false);
    }

    /**
     * Queues the sprite, mirrored by facing; it blinks while going out or guarded.
     */
    public void draw() {
        int anim;
        switch (state) {
            case 1:
            case 7:
            case 8:
            case 11:
                anim = ANIM_STRIKE;
                break;
            case 2:
            case 9:
                anim = ANIM_HURT;
                break;
            case 5:
                anim = position.z > 0 ? ANIM_HURT : ANIM_LYING;
                break;
            case 12:
                anim = ANIM_LYING;
                break;
            default:
                anim = ANIM_STAND;
                break;
        }
        if (anim != animFrame) {
            animFrame = anim;
            animTick = 0;
        }
        sprite.setAnimation(animFrame);
        sprite.depth = depthOf(position.y, position.z);
        sprite.flags = (facing < 0 ? 1 : 0) | (state == 12 || guard > 0 ? 8 : 0);
        sprite.setPosition(position.x, position.y, position.z);
        ResourcePool.addActorState(sprite);
    }

    /**
     * Out for good: the hero after its fall, a foe once it has blinked out.
     */
    public boolean isOut() {
        return state == 12 && timer == 0;
    }
}
