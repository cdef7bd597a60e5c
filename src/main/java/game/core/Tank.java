/*
 * Drives one tank in a turn-based artillery battle: it walks on sloped terrain, aims, charges a
 * shot, fires, takes hits and shows damage numbers. Each frame, control() routes either to key
 * input (state[9] == 0) or to the AI (aiMove, chooseAction, planMove, isPathClear). Aiming and
 * charging end by setting planned. act() then fills the static bulletData shared by all tanks and
 * spawns Projectile copies from it over the next frames. The per-sprite table unitData is loaded
 * once from a resource in the static block, and reset() must run before a tank acts.
 */
package game.core;

import javax.microedition.lcdui.Graphics;

// 坦克类
public final class Tank extends Unit {
    /**
     * Each row is picked by (spriteId << 1) + axis, so every sprite has an x row followed by a y
     * row. Each column is picked by frameNumber / 6 * 3 + stanceIndex(): the tilt group times
     * three plus the barrel stance. For example, frame 7 with stance 1 uses column 1 * 3 + 1 = 4.
     * Values are whole pixels, and muzzleCoord negates the x value when the tank is mirrored.
     */
    static final byte[][] MUZZLE_OFFSETS /* 炮口坐标偏移表 */ = new byte[][] {
        new byte[] { 0,   0,   0,   0,   0,   0,   0,   0,   0},
        new byte[] {-15, -15, -15, -15, -15, -15, -15, -15, -15,},
        new byte[] { 6,   5,   2,   0,  -2,  -7,   8,   9,   9,},
        new byte[] {-8, -11, -13,  -9, -10, -10,  -1,  -3,  -7,},
        new byte[] { 4,   4,   4,  -6,  -6,  -6,  11,  11,  11,},
        new byte[] {-15, -15, -15, -13, -13, -13,  -8,  -8,  -8,},
        new byte[] { 6,   5,   5,   0,  -6,  -6,  11,  12,  12,},
        new byte[] {-9, -15, -15, -12, -13, -13,   0,  -7,  -7,}
    };
    /**
     * Each row is a spriteId. Columns hold x,y pairs, one pair per group of six frames, at index
     * ((flags & 0xffffff) / 6 << 1) + axis. For example, the death frame 18 falls in group 3 and
     * uses columns 6 and 7.
     */
    static final byte[][] ATTACK_FRAME_OFFSETS /* 按动作帧的显示坐标偏移表 */ = new byte[][] {
        new byte[] { -1,  -9,  -1,  -9,  -1,  -9,  -1,  -9},
        new byte[] { 2,  -9,  -5,  -6,   6,  -5,   2,  -8},
        new byte[] { 0, -10,  -8,  -6,   5,  -8,   2,  -8},
        new byte[] { -1,  -9,  -7,  -6,   7,  -7,   2,  -8}
    };

    /**
     * The length of bulletData and of each per-bullet copy made in act(). Slots not named here are
     * 8 and 9 (acceleration), 15 (flags), 16 to 21 (random spread), 22 to 25 (counters) and 26 and
     * 27 (a target or landing point).
     */
    public static final int DATA_LENGTH = 28;
    public static final int INDEX_BULLET_ID = 0;
    public static final int INDEX_LEFT_BULLET_COUNT = 2;
    public static final int INDEX_BULLET_INFO = 3;
    public static final int INDEX_NX = 4;
    public static final int INDEX_NY = 5;
    /**
     * Before spawning, SPEED and ANGLE hold the charge power and the firing angle in degrees.
     * act() overwrites both in each copy with the x and y velocity components.
     */
    public static final int INDEX_SPEED = 6;
    public static final int INDEX_ANGLE = 7;
    public static final int INDEX_MAX_VX = 10;
    public static final int INDEX_MAX_VY = 11;
    public static final int INDEX_OWNER = 12;
    public static final int INDEX_OWNER_X = 13;
    public static final int INDEX_OWNER_Y = 14;

    // 道具参数：价格, 得分, 恢复生命, 恢复燃料, ...
    public static final int[][] INIT_UNIT_INFO = {
        { 8 * 100,   70 , 5 * 10 ,     0  ,           1 },
        { 16* 100,  100 , 10* 10 ,     0  ,           0 },
        { 14* 100,   50 , 0      ,   4*10  ,           1 },
        { 24* 100,  150 , 0      ,     0  ,           1 },
        { 16* 100,   90 , 0      ,     0  ,           1 },
        { 16* 100,   50 , 0      ,     0  ,           1 }
    };

    // 角色名称
    public static final String NAME[] = {
        "乔治",
        "丽莎",
        "爱玛",
        "吉姆",
        "罗伊",
        "敌兵",
        "玩家 1",
        "玩家 2",
        "机器人 1",
        "机器人 2"
    };
    // 道具说明
    public static final String SKILL[] = {
        "恢复50点生命，同时不影响本轮行动",
        "恢复100点生命（本轮无法行动）",
        "恢复40点燃料",
        "战车能够连续进行两次攻击(必杀技时无效)",
        "将战车瞬移至导弹的落点处",
        "能使自身在1回合内免受物理伤害"
    };

    /**
     * [0] is the shooter index of the last bullet that hit this tank, or -1. [1] is the AI
     * walk-step countdown. [2] is the unit index of the chosen enemy, or -1. [3] is the barrel
     * angle the AI is turning toward.
     */
    int[] targets;

    /**
     * Shared by all tanks. Only the unit whose unitIndex equals INDEX_OWNER spawns bullets from it.
     * Slots 22 to 25 count the bullets and shots still to fire, and 26 and 27 hold a predicted
     * landing point.
     */
    public static int[] bulletData = new int[DATA_LENGTH];
    /**
     * One row of 18 values per sprite. Columns 0 and 1 are the barrel angle range, 2 caps state[4]
     * and 5 is max life. Columns 6 to 8 are bullet info per weapon, 9 to 11 are the state[4] cost
     * per weapon, 12 to 14 are rounds per weapon and 15 to 17 are bullets per round.
     */
    public static int[][] unitData;

    GameCanvas canvas;
    BattleScene battle;
    /**
     * Incremented on frames with no handled key and cleared by the aim and weapon keys. A nonzero
     * value therefore marks the first frame of a new press, so a tap turns the barrel by 1 and
     * holding turns it by 3 per frame.
     */
    int chargeCount;

