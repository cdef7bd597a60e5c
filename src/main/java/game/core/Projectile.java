/*
 * Runs the pooled bullets and area effects of a battle. Bullets are set up by shoot, moved by
 * update with sub-stepped collision checks, and on impact turned by act into one of several effect
 * patterns chosen from typeStats. Effects are set up by spawn, erase terrain once, damage tanks
 * through hitNearby, and may spawn further effects in columns or walking chains. activeCounts
 * tracks live bullets (index 0) and counted effects (index 1); release decrements them and, once
 * both reach zero, hands the turn to the owner through trySelectUnit. Both kinds clear their own
 * entry in BattleScene.units when released.
 */
package game.core;

import javax.microedition.lcdui.Graphics;

/**
 * A pooled projectile or area effect. Units with spriteId KIND_BULLET fly and split; units with
 * KIND_EFFECT damage tanks and spread. Positions and speeds are fixed point with 10 fractional
 * bits, so 1024 is one unit.
 */
public final class Projectile extends Unit {
    /**
     * Rows are indexed by the bullet's frameNumber or the effect's typeIndex; column 0 is the
     * effect's first frame, 1 sets reach and erase radius, 4 weights proximity, 5 is the base of
     * the direction frames (0 means the bullet never turns its frame), and 6 picks the impact
     * pattern in act.
     */
    public static final int[][] typeStats;

    static {
        int[][] iArr = new int[33][];
        iArr[0] = new int[]{0, 2, 3, 0, 60, 0, 0};
        iArr[1] = new int[]{1, 1, 3, 1, 80, 0, 1};
        iArr[2] = new int[]{1, 1, 3, 2, 80, 0, 2};
        iArr[3] = new int[]{3, 2, 5, 4, 50, 3, 0};
        iArr[4] = new int[]{3, 2, 5, 4, 50, 3, 0};
        iArr[5] = new int[]{3, 2, 5, 4, 50, 3, 0};
        iArr[6] = new int[]{3, 2, 5, 4, 50, 3, 0};
        iArr[7] = new int[]{3, 2, 5, 4, 50, 3, 0};
        iArr[8] = new int[]{4, 1, 0, 0, 30, 0, 0};
        iArr[9] = new int[]{3, 2, 5, 4, 40, 9, 0};
        iArr[10] = new int[]{3, 2, 5, 4, 40, 9, 0};
        iArr[11] = new int[]{3, 2, 5, 4, 40, 9, 0};
        iArr[12] = new int[]{3, 2, 5, 4, 40, 9, 0};
        iArr[13] = new int[]{3, 2, 5, 4, 40, 9, 0};
        iArr[14] = new int[]{5, 0, 3, 4, 40, 0, 0};
        iArr[15] = new int[]{3, 2, 3, 4, 40, 15, 0};
        iArr[16] = new int[]{3, 2, 3, 4, 40, 15, 0};
        iArr[17] = new int[]{3, 2, 3, 4, 40, 15, 0};
        iArr[18] = new int[]{3, 2, 3, 4, 40, 15, 0};
        iArr[19] = new int[]{3, 2, 3, 4, 40, 15, 0};
        iArr[20] = new int[]{5, 0, 3, 4, 20, 20, 0};
        iArr[21] = new int[]{5, 0, 3, 4, 20, 20, 0};
        iArr[22] = new int[]{5, 0, 3, 4, 20, 20, 0};
        iArr[23] = new int[]{5, 0, 3, 4, 20, 20, 0};
        iArr[24] = new int[]{5, 0, 3, 4, 20, 20, 0};
        iArr[25] = new int[]{6, 2, 0, 0, 70, 0, 0};
        iArr[26] = new int[]{7, 0, 3, 3, 30, 0, 3};
        iArr[27] = new int[]{6, 2, 0, 0, 70, 0, 4};
        iArr[28] = new int[]{6, 2, 0, 0, 0, 28, 5};
        iArr[29] = new int[]{6, 2, 0, 0, 0, 28, 5};
        iArr[30] = new int[]{6, 2, 0, 0, 0, 28, 5};
        iArr[31] = new int[]{6, 2, 0, 0, 0, 28, 5};
        iArr[32] = new int[]{6, 2, 0, 0, 0, 28, 5};
        typeStats = iArr;
    }