    /**
     * Frames the damage number stays on screen after it finishes counting up. applyEffect sets it
     * to 10.
     */
    private int damageTimer;
    private boolean isHeal;
    private boolean isDamage;
    /**
     * Sum of absolute changes since the number was last cleared, so hits landing in quick
     * succession add into one displayed figure.
     */
    private int pendingDamage;
    private int shownDamage;
    /**
     * Round in which the shield item (skill 5) was used. -1 after reset, so no round matches until
     * then.
     */
    private int lastTurn;

    /**
     * For sprite 0 this is the negated slope, which cancels state[0] in the firing angle. For
     * example, barrel 40 on slope 10 fires at 40 + 10 - 10 = 40; other sprites fire at 50.
     */
    int heightOffset;
    /**
     * Set once a shot is ready. The next act() consumes it, fills bulletData and clears it.
     */
    boolean planned;
    /**
     * True while the AI turns the barrel toward targets[3]. aiMove does nothing else until the
     * barrel arrives.
     */
    boolean moving;
    /**
     * While set, control() ignores input and AI. It is set when a shot is planned or fired and
     * cleared by resetTurn.
     */
    boolean frozen;
    /**
     * Stops the AI from rolling for an item more than once until a movement decision clears it.
     */
    boolean aiDecided;

    /**
     * Static, so it sums damage taken by every tank with state[9] == 0. Any tank's reset() zeroes
     * it.
     */
    static int score;
    static int totalDistance;

    /**
     * Three item slots holding INIT_UNIT_INFO row indices. -1 means empty, and every reader tests
     * >= 0.
     */
    int[] skillSlots;
    /**
     * [0] terrain slope, [1] barrel angle, [2] and [3] current and last tilt direction (-1, 0, 1),
     * [4] walk and shot budget raised by addFuel, [5] charge power 0 to 20, [6] power of the last
     * shot, [7] life, [8] style, [9] owner (0 reads keys), [11] weapon 0 to 2, [12] active item or
     * -1, [15] accumulated movement.
     */
    int[] state;

    // 构造方法
    public Tank(int unitType, Sprite sprite, GameCanvas canvas) {
        super(unitType, sprite);
        this.canvas = canvas;
        state = new int[16];
        skillSlots = new int[3];
        targets = new int[4];
        skillSlots[0] = -1;
        skillSlots[1] = -1;
        skillSlots[2] = -1;
    }

    /**
     * Coordinates arrive in whole pixels and are stored as fixed point with 10 fractional bits.
     * Because it also clears shared statics (bulletData counters and score), resetting one tank
     * affects every tank.
     */
    public final void reset(int owner, int style, int life, int targetX, int targetY) {
        posX = targetX << 10;
        posY = targetY << 10;
        setFrame(0);
        state[5] = 0;
        state[6] = 0;
        // Starts the barrel midway through the sprite's angle range. For example, a range of 20 to
        // 70 gives 20 + (50 >> 1) = 45.
        state[1] = unitData[spriteId][0] + ((unitData[spriteId][1] - unitData[spriteId][0]) >> 1);
        state[2] = 0;
        state[3] = 0;
        state[4] = 30;
        state[7] = life;
        state[8] = style;
        state[0] = 0;
        state[9] = owner;
        state[10] = 0;
        state[11] = 0;
        state[12] = 0;
        state[15] = 0;

        // Clears the round counters so act() cannot spawn leftovers from an earlier shot. Spawning
        // only runs while slot 25 is positive.
        bulletData[INDEX_LEFT_BULLET_COUNT] = 0;
        bulletData[25] = 0;

        planned = false;
        frozen = false;
        aiDecided = false;

        battle = canvas.battle;
        shownDamage = 0;
        pendingDamage = 0;
        action = 0;
        lastTurn = -1;
        damageTimer = 0;
        score = 0;

        targets[0] = -1;
        targets[1] = -1;
        targets[2] = -1;

        // Picks the stance frame that matches the starting barrel angle.
        refreshAnimation();
    }
    public int action;

    /**
     * Runs one physics frame: the frame is animated, tilt is refreshed, velocity is accelerated
     * and clamped, walls are checked, the position is moved and the tank is settled on the floor.
     */
    public final void update() {
        advanceFrame();
        updateTilt(mirrorFlags);
        // The step uses the velocity from before this frame's acceleration, so the change in speed
        // shows up one frame later.
        stepX = velX;
        stepY = velY;
        {
            velX += accelX;
            if ((accelX > 0) && (velX > maxVelX)) {
                velX = maxVelX;
            }
            // When accelerating in the negative direction, maxVelX acts as the lower bound.
            if ((accelX < 0) && (velX < maxVelX)) {
                velX = maxVelX;
            }
            velY += accelY;
            if ((accelY > 0) && (velY > maxVelY)) {
                velY = maxVelY;
            }
            if ((accelY < 0) && (velY < maxVelY)) {
                velY = maxVelY;
            }
        }
        // Wall checks run on the pending step before it is added to the position.
        checkWallLeft(canvas.tileRenderer, 0);
        checkWallRight(canvas.tileRenderer, 0);
        posX += stepX;
        posY += stepY;
        landOnFloor(canvas.tileRenderer);
    }

    /*================================================*
     * 更新倾角与朝向对应的帧 *
     *================================================*/
    public final void updateTilt(int dir) {
        // Frame 18 is the destruction frame set in onHit, and a destroyed tank keeps it unchanged.
        if (frameNumber == 18) {
            return;
        }
        state[2] = battle.computeSlope(posX, posY, dir);
        state[0] = state[2];
        if (spriteId == 0) {
            heightOffset = -state[0];
        } else {
            heightOffset = 0;
        }
        // For example, a slope of -30 gives -30 / 30 = -1. A slope between -25 and 25 counts as
        // flat.
        if (Math.abs(state[0]) > 25) { // 倾角较大时只取方向 -1,+1
            state[2] = (state[2] / Math.abs(state[0]));
        } else {// 视为水平
            state[2] = 0;
        }
        // Frames are rebuilt only when the tilt direction changes, so the walk animation is not
        // restarted on every frame.
        if (state[2] != state[3]) {
            // Keeps the walk half (0 or 3) and the stance from the current frame. For example,
            // frame 10 gives 10 % 6 / 3 * 3 = 3, plus the stance. The result is then moved into
            // tilt group 0, 6 or 12.
            int old = frameNumber % 6 / 3 * 3 + stanceIndex();
            if (state[2] == 0) { // 方向 0
                setFrame(0 + old | dir);
            } else if (state[2] == 1) { // 方向 1
                setFrame(6 + old | dir);
            } else if (state[2] == -1) { // 方向 -1
                setFrame(12 + old | dir);
            }
            state[3] = state[2];
        }
    }

    /**
     * Called per frame. A planned shot is first turned into the shared bulletData. Then, if this
     * tank owns the data, one round of bullets spawns every other frame until slot 25 reaches
     * zero. Last, a tank that has fallen off the map is released.
     */
    public final void act() {
        // A negative entry means this unit has been released, so it does nothing.
        if (BattleScene.unitState[0][unitIndex] < 0) {
            return;
        }
        if (planned) {
            BattleScene.transitionActive = false;
            // The teleport item replaces the weapon with one special bullet (info 28) and costs no
            // state[4] or movement.
            if (state[12] == 4) {// 瞬移道具：发射一枚特殊炮弹
                state[12] = -1;
                bulletData[INDEX_BULLET_ID] = 4;
                bulletData[INDEX_BULLET_INFO] = 28 | mirrorFlags;
                bulletData[INDEX_LEFT_BULLET_COUNT] = 1;
                bulletData[25] = 1;
                bulletData[22] = 1;
                bulletData[23] = 1;
                bulletData[24] = 0;
            } else {
                bulletData[INDEX_BULLET_ID] = 4;
                // Weapon state[11] selects bullet info, rounds and bullets per round from
                // unitData. Slot 23 counts every bullet still to spawn, and 24 is half of that.
                // For example, 3 rounds of 2 give 23 = 6 and 24 = 3.
                bulletData[INDEX_BULLET_INFO] = unitData[spriteId][6 + state[11]] | mirrorFlags;
                bulletData[INDEX_LEFT_BULLET_COUNT] = unitData[spriteId][12 + state[11]];
                bulletData[25] = bulletData[INDEX_LEFT_BULLET_COUNT];
                bulletData[22] = unitData[spriteId][15 + state[11]];
                bulletData[23] = bulletData[22] * bulletData[INDEX_LEFT_BULLET_COUNT];
                bulletData[24] = bulletData[23] / 2;

                // Charges the weapon cost against the turn clock. With turnTimer 20, cost 5 and
                // weapon 0, state[4] gains 15 and movement gains 5 + 10 = 15.
                int cost = unitData[spriteId][9 + state[11]];
                addFuel(BattleScene.turnTimer - cost);
                addMovement(cost + (30 - BattleScene.turnTimer + (50 * state[11])));
                // Weapon 2 freezes the tank, shows its message once, and for sprite 1 stores a
                // predicted landing point in slots 26 and 27.
                if (state[11] == 2) {
                    frozen = true;
                    if (!BattleScene.showDriveOver) {
                        BattleScene.showDriveOver = true;
                        BattleScene.messageX = posX;
                        BattleScene.messageY = posY - (20 << 10);
                        BattleScene.messageAnim = 0;
                    }
                    if (spriteId == 1) { // 预测落点
                        predictLanding();
                    }
                }
            }

            bulletData[INDEX_NX] = muzzleCoord(0);
            bulletData[INDEX_NY] = muzzleCoord(1);
            // These match the simulation in predictLanding and isPathClear: balance << 5
            // horizontally and 1460 per step vertically.
            bulletData[8] = BattleScene.balance * 32;
            bulletData[9] = 5 * 292;
            bulletData[INDEX_MAX_VX] = 20 << 20;
            bulletData[INDEX_MAX_VY] = 20 << 20;

            // nextInt() % 5 gives values from -4 to 4. They are used as per-bullet vertical
            // offsets for six-round shots.
            for (int r = 0; r < 6; r++) {
                bulletData[16 + r] = GameMIDlet.random.nextInt() % 5;
            }

            // Equals state[5] for powers 0 to 20.
            bulletData[INDEX_SPEED] = 20 * state[5] / 20;
            bulletData[INDEX_ANGLE] = state[1] + state[0] + heightOffset;

            bulletData[INDEX_OWNER] = unitIndex;
            bulletData[INDEX_OWNER_X] = posX;
            bulletData[INDEX_OWNER_Y] = posY;
            bulletData[15] = flags;

            planned = false;
            frozen = true;

            // Keeps the fired power in state[6] and clears the charge, so charging does not
            // continue into the next turn.
            state[6] = state[5];
            state[5] = 0;
        }

        // Only the tank whose index is in slot 12 spawns, so other tanks sharing bulletData never
        // fire its bullets.
        if (bulletData[25] > 0 && unitIndex == bulletData[INDEX_OWNER]) {
            if (GameCanvas.frameCount%2==0)
            {
                // Each copy is taken after earlier iterations decremented slot 23, so every bullet
                // sees its own remaining count.
                for (int i = 0; i < bulletData[22]; i++) {
                    int[] newBulletData = new int[DATA_LENGTH];
                    System.arraycopy(bulletData, 0, newBulletData, 0, DATA_LENGTH);
    
                    int speed = newBulletData[INDEX_SPEED];
                    int angle = newBulletData[INDEX_ANGLE];
                    {
                        // The top byte of the bullet info holds the flag bits. A set sign bit
                        // means the shot faces left, so the horizontal direction is negated.
                        int flipHorizontal = newBulletData[INDEX_BULLET_INFO] & (~0xffffff);
                        int randA = flipHorizontal == 0 ? 1 : -1;
                        // Above 90 degrees the shot goes backwards: the horizontal direction and
                        // the mirror bit are both flipped.
                        if (angle > 90) {
                            randA = -randA;
                            newBulletData[INDEX_BULLET_INFO] ^= 0x80000000;
                        }
                        // Spreads three-bullet rounds by six degrees per remaining count. For
                        // example, counts 3, 2 and 1 shift the angle by -12, -6 and 0.
                        if (newBulletData[22] == 3) {
                            angle += (1 - newBulletData[23]) * 6;
                            newBulletData[INDEX_NY] += 1 - newBulletData[23] * 2048;
                        }
                        // The speed and angle slots now hold velocity components. y is negated
                        // because up is negative on screen.
                        newBulletData[INDEX_SPEED] = speed * GameMIDlet.cosValue(angle) * randA;
                        newBulletData[INDEX_ANGLE] = -speed * GameMIDlet.sinSigned(angle);
                    }
    
                    // For six-round weapons the remaining count, 1 to 6, selects random slot 16 to
                    // 21, which nudges the vertical velocity.
                    if (newBulletData[INDEX_LEFT_BULLET_COUNT] == 6) {
                        int rate = newBulletData[16 + newBulletData[23] - 1];
                        newBulletData[INDEX_ANGLE] += rate * 139;
                    }
    
                    Projectile bullet = (Projectile) BattleScene.acquireUnit(newBulletData[INDEX_BULLET_ID]);
                    bullet.shoot(newBulletData);
    
                    // The bullet spawned when the count passes the midpoint in slot 24 is handed
                    // to selectUnit. For example, with 6 bullets and slot 24 = 3, it is the fourth
                    // one.
                    if (newBulletData[23] - 1 == newBulletData[24]) {
                        BattleScene.selectUnit(bullet, 1);
                    }
                    bulletData[23]--;
                }
                bulletData[25]--;
    
                GameMIDlet.playSound(1, 250);
            }
            
        }
        // More than 16 pixels below the map bottom. If this tank is the selected unit, the outcome
        // check starts before it is released.
        if ((posY >> 10) > (BattleScene.mapHeight >> 10) + 16) {
            if (BattleScene.selectedUnit == this) {
                battle.beginOutcomeCheck();
            }
            BattleScene.releaseUnit(unitIndex);
        }
    }