    /**
     * Compared with spriteId to tell bullets from effects; act, update and release branch on
     * these.
     */
    private static final int KIND_BULLET = 4;
    private static final int KIND_EFFECT = 5;
    /**
     * Flag bits in effectFlags: bit 28 marks a column filler, bit 29 a column head and bit 31 a
     * left walker; act uses bit 30 for the right walker.
     */
    private static final int MASK_FILLER = 268435456;
    private static final int MASK_LEFT = Integer.MIN_VALUE;
    private static final int MASK_HEAD = 536870912;
    /**
     * The low 24 bits of effectFlags hold the effect type; the side, head and filler bits sit
     * above them, so masking never mixes the two.
     */
    private static final int MASK_TYPE = 16777215;
    /**
     * Index 0 counts bullets started by shoot, index 1 counts effects that spawn counted; release
     * decrements the same indexes.
     */
    public static int[] activeCounts = new int[3];
    Unit[] children;
    /**
     * Per-kind counter: homing bullets count down to their turn, column heads and walkers count up
     * to stop their chains at 4.
     */
    int delay;
    boolean done;
    int fireCooldown;
    /**
     * Holds the effect type in the low 24 bits plus side, head and filler bits; launch stores 6 so
     * release can skip the count.
     */
    int effectFlags;
    /**
     * While positive the unit is neither drawn, moved nor acted on; act counts it down once per
     * call.
     */
    int freezeTimer;
    /**
     * One slot per tank, so every tank.unitIndex must be below 6.
     */
    int[] hitTimers;
    /**
     * Index of the owning tank in BattleScene.units, copied to every unit the projectile spawns.
     */
    int slot;
    int targetX;
    int targetY;
    int typeIndex;
    GameCanvas canvas;

    /**
     * Keeps staggered blasts invisible until their freeze delay runs out.
     */
    public final void render(Graphics g, int scrollX, int scrollY) {
        if (this.freezeTimer <= 0) {
            super.render(g, scrollX, scrollY);
        }
    }

    /**
     * Linear falloff from the centre. Example: row 0 gives reach (2*4+20)>>1 = 14 units; at
     * distance 4 closeness is 10, so the result is 10*60/14 = 42, and anything 14 or more units
     * away scores 0.
     */
    public final int proximityWeight(Tank tank) {
        int dx = (this.posX >> 10) - (tank.posX >> 10);
        int dy = (this.posY >> 10) - (tank.posY >> 10);
        int reach = ((typeStats[this.typeIndex][1] * 4) + 20) >> 1;
        int distance = GameMIDlet.sqrt(dx * dx + dy * dy);
        int closeness = distance > reach ? 0 : reach - distance;
        return (closeness * typeStats[this.typeIndex][4]) / reach;
    }

    /**
     * Sends one head unit at y1, then units every 10 units from y1 up to y2. Only the head carries
     * MASK_HEAD.
     */
    private void fireVolley(int x, int y1, int y2, boolean isFullCol) {
        // Drops the caller's side, head and filler bits and keeps only the type.
        int type = this.effectFlags & MASK_TYPE;
        Projectile head = (Projectile) BattleScene.acquireUnit(KIND_EFFECT);
        if (head != null) {
            head.spawn(this.frameNumber, x, y1, this.slot, type | MASK_HEAD);
            if (!isFullCol) {
                // A partial column passes its delay on, so the head of the next column can stop
                // the chain once it reaches 4.
                head.delay = this.delay + 1;
            }
        }
        // Fill the column upwards in 10-unit steps (fixed point, 10 fractional bits)
        while (y1 > y2) {
            Projectile filler = (Projectile) BattleScene.acquireUnit(KIND_EFFECT);
            if (filler != null) {
                filler.spawn(this.frameNumber, x, y1, this.slot, type | MASK_FILLER);
            }
            y1 -= 10240;
        }
    }

    /**
     * Scans every unit slot with a nonnegative state in unitState[0], treats it as a tank, and
     * calls onHit once per tank whose bounds collide and whose timer is still 0.
     */
    private final void hitNearby() {
        Tank tank = null;
        int i = 0;
        while (i < BattleScene.unitCount) {
            if (BattleScene.unitState[0][i] >= 0) {
                tank = (Tank) BattleScene.units[i];
                boolean notHitYet = true;
                // Each tank is hit at most once per spawn, because spawn resets these timers.
                if (this.hitTimers[tank.unitIndex] > 0) {
                    notHitYet = false;
                }
                if (collidesWith(tank) && notHitYet) {
                    this.hitTimers[tank.unitIndex] = 1;
                    tank.onHit(this);
                }
            }
            i++;
        }
    }