    /**
     * Keeps the tilt group and walk half and replaces the stance. For example, frame 16 becomes 12
     * + 3 + stanceIndex().
     */
    public final void refreshAnimation() {
        int old = frameNumber;
        old = (old / 6) * 6 + (old % 6) / 3 * 3 + stanceIndex();
        setFrame(old | mirrorFlags);
    }

    /**
     * Maps the barrel angle to one of three stances: above 68 gives 2, above 23 gives 1, otherwise
     * 0. For example, angle 45 gives 1. Sprite 2 always uses stance 1.
     */
    public final int stanceIndex()
    {
        if (spriteId == 2)
        {
            return 1;
        }
        else
        {
            int existFrame = 0;
            if (state[1] > 68)
            {
                existFrame = 2;
            }
            else if (state[1] > 23)
            {
                existFrame = 1;
            }
            return existFrame;
        }
    }

    /**
     * Clears per-turn flags and the static Projectile.activeCounts, so calling it affects every
     * projectile type.
     */
    public final void resetTurn() {
        state[5] = 0;
        frozen = false;
        targets[2] = -1;
        moving = false;
        aiDecided = false;

        Projectile.activeCounts[0] = 0;
        Projectile.activeCounts[1] = 0;
        Projectile.activeCounts[2] = 0;
    }

    private void handleKey() {
        // Input is only handled while the canvas is in state 10.
        if (canvas.state != 10) {
            return;
        }
        // Phase 6 is the item menu. Key 64 closes it, and keys 512, 1024 and 2048 take items from
        // slots 0, 1 and 2 and empty the slot.
        if (BattleScene.phase == 6) {
            switch (canvas.keyCode) {
                case 64:
                    BattleScene.phase = 0;
                    break;
                case 512:
                    state[12] = skillSlots[0];
                    skillSlots[0] = -1;
                    break;
                case 1024:
                    state[12] = skillSlots[1];
                    skillSlots[1] = -1;
                    break;
                case 2048:
                    state[12] = skillSlots[2];
                    skillSlots[2] = -1;
                    break;
            }
            canvas.resetInput();
            // state[12] was set to -1 when the menu opened, so an empty slot or another key
            // applies nothing.
            if (state[12] >= 0) {
                applySkill();
            }
            return;
        } 
        else {
            switch (canvas.keyCode) {
                // The first press while facing the other way only turns the tank, and later
                // presses walk. Walking needs state[4] above 0, otherwise a notice is shown for 20
                // ticks.
                case 1:
                case 4096:
                    if (onGround) {
                        if (mirrorFlags == 0) {
                            velX = 0;
                            updateTilt(0x80000000);
                            setFrame(frameNumber | 0x80000000);
                            return;
                        } else {
                            if (state[4] <= 0) {
                                velX = 0;
                                BattleScene.showNotice = true;
                                BattleScene.messageTimer = 20;
                            } else {
                                walkBack();
                            }
                            return;
                        }
                    } else {
                        velX = 0;
                    }
                    return;
                case 2:
                case 16384:
                    if (onGround) {
                        if (mirrorFlags != 0) {
                            velX = 0;
                            updateTilt(0);
                            setFrame(frameNumber);
                            return;
                        } else {
                            if (state[4] <= 0) {
                                velX = 0;
                                BattleScene.showNotice = true;
                                BattleScene.messageTimer = 20;
                            } else {
                                walkForward();
                            }
                            return;
                        }
                    } else {
                        velX = 0;
                    }
                    return;
                // Each step is clamped to the sprite's maximum angle. A tap moves 1 and a held key
                // moves 3 per frame.
                case 4:
                case 1024:
                    if (chargeCount == 0) {
                        state[1] += 3;
                    } else {
                        state[1] += 1;
                    }
                    state[1] = Math.min(state[1],
                            unitData[spriteId][1]);
                    refreshAnimation();
                    velX = 0;
                    chargeCount = 0;
                    return;
                case 8:
                case 65536:
                    if (chargeCount == 0) {
                        state[1] -= 3;
                    } else {
                        state[1] -= 1;
                    }
                    state[1] = Math.max(state[1],
                            unitData[spriteId][0]);
                    refreshAnimation();
                    velX = 0;
                    chargeCount = 0;
                    return;
                // Charging needs state[4] at least the current weapon's cost. Power rises by one
                // per frame, and at 20 the shot is planned and the tank frozen without waiting for
                // release.
                case 16:
                case 8192:
                    velX = 0;
                    if (state[4] >= unitData[spriteId][9 + state[11]]) {
                        BattleScene.transitionActive = true;
                        state[5]++;
                        if (state[5] >= 20) {
                            state[5] = 20;
                            if (!planned) {
                                frozen = true;
                                planned = true;
                            }
                        }
                    } else {
                        BattleScene.showNotice = true;
                        BattleScene.messageTimer = 20;
                    }
                    return;
                case 64:
                    velX = 0;
                    canvas.resetInput();
                    state[12] = -1;
                    BattleScene.phase = 6;
                    return;
                case 128:
                {
                    skipTurn();
                }
                return;
                // Switches only on the first frame of a press. It tries the next weapon, then the
                // one after, then the current one, and takes the first that state[4] can afford.
                // For example, from weapon 2 it checks 0, 1, 2.
                case 512:
                    velX = 0;
                    // 松开按键后再次按下才切换武器
                    if (chargeCount > 0) {
                        chargeCount = 0;
                        for (int i = 0; i < 3; i++) {
                            if (state[4] >= unitData[spriteId][9 + ((state[11] + i + 1) % 3)]) {
                                state[11] = state[11] + i + 1;
                                state[11] = state[11] % 3;
                                break;
                            }
                        }
                    }
                    return;
                default:
                    velX = 0;
                    chargeCount++;
                    // Releasing fire after charging plans the shot, which act() then fires.
                    if (state[5] > 0 && !planned) {
                        planned = true;
                    }
                    // Frames 3 to 5 of each group of six are walking frames. Stopping returns to
                    // the standing frame with the current stance.
                    if (((flags & 0xffffff) % 6) > 2 && ((flags & 0xffffff) % 6) < 6) {// walking
                                                                            // frame
                        setFrame(((flags & 0xffffff) / 6 * 6) + stanceIndex() | mirrorFlags);
                    }
                    return;
            }
        }
    }

    /**
     * Velocity and the walking frame are set only when starting, so an ongoing walk cycle is not
     * restarted. Each call spends one point of state[4] and never goes below zero.
     */
    private void walkBack() {
        if (((frameNumber % 6) < 3) || velX == 0) {
            velX = (-2 << 10);
            setFrame(((frameNumber / 6) * 6) + 3 + stanceIndex() | 0x80000000);
        }
        state[4]--;
        if (state[4] < 0) {
            state[4] = 0;
        }
    }

    private void walkForward() {
        if (((frameNumber % 6) < 3) || velX == 0) {
            velX = (2 << 10);
            setFrame(((frameNumber / 6) * 6) + 3 + stanceIndex());
        }
        state[4]--;
        if (state[4] < 0) {
            state[4] = 0;
        }
    }

    /**
     * Steps a shot from the muzzle with the current angle and power, using the same gravity and
     * caps as spawned bullets, and stores where it stops in bulletData slots 26 and 27.
     */
    private void predictLanding() {
        int gravity = BattleScene.balance << 5;
        int airBraking = 0;
        int maxVX = 20 << 20;
        int maxVY = 20 << 20;
        int maxVXAir = 0;
        int g2 = 0;
        int maxVYAir = 0;

        int nx = muzzleCoord(0);
        int ny = muzzleCoord(1);
        int vx, vy;
        {
            int dx = 1;
            int dy = 1;
            if (mirrorFlags == 0) {
                dx = 1;
            } else {
                dx = -1;
            }
            int ra = state[1] + state[0];
            // Negative angles take the sine of the absolute value with the y direction reversed,
            // and angles above 90 reverse x.
            if (ra > 90) {
                dx = -dx;
            } else if (ra < 0) {
                dy = -1;
            }
            vx = GameMIDlet.cosValue(ra);
            vx *= state[5] * dx;
            vy = GameMIDlet.sinSigned(Math.abs(ra));
            vy *= -state[5] * dy;
        }

        // When randomInt(3) is above zero, terrain ends the path; otherwise only the map's left,
        // right and bottom edges do.
        final boolean StopAtTerrain = GameMIDlet.randomInt(3) > 0;

        while (true) {
            // 速度较大时分多步检测
            int N = 1;
            if ((vx > +(1 << 14)) || (vy > +(1 << 14))) {
                N = 4;
            } else
            {
                if ((vx > +(1 << 13)) || (vy > +(1 << 13))) {
                    N = 2;
                }
            }
            for (int r = 0; r < N; r++) {
                nx += vx / N;
                ny += vy / N;
                if (
                    (nx < 0) || (ny > BattleScene.mapHeight)
                    || (nx > BattleScene.mapWidth)
                    || (StopAtTerrain && battle.isBlockedArea(null, nx >> 10, ny >> 10, 8, 4))
                ) {
                    // 保存此次预知的目标场地坐标
                    bulletData[26] = nx;
                    bulletData[27] = ny;
                    return;
                }
            }
            // The loop exits only through the return above. vy grows by 1460 each step up to a
            // positive cap, so the path always falls past mapHeight.
            vx += gravity;
            vy += 1460;
            if (vy > +maxVY) {
                vy = maxVY;
            }
            if ((gravity > 0) && (vx > +maxVX)) {
                vx = +maxVX;
            }
            if ((gravity < 0) && (gravity < -maxVX)) {
                vx = -maxVX;
            }
        }
    }

    /**
     * Returns the unused clock as state[4] and credits 30 - turnTimer of movement before ending
     * the turn.
     */
    public final void skipTurn() {
        addFuel(BattleScene.turnTimer);
        addMovement(30 - BattleScene.turnTimer);
        finishTurn();
        BattleScene.stateTimer = 0;
    }

    /**
     * An airborne, falling tank starts the outcome check. Otherwise the round counters are
     * refilled for the current weapon, using the count already in slot 2.
     */
    public final void prepareStrike() {
        if (!onGround && velY > 0) {
            battle.beginOutcomeCheck();
        } else {
            bulletData[25] = unitData[spriteId][12 + state[11]];
            bulletData[22] = unitData[spriteId][15 + state[11]];
            bulletData[23] = bulletData[22] * bulletData[INDEX_LEFT_BULLET_COUNT];

            state[12] = -1;
        }
    }

    /**
     * One AI frame: the barrel keeps turning, or the AI picks an action and carries it out.
     */
    private void aiMove() {
        if (moving) {
            // Turns the barrel 3 degrees per frame and snaps when within 4. Then it plans the shot
            // that act() fires.
            if (Math.abs(state[1] - targets[3]) < 4) {
                state[1] = targets[3];
                planned = true;
                moving = false;
            } else if (state[1] > targets[3]) {
                state[1] -= 3;
            } else if (state[1] < targets[3]) {
                state[1] += 3;
            }
            refreshAnimation();
            return;
        }
        action = chooseAction();
        switch (action) {
            case 1:
                // Picks the costliest weapon state[4] can pay for. At the middle cost it picks
                // randomly between weapons 0 and 1, and if nothing is affordable it skips the
                // turn.
                if (state[4] >= unitData[spriteId][11]) {
                    state[11] = 2;
                    planMove();
                } else if (state[4] >= unitData[spriteId][10]) {
                    state[11] = GameMIDlet.randomInt(2);
                    planMove();
                } else if (state[4] >= unitData[spriteId][9]) {
                    state[11] = 0;
                    planMove();
                } else {
                    skipTurn();
                }
                break;
            case 2:
                skipTurn();
                break;
            case 3:
                // Walks one step per frame while the countdown lasts and the path ahead is clear.
                // Otherwise it stops, restores the standing frame and ends the walk.
                if (--targets[1] > 0 && canWalkAhead()) {
                    if (mirrorFlags == 0) {
                        walkForward();
                    } else {
                        walkBack();
                    }
                } else {
                    velX = 0;
                    if (((flags & 0xffffff) % 6) > 2 && ((flags & 0xffffff) % 6) < 6) {
                        setFrame(((flags & 0xffffff) / 6 * 6) + stanceIndex() | mirrorFlags);
                    }
                    targets[1] = -1;
                }
                break;
            case 4:
                {
                    velX = 0;
                    int flip = mirrorFlags ^ 0x80000000;
                    updateTilt(flip);
                    setFrame(frameNumber | flip);
                }
                break;
            case 5:
                applySkill();
                break;
        }
    }