    /**
     * Reads the 28-int launch record: 3 frame, 4 and 5 position, 6 and 7 velocity, 8 and 9
     * acceleration, 10 and 11 speed caps, 12 owner, 26 and 27 homing target. fireCooldown 6 makes
     * a splitting bullet wait 8 act calls before it splits.
     */
    public final void shoot(int[] data) {
        this.posX = data[4];
        this.posY = data[5];
        this.velX = data[6];
        this.velY = data[7];
        this.accelX = data[8];
        this.accelY = data[9];
        this.maxVelX = data[10];
        this.maxVelY = data[11];
        this.targetX = data[26];
        this.targetY = data[27];
        this.slot = data[12];
        setFrame(data[3]);
        this.fireCooldown = 6;
        this.done = false;
        this.looping = true;
        activeCounts[0]++;
    }

    /**
     * Resets a pooled unit as an effect: motion, delay, freeze and hit timers are cleared,
     * typeIndex is the table row and effectFlags the pattern. Callers that need a delay or freeze
     * set them after this returns.
     */
    private final void spawn(int type, int x, int y, int owner, int effectFlags) {
        this.posX = x;
        this.posY = y;
        this.velX = 0;
        this.velY = 0;
        // A reused fire unit that fell off a ledge would keep the gravity resetGravity gave it.
        this.accelY = 0;
        this.delay = 0;
        this.freezeTimer = 0;
        this.typeIndex = type;
        this.slot = owner;
        this.done = false;
        this.effectFlags = effectFlags;
        int frame = typeStats[this.typeIndex][0];
        // Types 1 and 2 without MASK_HEAD use frame 1 and are not counted. Every other type is
        // counted in index 1.
        switch (this.effectFlags & MASK_TYPE) {
            case 1:
            case 2:
                if ((this.effectFlags & MASK_HEAD) != 0) {
                    frame = 2;
                    activeCounts[1]++;
                    break;
                }
                frame = 1;
                break;
            case 3:
                // A done effect skips the tile erase in act.
                this.done = true;
                activeCounts[1]++;
                break;
            default:
                activeCounts[1]++;
                break;
        }
        setFrame(frame);
        for (int i = 0; i < this.hitTimers.length; i++) {
            this.hitTimers[i] = 0;
        }
        GameMIDlet.playSound(2, 150);
    }