    /**
     * Aims at the unit in targets[2], which chooseAction must have set. It picks a barrel angle
     * and searches the power that hits, then adds jitter and sets moving so aiMove turns the
     * barrel.
     */
    private void planMove() {
        Tank tank = (Tank) BattleScene.units[targets[2]];
        int dir[] = new int[2];
        boolean happy = true;
        int minOmega = unitData[spriteId][0];
        int maxOmega = unitData[spriteId][1];
        int aimCount = 0;
        while (happy) {
            aimCount++;
            int minStrength = 1;
            int maxStrength = 20;
            // A target more than 40 pixels above draws the angle from the upper half of the range,
            // and 20 to 40 pixels above from the upper three quarters. For example, a range of 20
            // to 80 gives 50 to 79 for a high target.
            if (tank.posY + (40 << 10) < posY) { // High enemy
                targets[3] = minOmega + (maxOmega - minOmega) / 2 + GameMIDlet.randomInt((maxOmega - minOmega) / 2);
            } else if (
            tank.posY + (20 << 10) < posY
            ) {
                targets[3] = minOmega + (maxOmega - minOmega) / 4 + GameMIDlet.randomInt((maxOmega - minOmega) * 3 / 4);
            } else {
                targets[3] = minOmega + GameMIDlet.randomInt(maxOmega - minOmega);
            }
            int reallyDeltaAngle = targets[3] + state[0] + heightOffset;

            // 二分查找能命中目标的力度
            for (int t, s; minStrength < maxStrength;) {
                t = (minStrength + maxStrength) / 2;
                s = 20 * t / 20;
                if (isPathClear(tank.posX, tank.posY, reallyDeltaAngle, s, dir)) {
                    state[5] = t;
                    happy = false;
                    break;
                }
                if (dir[0] < 0) {
                    minStrength = t + 1;
                } else {
                    maxStrength = t - 1;
                }
            }
            // After more than 20 angle tries it gives up and uses a random power.
            if (aimCount > 20) {
                state[5] = GameMIDlet.randomInt(20);
                happy = false;
            }
        }
        // A teleport shot only needs to land somewhere useful, so both angle and power are
        // randomized. Normal shots get ±2 power, clamped to 1..20.
        if (state[12] == 4) { // 瞬移道具
            state[1] += 4 - GameMIDlet.randomInt(8);
            state[5] = 10 + GameMIDlet.randomInt(10);
        } else {
            state[5] += 2 - GameMIDlet.randomInt(4);
            state[5] = Math.min(state[5], 20);
            state[5] = Math.max(state[5], 1);
        }
        // 记录目标坐标
        bulletData[26] = tank.posX;
        bulletData[27] = tank.posY;

        moving = true;
    }

    /**
     * Simulates the shot and returns true once it enters a box around the target: 12 pixels either
     * side, from 12 above to 6 below. On a miss, dir[0] is 1 if the shot landed beyond the target
     * in the facing direction and -1 if short, and dir[1] is 1 if below, -1 if above.
     */
    private boolean isPathClear(int tankX, int tankY, int reallyDeltaAngle, int strength, int dir[] ) {
        int deltaStrength = 0;
        int hitX1 = tankX - (12 << 10);
        int hitX2 = tankX + (12 << 10);
        int hitY = tankY - (12 << 10);
        int hitYMax = tankY + (6 << 10);

        int gravity = BattleScene.balance << 5;
        int airBraking = 0;
        int maxVX = 20 << 20;
        int maxVY = 20 << 20;
        int maxVXAir = 0;
        int g2 = 0;
        int maxVYAir = 0;
        int nx = muzzleCoord(0);
        int ny = muzzleCoord(1);
        int vx, vy;
        {
            int dx = 1;
            int dy = 1;

            if (mirrorFlags == 0) {
                dx = 1;
            } else {
                dx = -1;
            }
            if (reallyDeltaAngle > 90) {
                dx = -dx;
            } else if (reallyDeltaAngle < 0) {
                dy = -1;
            }
            vx = dx * GameMIDlet.cosValue(reallyDeltaAngle) * strength;
            vy = -dy * GameMIDlet.sinSigned(Math.abs(reallyDeltaAngle)) * strength;
        }
        final boolean StopAtTerrain = GameMIDlet.randomInt(3) > 0;

        while (true) {
            int N = 1;
            if ((vx > +(1 << 14)) || (vy > +(1 << 14))) {
                N = 4;
            } else
            {
                if ((vx > +(1 << 13)) || (vy > +(1 << 13))) {
                    N = 2;
                }
            }
            for (int t = 0; t < N; t++) {
                nx += vx / N;
                ny += vy / N;
                // 进入目标周围的命中范围则成功
                if (
                    (nx > hitX1) && (nx < hitX2)
                    && (ny > hitY) && (ny < hitYMax)
                ) {
                    return true;
                }
                // 判定是否到达场地边界 或 地形表面，到达则没有达成瞄准条件，结束检查
                if (
                    (nx < 0) || (ny > BattleScene.mapHeight)
                    || (nx > BattleScene.mapWidth)
                    || (StopAtTerrain && battle.isBlockedArea(null, nx >> 10, ny >> 10, 8, 4))
                ) {
                    // 记录落点相对目标的方向
                    if (mirrorFlags == 0) {
                        dir[0] = (nx > tankX) ? 1 : -1;
                    } else {
                        dir[0] = (nx < tankX) ? 1 : -1;
                    }
                    dir[1] = (ny > tankY) ? 1 : -1;
                    return false;
                }
            }
            vx += gravity;
            vy += 1460;
            if (vy > +maxVY) {
                vy = maxVY;
            }

            if ((gravity > 0) && (vx > +maxVX)) {
                vx = +maxVX;
            }
            if ((gravity < 0) && (gravity < -maxVX)) {
                vx = -maxVX;
            }
        }
    }

    /**
     * A walk in progress continues. Otherwise weight 0 to 19 (once until reset) tries an item, and
     * any other weight below 80 moves, turns or fires. The remaining weights return 0, which does
     * nothing this frame.
     */
    private final int chooseAction() {
        if (action == 3 && targets[1] > 0) {
            return action;
        }
        int weight = GameMIDlet.randomInt(100);
        int minEnergy = unitData[spriteId][9];
        if (weight < 20 && !aiDecided) {
            aiDecided = true;
            // 根据生命和燃料选择要使用的道具
            int gemMinHealth = (unitData[spriteId][5] * 60 / 100);
            int gemAverageHealth = (unitData[spriteId][5] * 40 / 100);
            int skillIndex = -1;
            if (state[7] < gemAverageHealth) { // 恢复100点生命
                skillIndex = 1;
            } else if (state[7] < gemMinHealth) { // 恢复50点生命
                skillIndex = 0;
            } else if (state[4] < minEnergy) { // 恢复燃料
                skillIndex = 2;
            } else {
                int ra = GameMIDlet.randomInt(100);
                if (ra < 40) { // 连续攻击两次
                    skillIndex = 3;
                } else if (ra < 80) { // 免受物理伤害
                    skillIndex = 5;
                } else if (ra < 100) { // 瞬移
                    skillIndex = 4;
                }
            }
            // 持有该道具则使用并清空该栏位
            for (int r = 0; r < 3; r++) {
                if (skillSlots[r] == skillIndex) {
                    state[12] = skillIndex;
                    skillSlots[r] = -1;
                    return 5;
                }
            }
            return 0;
        } else if (weight < 80) {
            aiDecided = false;
            // After a hit, the AI walks 2 to 7 steps. If the shooter is within 50 pixels and in
            // front, it turns first so the walk moves away.
            if (targets[0] >= 0) {
                targets[1] = 2 + GameMIDlet.randomInt(6);
                int aimX = BattleScene.units[targets[0]].posX;
                if (
                    Math.abs(posX - aimX) < (50 << 10)
                    && ((posX < aimX && mirrorFlags == 0) || (posX > aimX && mirrorFlags != 0))
                ) {
                    int flip = mirrorFlags ^ 0x80000000;
                    updateTilt(flip);
                    setFrame(frameNumber | flip);
                }
                targets[0] = -1;
                return 3;
            }
            if (state[4] < minEnergy) {
                return 2;
            } else if (targets[2] < 0) {
                // Mode 0 picks the enemy nearest in x, and mode 1 the enemy with least life.
                targets[2] = findNearestEnemy(GameMIDlet.randomInt(2));
            }
            // A live target behind the tank makes it turn (action 4); otherwise it fires (action
            // 1).
            if (
                BattleScene.unitState[0][targets[2]] >= 0
                && ((posX > BattleScene.units[targets[2]].posX && mirrorFlags == 0)
                || (posX < BattleScene.units[targets[2]].posX && mirrorFlags != 0))
            ) {
                return 4;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Probes two pixels ahead in the facing direction. It is true only with no wall and with
     * ground present.
     */
    private boolean canWalkAhead() {
        boolean wallAhead;
        boolean groundAhead;
        if (mirrorFlags == 0) {
            wallAhead = checkWallRight(
                canvas.tileRenderer,
                +(4 << 9)
            );
            groundAhead = checkGround(
                canvas.tileRenderer,
                +(4 << 9)
            );
        } else {
            wallAhead = checkWallLeft(
                canvas.tileRenderer,
                -(4 << 9)
            );
            groundAhead = checkGround(
                canvas.tileRenderer,
                -(4 << 9)
            );
        }
        return (!wallAhead && groundAhead);
    }

    /**
     * Skips released slots and units whose unitState[1] entry equals this tank's owner. Ties keep
     * the first found, and if none qualifies it returns unit 0.
     */
    private int findNearestEnemy(int mode) {
        int u = 0;
        int minCriterion = Integer.MAX_VALUE;
        for (int r = 0; r < BattleScene.unitCount; r++) {
            if (
                BattleScene.unitState[0][r] >= 0
                && BattleScene.unitState[1][r] != state[9]
            ) {
                Tank unit = (Tank) BattleScene.units[BattleScene.unitState[0][r]];
                int criterion;
                if (mode == 0) {
                    criterion = Math.abs(posX - unit.posX);
                } else {
                    criterion = unit.state[7];
                }
                if (criterion < minCriterion) {
                    minCriterion = criterion;
                    u = BattleScene.unitState[0][r];
                }
            }
        }
        return u;
    }

    /**
     * Owner 0 takes keys and every other owner runs the AI.
     */
    public final void control() {
        if (frozen) {
            return;
        }
        if (state[9] == 0) {
            handleKey();
        } else {
            aiMove();
        }
    }

    /**
     * Stops the tank, returns it to standing and drops any charge before the outcome check.
     */
    public final void finishTurn() {
        velX = 0;
        if (((flags & 0xffffff) % 6) > 2 && ((flags & 0xffffff) % 6) < 6) {
            setFrame(((flags & 0xffffff) / 6 * 6) + stanceIndex() | mirrorFlags);
        }

        state[5] = 0;
        planned = false;
        // A charge cut short by the clock is not fired, so act does not show the map again.
        BattleScene.transitionActive = false;
        battle.beginOutcomeCheck();
    }

    /**
     * state[12] must already hold an item row. Items 0 and 2 are cleared at once, and item 1 heals
     * and then ends the turn. Item 5 records the round for onHit, while 3 and 4 stay in state[12]
     * for later code.
     */
    public final void applySkill() {
        BattleScene.phase = 0;
        if (!BattleScene.showItem) {
            BattleScene.showItem = true;
            BattleScene.messageX = posX;
            BattleScene.messageY = posY;
            BattleScene.messageAnim = 0;
        }

        // Column 1 goes to movement, column 3 to state[4] and column 2 heals. For example, item 0
        // heals 50.
        addMovement(INIT_UNIT_INFO[state[12]][1]);
        addFuel(INIT_UNIT_INFO[state[12]][3]);
        int amend = INIT_UNIT_INFO[state[12]][2];
        if (amend != 0)
        {
            applyEffect(7, amend);
        }
        if (state[12] != 0 && state[12] != 2)
        {
            if (state[12] == 5)
            {
                lastTurn = BattleScene.roundNumber;
            }
            else if (state[12] == 1)
            {
                skipTurn();
                state[12] = -1;
            }
        }
        else
        {
            state[12] = -1;
        }
    }

    /**
     * Adds the column-0 value of each item still held to saved value 2.
     */
    public final void grantRewards() {
        for (int n = 0; n < skillSlots.length; n++) {
            if (skillSlots[n] >= 0) {
                GameMIDlet.setSaveValue(2, GameMIDlet.getSaveValue(2) + INIT_UNIT_INFO[skillSlots[n]][0]);
            }
        }
    }

    /**
     * Records the shooter for the AI. Bullet type 8 gives its damage to the shooter as life, but a
     * hit on its own shooter does nothing. Returns true only when that transfer happened.
     */
    public final boolean onHit(Projectile bullet) {
        targets[0] = bullet.slot;
        int damage = bullet.proximityWeight(this);
        boolean gotEffect = false;

        if (damage > 0) {
            if (
                bullet.typeIndex == 8
                && BattleScene.unitState[0][bullet.slot] >= 0
            ) {
                if (bullet.slot == unitIndex) {
                    return false;
                }
                Tank shooter = (Tank) BattleScene.units[bullet.slot];
                shooter.applyEffect(7, damage);
                gotEffect = true;
            }
            // 免伤道具生效的回合不受伤害
            if (state[12] == 5 && lastTurn == BattleScene.roundNumber) {
                if (!BattleScene.showDefend) {
                    BattleScene.showDefend = true;
                    BattleScene.messageAnim = 0;
                    BattleScene.messageX = posX;
                    BattleScene.messageY = posY - (20 << 10);
                }
            } else {
                // 玩家坦克受到的伤害累计
                if (state[9] == 0) {
                    score += damage;
                } // 扣除生命
                applyEffect(7, -damage);

                // At zero life the tank takes frame 18, is released and spawns a flash from pool
                // type 5.
                if (state[7] <= 0) {
                    state[7] = 0;

                    GameMIDlet.playSound(3, 200);

                    int frame = 18;
                    frame = frame | mirrorFlags;
                    setFrame(frame);
                    BattleScene.releaseUnit(unitIndex);
                    Projectile flash = (Projectile) BattleScene.acquireUnit(5);
                    if (flash != null) {
                        flash.launch(posX, posY, 8);
                    }
                }
            }
        }
        return gotEffect;
    }

    /**
     * Capped at unitData column 2. Negative amounts have no lower bound here.
     */
    public final void addFuel(int amount)
    {
        state[4] += amount;
        state[4] = Math.min(state[4], unitData[spriteId][0 + 2]);
    }

    /**
     * The running total, not the amount, is added to totalDistance. For example, two calls of 10
     * add 10 and then 20, which is 30 in total.
     */
    public final void addMovement(int amount) {
        state[15] += amount;
        if (state[9] == 0) {
            totalDistance += state[15];
        }
    }

    /**
     * The number counts up by a tenth of the pending total per frame (at least 1), then holds for
     * 10 frames while rising 3 pixels per frame. For example, 45 shows 4, 8 … 44, then 45 after
     * clamping.
     */
    public final void render ( Graphics g , int cx , int cy )
    {
        super.render(g, cx, cy);
        if ( damageTimer > 0 )
        {
            int step = pendingDamage / 10;
            if ( shownDamage < pendingDamage )
            {
                if (step>0)
                {
                    shownDamage += step;
                }
                else
                {
                    shownDamage++;
                }
            }
            else
            {
                damageTimer--;
            }
            shownDamage = Math.min(shownDamage, pendingDamage);
            int vx;
            int vy;
            vx = (nextAttackCoord(0) >> 10) - cx;
            vx += 6;
            vy = ( posY >> 10 ) - cy;
            vy -= 30;
            vy -= (10 - damageTimer) * 3;
            BattleScene.drawNumber( g, shownDamage, vx, vy, isHeal, isDamage, false );
            if (damageTimer == 0)
            {
                pendingDamage = shownDamage = 0;
            }
        }
    }

    /**
     * Every call restarts the display timer and adds to the shown amount. For status 7, life is
     * clamped between 0 and unitData column 5. For status 4, the amount added comes from the
     * current item row, and value only affects the display.
     */
    public final void applyEffect(int statusEffect, int value) {
        damageTimer = 10;
        pendingDamage += Math.abs(value);
        if ( statusEffect == 7 )
        {
            state[7] += value;
            if (value > 0)
            {
                isHeal = true;
                isDamage = false;
                state[7] = Math.min(state[7], unitData[spriteId][5]);
            }
            else if ( value < 0 )
            {
                isHeal = false;
                isDamage = true;
                state[7] = Math.max(state[7], 0);
            }
        }
        else if ( statusEffect == 4 )
        {
            state[4] += INIT_UNIT_INFO[state[12]][3];
            state[4] = Math.min(state[4], unitData[spriteId][2]);
            isHeal = true;
            isDamage = false;
        }
    }

    /**
     * Returns fixed point but drops the position's sub-pixel fraction, because the offset is added
     * in whole pixels.
     */
    public final int muzzleCoord ( int axis )
    {
        int sign = 1;
        if ( axis == 0 && mirrorFlags != 0 )
        {
            sign = -1;
        }
        int p = (axis == 0) ? posX : posY;
        p >>= 10;
        p += MUZZLE_OFFSETS[(spriteId << 1) + axis][(frameNumber / 6 * 3) + stanceIndex()] * sign;
        p <<= 10;
        return p;
    }

    /**
     * Same conversion as muzzleCoord, using the frame stored in flags to choose the offset pair.
     */
    public final int nextAttackCoord ( int axis )
    {

        int sign = 1;
        if ( axis == 0 && mirrorFlags != 0 )// 如果是X，且是向左看
        {
            sign = -1;
        }
        int p = (axis == 0) ? posX : posY;
        p >>= 10;
        p += ATTACK_FRAME_OFFSETS[spriteId][((flags & 0xffffff) / 6 << 1) + axis] * sign;
        p <<= 10;
        return p;
    
    }

    static {
        // The first two bytes give the row count, then 18 two-byte values follow per row, read
        // with bytesToInt.
        byte[] data = GameMIDlet.readSectionBytes("/res/param.bin", 0);

        int unitDataNumber = GameMIDlet.bytesToInt(data, 0, 2);
        int offset = 2;
        unitData = new int[unitDataNumber][];
        for (int u = 0; u < unitDataNumber; u++) {
            unitData[u] = new int[18];
            for (int d = 0; d < 18; d++) {
                unitData[u][d] = GameMIDlet.bytesToInt(data, offset, 2);
                offset += 2;
            }
        }
    }

}