    /**
     * Velocity is applied one tick late: the step uses the old velocity, then acceleration is
     * added and clamped by maxVelX and maxVelY only in the direction it pushes.
     */
    public final void update() {
        if (this.freezeTimer > 0) {
            return;
        }
        advanceFrame();
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < (-this.maxVelY)) {
            this.velY = -this.maxVelY;
        }
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        } else if (this.accelX < 0 && this.velX < (-this.maxVelX)) {
            this.velX = -this.maxVelX;
        }
        // Split fast movement into sub-steps so collisions are not skipped
        int speedX = Math.abs(this.stepX);
        int speedY = Math.abs(this.stepY);
        int parts = 1;
        // Example: a step of 20 units (20480) exceeds 16 units, so it moves in 8 parts of 2560
        // each; a step of 5 units moves in 2 parts.
        if (speedX > 16384 || speedY > 16384) {
            parts = 8;
        } else if (speedX > 8192 || speedY > 8192) {
            parts = 4;
        } else if (speedX > 4096 || speedY > 4096) {
            parts = 2;
        }
        for (int part = 0; part < parts; part++) {
            // Integer division drops any remainder, so a step of 20001 moves 20000 in total.
            this.posX += this.stepX / parts;
            this.posY += this.stepY / parts;
            if (this.spriteId == KIND_BULLET) {
                if (checkBounds()) {
                    return;
                }
            } else if (this.spriteId == KIND_EFFECT && (this.effectFlags & MASK_TYPE) == 3) {
                // Walking fire keeps to walls and floor each sub-step and stops sideways once it
                // has nothing to land on.
                checkWallLeft(this.canvas.tileRenderer, 0);
                checkWallRight(this.canvas.tileRenderer, 0);
                if (!landOnFloor(this.canvas.tileRenderer)) {
                    this.velX = 0;
                }
            }
        }
    }

    /**
     * Bullets either resolve an impact (done), home, split or pick a direction frame; effects wait
     * out their freeze, erase terrain once, then run their pattern.
     */
    public final void act() {
        switch (this.spriteId) {
            case KIND_BULLET: {
                if (this.done) {
                    // The bullet is released before its effects spawn, so its units slot and
                    // bullet count are free while they are created.
                    release();
                    BattleScene battleScene = this.canvas.battle;
                    int tileX = this.posX >> 10;
                    int tileY = this.posY >> 10;
                    // The impact pattern comes from the row of the bullet's own frame, and each
                    // spawn below uses that frame as the effect's type.
                    this.effectFlags = typeStats[this.frameNumber][6];
                    switch (this.effectFlags) {
                        case 0: {
                            Projectile blast = (Projectile) BattleScene.acquireUnit(KIND_EFFECT);
                            if (blast != null) {
                                blast.spawn(this.frameNumber, this.posX, this.posY, this.slot, this.effectFlags);
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            int[] ground = new int[2];
                            // ground is returned in whole units and shifted to fixed point; with
                            // no ground the column runs from the bottom of the view instead.
                            if (battleScene.findGroundBelow(tileX, 0, (BattleScene.cameraY + BattleScene.viewHeight) >> 10, ground)) {
                                ground[0] <<= 10;
                                ground[1] <<= 10;
                                fireVolley(ground[0], ground[1], BattleScene.cameraY, true);
                                break;
                            }
                            fireVolley(this.posX, BattleScene.cameraY + BattleScene.viewHeight, BattleScene.cameraY, true);
                            break;
                        }
                        case 3:
                            for (int k = 0; k < 2; k++) {
                                Projectile blast = (Projectile) BattleScene.acquireUnit(KIND_EFFECT);
                                // The two halves spread in opposite directions: MASK_LEFT
                                // walks left and the other bit walks right.
                                int flip = k == 0 ? MASK_LEFT : 1073741824;
                                if (blast != null) {
                                    blast.spawn(this.frameNumber, this.posX, this.posY, this.slot, this.effectFlags | flip);
                                }
                            }
                            break;
                        case 4: {
                            int[] ground = new int[2];
                            // Eight blasts alternate sides at growing distances: k=0 is 10 units
                            // left, k=1 10 right, k=2 20 left, up to k=7 at 40 right. Each snaps
                            // to ground found within 40 units above or below, and freezeTimer
                            // gives 0,0,3,3,6,6,9,9 so pairs go off in waves.
                            for (int k = 0; k < 8; k++) {
                                Projectile blast = (Projectile) BattleScene.acquireUnit(KIND_EFFECT);
                                if (blast == null) {
                                    continue;
                                }
                                int side = k % 2 == 0 ? -1 : 1;
                                if (battleScene.findGroundBelow(tileX + k / 2 * 10 * side + side * 10, tileY - 40, tileY + 40, ground)) {
                                    ground[0] <<= 10;
                                    ground[1] <<= 10;
                                    blast.spawn(this.frameNumber, ground[0], ground[1], this.slot, this.effectFlags);
                                } else {
                                    blast.spawn(this.frameNumber, this.posX, this.posY, this.slot, this.effectFlags);
                                }
                                blast.freezeTimer = k / 2 * 3;
                            }
                            break;
                        }
                        case 5: {
                            // Moves the owning tank to the impact point instead of spawning an
                            // effect.
                            Tank tank = (Tank) BattleScene.units[this.slot];
                            tank.posX = this.posX;
                            tank.posY = this.posY;
                            battleScene.beginOutcomeCheck();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // Turns once, on the call where delay reaches 0 (children start at 4). The longer
                // axis gets 10 units per tick and the other its share: dx 40 units, dy 20 units
                // gives velX ±10240 and velY ±20480/4 = ±5120.
                if (this.frameNumber == 14 && this.delay-- == 0) {
                    int dx = Math.abs(this.targetX - this.posX);
                    int dy = Math.abs(this.targetY - this.posY);
                    if (dx > dy) {
                        this.velX = this.targetX > this.posX ? 10240 : -10240;
                        this.velY = (this.targetY > this.posY ? dy : -dy) / Math.max(dx / 10240, 1);
                    } else {
                        this.velY = this.targetY > this.posY ? 10240 : -10240;
                        this.velX = (dx / Math.max(dy / 10240, 1)) * (dx == 0 ? 0 : (this.targetX - this.posX) / dx);
                    }
                }
                if (typeStats[this.frameNumber][5] == 0) {
                    return;
                }
                // Rows 9 to 13 split only after the cooldown passes below 0 and while velY is not
                // negative; the parent is released afterwards.
                if (this.frameNumber >= 9 && this.frameNumber <= 13 && this.fireCooldown-- < 0 && this.velY >= 0) {
                    int flip = this.mirrorFlags == 0 ? 1 : -1;
                    int[][] spread = {{20480, -10240, 10240, 20480, 5120, 10240},
                            {10240, -10240, -20480, -10240, 0, 10240}};
                    int[] data = new int[28];
                    for (int index = 0; index < 6; index++) {
                        System.arraycopy(Tank.bulletData, 0, data, 0, 28);
                        Projectile child = (Projectile) BattleScene.acquireUnit(KIND_BULLET);
                        if (child != null) {
                            data[4] = this.posX;
                            data[5] = this.posY;
                            // Spread values are quartered and mirrored by facing; index 0 gives
                            // velX 5120*flip and velY 2560. Frame 14 makes each child home toward
                            // the copied target.
                            data[6] = spread[0][index] / 4 * flip;
                            data[7] = spread[1][index] / 4;
                            data[9] = 0;
                            data[8] = 0;
                            data[3] = 0xe | this.mirrorFlags;
                            child.shoot(data);
                            child.delay = 4;
                            if (index == 1) {
                                // Only the second child is passed to selectUnit.
                                BattleScene.selectUnit(child, 1);
                            }
                        }
                    }
                    release();
                    return;
                }
                // Picks one of five frames from the base: near-vertical gives +4 when velY is not
                // negative or +0 otherwise, near-horizontal +2, and diagonals +1 with negative
                // velY or +3 with positive velY; 2048 is 2 units per tick.
                int speedX = Math.abs(this.velX);
                int speedY = Math.abs(this.velY);
                if (speedX <= 2048) {
                    if (this.velY >= 0) {
                        setFrame((typeStats[this.frameNumber][5] + 4) | this.mirrorFlags);
                        return;
                    }
                    setFrame((typeStats[this.frameNumber][5] + 0) | this.mirrorFlags);
                    return;
                }
                if (speedY <= 2048) {
                    setFrame((typeStats[this.frameNumber][5] + 2) | this.mirrorFlags);
                    return;
                }
                if (this.velY < 0) {
                    setFrame((typeStats[this.frameNumber][5] + 1) | this.mirrorFlags);
                    return;
                }
                setFrame((typeStats[this.frameNumber][5] + 3) | this.mirrorFlags);
                return;
            }
            case KIND_EFFECT:
                if (this.freezeTimer-- > 0) {
                    return;
                }
                // Terrain is erased once per effect with radius from column 1; spawn marks walking
                // fire done, so it never erases.
                if (!this.done) {
                    this.done = true;
                    int tileX = this.posX >> 10;
                    int tileY = this.posY >> 10;
                    BattleScene.tileMap.eraseAt(tileX, tileY, typeStats[this.typeIndex][1]);
                }
                switch (this.effectFlags & MASK_TYPE) {
                    case 0:
                    case 1:
                    case 4:
                        hitNearby();
                        if (isAnimationEnded()) {
                            release();
                            return;
                        }
                        break;
                    case 2: {
                        if ((this.effectFlags & MASK_HEAD) != 0) {
                            hitNearby();
                            // Only a head on its third frame tick starts another partial column,
                            // and only while its delay is below 4, so at most four columns follow
                            // one another.
                            if (this.frameTick == 2 && this.delay < 4) {
                                int top = BattleScene.cameraY;
                                int tileX = this.posX >> 10;
                                int bottom = (BattleScene.cameraY + BattleScene.viewHeight) >> 10;
                                // The new column is offset from the head by 30 - randomInt(60)
                                // units and starts at ground if any is found down to the bottom of
                                // the view.
                                int column = tileX + (30 - GameMIDlet.randomInt(60));
                                int[] ground = new int[2];
                                if (this.canvas.battle.findGroundBelow(column, 0, bottom, ground)) {
                                    ground[0] <<= 10;
                                    ground[1] <<= 10;
                                    fireVolley(ground[0], ground[1], top, false);
                                } else {
                                    fireVolley(column << 10, top + BattleScene.viewHeight, top, false);
                                }
                            }
                        }
                        if (isAnimationEnded()) {
                            release();
                        }
                        break;
                    }
                    case 3: {
                        hitNearby();
                        if (isAnimationEnded()) {
                            release();
                            return;
                        }
                        Projectile next;
                        // Each walker adds one neighbour 5 units further on its side on frame tick
                        // 1, until delay reaches 4; the neighbour inherits the incremented delay,
                        // so one side holds at most five units.
                        if (this.frameTick == 1 && this.delay++ < 4 && (next = (Projectile) BattleScene.acquireUnit(KIND_EFFECT)) != null) {
                            int offset;
                            if ((this.effectFlags & MASK_LEFT) != 0) {
                                offset = -5120;
                            } else {
                                offset = 5120;
                            }
                            next.spawn(this.typeIndex, this.posX + offset, this.posY, this.slot, this.effectFlags);
                            next.delay = this.delay;
                            if (!next.landOnFloor(this.canvas.tileRenderer)) {
                                return;
                            }
                            if (offset < 0 && next.checkWallLeft(this.canvas.tileRenderer, 0)) {
                                return;
                            }
                            if (offset > 0 && next.checkWallRight(this.canvas.tileRenderer, 0)) {
                                return;
                            }
                        }
                        break;
                    }
                    case 6:
                        if (isAnimationEnded()) {
                            release();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true once the bullet has struck terrain; update stops stepping it then. Leaving the
     * view by more than 50 units on the side it moves toward, or below it, releases it and starts
     * the outcome check instead.
     */
    public final boolean checkBounds() {
        BattleScene battleScene;
        if (this.done) {
            return false;
        }
        if (!this.done) {
            battleScene = this.canvas.battle;
            int left = BattleScene.cameraX - 51200;
            int right = (BattleScene.cameraX + BattleScene.viewWidth) + 51200;
            int bottom = (BattleScene.cameraY + BattleScene.viewHeight) + 51200;
            if (!((this.velX >= 0 || this.posX >= left) && !((this.velX > 0 && this.posX > right) || this.velY > 0 && this.posY > bottom))) {
                release();
                battleScene.beginOutcomeCheck();
            } else if (battleScene.isBlockedArea(null, this.posX >> 10, this.posY >> 10, 8, 4)) {
                // Sets done so the next act resolves the impact; done also zeroes motion below.
                this.done = true;
            }
        }
        if (this.done) {
            this.velY = 0;
            this.velX = 0;
            this.accelY = 0;
            this.accelX = 0;
        }
        return this.done;
    }

    /**
     * Shows a fixed frame as an effect that is already done and marked 6, so act only waits for
     * its animation to end and release never counts it.
     */
    public final void launch(int x, int y, int frame) {
        this.posX = x;
        this.posY = y;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.delay = 0;
        this.freezeTimer = 0;
        this.done = true;
        this.effectFlags = 6;
        setFrame(frame);
        GameMIDlet.playSound(2, 150);
    }

    /**
     * Clears the pool entry and movement for both kinds. For counted effects, the last one to
     * finish with no bullets left passes control to the owning tank.
     */
    public final void release() {
        if (this.spriteId == KIND_BULLET) {
            activeCounts[0]--;
            for (int i = 0; this.children != null && i < this.children.length; i++) {
                this.children[i] = null;
            }
            this.children = null;
        } else if (this.spriteId == KIND_EFFECT && this.effectFlags != 6
                && !(((this.effectFlags & MASK_TYPE) == 1 || (this.effectFlags & MASK_TYPE) == 2) && (this.effectFlags & MASK_HEAD) == 0)) {
            // Column fillers (types 1 and 2 without MASK_HEAD) skip this, since spawn never
            // counted them.
            activeCounts[1]--;
            if (activeCounts[0] <= 0 && activeCounts[1] <= 0) {
                this.canvas.battle.trySelectUnit(this.slot);
            }
        }
        this.velX = 0;
        this.velY = 0;
        this.visible = false;
        // unitIndex is this unit's slot in units.
        BattleScene.units[this.unitIndex] = null;
    }

    public Projectile(int id, Sprite sprite, GameCanvas canvas) {
        super(id, sprite);
        this.canvas = canvas;
        // Sized to the six tank slots that hitNearby indexes by unitIndex.
        this.hitTimers = new int[6];
    }
}
