/*
 * Runs one turn-based tank battle. It fills the active unit list from level data or at random,
 * orders the turns, pans a fixed-point camera, draws the map, units, HUD, dialog and floating
 * texts, and decides win or loss. create loads the tile map and returns a scene in phase 5.
 * loadGlobals must have run through every step before startLevel, because acquireUnit draws from
 * the pools it builds and render needs the font it loads. Each frame, update moves and acts every
 * visible unit, advances the phase state machine and steps the camera. render then paints from
 * that same shared static state.
 */
package game.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every field except levelCleared, menuDone and canvas is static. A scene made by create therefore
 * shares units, pools, camera and turn counters with any earlier one until reset and startLevel
 * overwrite them.
 */
public final class BattleScene {
    // 当前场景的地图
    public static TileMap tileMap;
    /**
     * Sprites indexed by unit type. loadGlobals fills the entries listed in sceneAssets, and
     * loadUnitPool hands each one to canvas.createUnit.
     */
    public static Sprite[] unitTypes = new Sprite[11];
    // 按类型预先创建的单位对象池
    public static Unit[][] unitPools = new Unit[11][];
    // 实体列表，存放活动单位
    public static Unit[] units = new Unit[40];
    /**
     * Scratch permutation of slot indexes that drawUnits rebuilds on every call, so the selected
     * tank can be painted last.
     */
    public static int[] drawOrder = new int[40];
    // [0] 单位索引，-1 表示阵亡  [1] 阵营  [2] 本轮是否已行动
    public static int[][] unitState = new int[3][6];
    // 坐标均为左移 10 位的定点数
    public static int cameraX;
    public static int cameraY;
    /**
     * Per-frame camera offsets that update adds after the phase logic. They stay in force until
     * updateCamera zeroes them on arrival or an arrow key replaces them, so the camera keeps
     * drifting otherwise.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * startLevel stores these in fixed point. create stores plain pixels, so the clamps in update
     * depend on startLevel having run first.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Map size in fixed point, set by startLevel from the tile map's pixel size.
     */
    public static int mapWidth;
    public static int mapHeight;

    /**
     * Name colour per team, indexed by unitState[1]: team 0 draws red and team 1 draws green.
     */
    public static int[] teamColors = new int[]{0xFF0000, 0xFF00};

    /**
     * Number of battle units. They occupy slots 0..unitCount-1, and the turn, outcome and
     * readiness loops scan only that range.
     */
    public static int unitCount;
    /**
     * Units still alive for round counting. releaseUnit lowers it, and nextActingUnit starts a new
     * round once turnCounter reaches it.
     */
    public static int totalUnits;
    /**
     * Random drift kept in -10..10 by adjustBalance. drawHud shows it as a bar that grows left or
     * right from about x 62.
     */
    public static int balance;

    /**
     * [0] level, [1] line index given to seekLine, [2] scroll offset, [3] scroll step, [4] speaker
     * name index, [5] the other speaker, [6] frames left before the next scroll or advance.
     */
    public static int[] dialogState = new int[8];
    /**
     * The unit the camera follows, whose control() runs in phases 0 and 6 and whose aim guide is
     * drawn.
     */
    public static Unit selectedUnit;
    /**
     * The own-team tank whose bars, skills and weapon the HUD shows. drawHud dereferences it every
     * frame, so it must be set, which loadLevel and spawnUnits do.
     */
    public static Tank leadUnit;
    /**
     * The slot that opens the battle. startLevel sets it to 0, and nextUnitIndex parks on it when
     * its tour wraps.
     */
    public static int activeIndex;
    /**
     * Cursor of the opening camera tour. It is -1 until nextUnitIndex first runs.
     */
    public static int cycleIndex;
    /**
     * While true, render skips the map and units except in phase 8.
     */
    public static boolean transitionActive;

    /**
     * Frame countdown or count used by phases 3, 4 and 11.
     */
    public static int stateTimer;
    public static int frameCount;
    /**
     * Frames the opening tour holds on each unit after the camera arrives: 5 for the first stop,
     * then 10 per stop.
     */
    public static int spawnDelay;
    /**
     * 0 means win, 1 means loss and 2 means the battle goes on. It is set in phase 3 and read by
     * phases 4 and 11 and by render.
     */
    public static int outcome;
    /**
     * Phase values: 0 and 6 are the timed control turn, 1 pans to the next unit and then starts
     * its turn, 3 waits and checks the outcome, 4 pauses before the result, 5 is the opening
     * camera tour, 7 pans and then calls prepareStrike, 8 is dialog, 9 only pans, 10 starts the
     * first turn, 11 shows the result and 12 follows a finished dialog. drawUnits also tests phase
     * 2.
     */
    public static int phase;

    private static BattleScene cachedScene;

    /**
     * Indexed by colorIndex, the level passed to create(). The flat fill in render uses it, so that
     * path needs a level of 0..2.
     */
    public static final int[] backgroundColors = new int[]{0x943100, 0x3973, 0xFFDE5A};
    /**
     * First weapon-icon frame for each tank type 0..3, three frames apart. drawHud adds state[11]
     * to it to pick the current weapon's icon.
     */
    private static final int[] classOffsets = new int[]{0, 3, 6, 9};
    // 每关：{条件数, 单位索引, 生命百分比, ...}
    public static final int[][] winConditions = {
            new int[]{1, 1, 40},
            new int[]{1, 2, 10},
            new int[]{2, 2, 0, 3, 0},
            new int[]{2, 2, 0, 3, 0},
            new int[]{3, 2, 0, 3, 0, 4, 0},
            new int[]{3, 3, 0, 4, 0, 5, 0}
    };
    /**
     * Same row layout as winConditions, one row per GameCanvas.level. A condition holds when its
     * slot is dead or its health is at or below the given percent of full. For example, the level
     * 0 row {1, 0, 0} is met once slot 0 dies or falls to health 0.
     */
    public static final int[][] loseConditions = {
            new int[]{1, 0, 0},
            new int[]{2, 0, 0, 1, 0},
            new int[]{2, 0, 0, 1, 0},
            new int[]{2, 0, 0, 1, 0},
            new int[]{1, 0, 0},
            new int[]{1, 1, 0}
    };
    /**
     * Count of met conditions from the latest checkConditions call. checkWinCondition tests it
     * right after the lose check, so a nonzero value there means at least one lose condition
     * holds.
     */
    public static int conditionsMet;

    // {单位类型, 对象池大小}
    static final int[][] sceneAssets = new int[][]{
            {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 20}, {5, 20}
    };

    /**
     * Written by render from seekLine in phase 8, then read and cleared at the end of update's
     * phase 8 case. It therefore reflects only the most recent paint.
     */
    boolean levelCleared;
    /**
     * Written by render from drawScrollText and cleared by update in phase 8, the same way as
     * levelCleared.
     */
    boolean menuDone;
    GameCanvas canvas;
    /**
     * Turns taken in the current round, counting the turn in progress. startLevel sets it to 1 for
     * slot 0's opening turn.
     */
    private static int turnCounter;
    /**
     * Camera position that updateCamera last aimed for, clamped to the map.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Wall-clock start of the current turn. Phases 0 and 6 derive turnTimer from it, so the
     * countdown follows real time rather than frames.
     */
    public static long turnStartTime;
    /**
     * Seconds left in the turn, counting down from 30. It is never below 0.
     */
    public static int turnTimer;
    /**
     * Sprite sheet for HUD glyphs: digits at frames 23..32, skill icons from frame 12, plus bar
     * and weapon icons. loadGlobals loads it in its final step.
     */
    public static SpriteSheet gameFont;
    /**
     * Level index recorded by create. It picks the flat background colour.
     */
    private static int colorIndex;
    public static int roundNumber;
    public static boolean showRound;
    public static boolean showNotice;
    public static boolean showDriveOver;
    public static boolean showDefend;
    public static boolean showItem;
    /**
     * Frames left for the round banner or notice. update counts it down, and drawHud draws either
     * one only while it is positive.
     */
    public static int messageTimer;
    /**
     * Rise counter for the floating texts. Each painted frame moves the text up 2 pixels and adds
     * 1.
     */
    public static int messageAnim;
    /**
     * World position of the floating text in fixed point. render converts it to screen pixels
     * against the camera.
     */
    public static int messageX;
    public static int messageY;

    /**
     * Instances come only from create.
     */
    private BattleScene() {
    }

    /**
     * Empties the active list and hides every pooled unit so acquireUnit can hand them out again.
     * The pools themselves are kept.
     */
    public final void reset() {
        for (int slot = 0; slot < this.units.length; slot++) {
            this.units[slot] = null;
        }
        for (int type = 0; type < this.unitPools.length; type++) {
            if (this.unitPools[type] != null) {
                for (int pooled = 0; pooled < this.unitPools[type].length; pooled++) {
                    if (this.unitPools[type][pooled] != null) {
                        this.unitPools[type][pooled].visible = false;
                    }
                }
            }
        }
        this.unitCount = 0;
    }

    /**
     * Reads section levelIndex of /res/ln.bin: a 2-byte unit count, then three 2-byte fields per
     * unit (name index, pool type, health). With a count of 4, bytes 2..25 hold the records. The
     * unitState rows have six columns, so a count above 6 overruns them.
     */
    private void loadLevel(int levelIndex) {
        // All six columns are reset, not just unitCount, so unused slots read as dead and none is
        // marked as having acted.
        for (int slot = 0; slot < this.unitState[0].length; slot++) {
            this.unitState[0][slot] = -1;
            this.unitState[2][slot] = 0;
        }

        byte[] levelData = GameMIDlet.readSectionBytes("/res/ln.bin", levelIndex);
        this.unitCount = GameMIDlet.bytesToInt(levelData, 0, 2);
        this.totalUnits = this.unitCount;

        int cursor = 2;
        int[][] spawnPositions = new int[this.unitCount][2];
        // Positions are chosen from the map alone before any unit exists, so units do not block
        // each other's placement, apart from the 32-pixel spacing.
        this.placeUnits(spawnPositions);
        this.leadUnit = null;

        for (int loop = 0; loop < this.unitCount; loop++) {
            int nameId = GameMIDlet.bytesToInt(levelData, cursor, 2);
            cursor += 2;
            int typeId = GameMIDlet.bytesToInt(levelData, cursor, 2);
            cursor += 2;
            int health = GameMIDlet.bytesToInt(levelData, cursor, 2);
            cursor += 2;

            int type = typeId;
            Tank unit = (Tank) this.acquireUnit(type);
            // acquireUnit fills the first empty slot. As reset emptied the list, unitIndex equals
            // loop here.
            this.unitState[0][loop] = unit.unitIndex;
            // 前一半为己方，后一半为敌方
            this.unitState[1][loop] = loop < this.unitCount / 2 ? 0 : 1;
            // Enemies get three distinct random skills. Own units start with all slots at -1,
            // which drawHud skips.
            if (this.unitState[1][loop] > 0) {
                this.randomizeSkills(unit);
            } else {
                unit.skillSlots[0] = -1;
                unit.skillSlots[1] = -1;
                unit.skillSlots[2] = -1;
            }
            // Arguments are team, name index, starting health and the spawn pixel column and
            // ground row found by placeUnits.
            unit.reset(this.unitState[1][loop], nameId, health, spawnPositions[loop][0], spawnPositions[loop][1]);

            // The first unit loaded becomes leadUnit. That is slot 0, which is own team unless
            // unitCount is 1: then unitCount / 2 is 0 and slot 0 falls on the enemy side.
            if (this.leadUnit == null) {
                this.leadUnit = unit;
            }
        }
    }

    /**
     * Used when the canvas is not single player. count is the value startLevel received as
     * levelIndex, and it sets how many units spawn, half per team.
     */
    private void spawnUnits(int count) {
        for (int slot = 0; slot < this.unitState[0].length; slot++) {
            this.unitState[0][slot] = -1;
            this.unitState[2][slot] = 0;
        }
        this.unitCount = count;
        this.totalUnits = count;
        int[][] spawnPositions = new int[this.unitCount][2];
        this.placeUnits(spawnPositions);
        this.leadUnit = null;

        for (int loop = 0; loop < this.unitCount; loop++) {
            int type = 0;
            // This value is passed to reset as the name index. Two units get names 6 and 8, four
            // units get 6..9, and any other count uses 0 for all.
            if (this.unitCount == 2) {
                type = loop == 0 ? 6 : 8;
            } else if (this.unitCount == 4) {
                type = 6 + loop;
            }
            // The pool type comes from GameMIDlet.randomInt(4), so units here are drawn from the
            // first four pools.
            Tank unit = (Tank) this.acquireUnit(GameMIDlet.randomInt(4));
            // Health starts at Tank.unitData[..][5], the value the health bars treat as full.
            int cost = Tank.unitData[unit.spriteId][5];
            this.unitState[0][loop] = unit.unitIndex;
            this.unitState[1][loop] = loop < this.unitCount / 2 ? 0 : 1;
            // Both teams get random skills in this mode, unlike loadLevel where own units start
            // with none.
            this.randomizeSkills(unit);
            unit.reset(this.unitState[1][loop], type, cost, spawnPositions[loop][0], spawnPositions[loop][1]);

            if (this.leadUnit == null) {
                this.leadUnit = unit;
            }
        }
    }

    // 当前单位随机填充 skillSlots[], 确保无重复
    // @param unit 目标单位
    public final void randomizeSkills(Tank unit) {
        int slot = 0;
        unit.skillSlots[0] = GameMIDlet.randomInt(6);
        slot = 1;
        // A draw that matches an earlier slot is thrown away and retried. The loop ends only once
        // randomInt(6) has produced three different values.
        while (slot < 3) {
            boolean dup = false;
            int val = GameMIDlet.randomInt(6);
            int check = 0;
            while (check < slot) {
                if (unit.skillSlots[check] == val) {
                    dup = true;
                    break;
                }
                check++;
            }
            if (!dup) {
                unit.skillSlots[slot] = val;
                slot++;
            }
        }
    }

    private void placeUnits(int[][] positions) {
        // 根据地图宽度计算可用列数
        int availCols = (this.mapWidth >> 10) - 20;
        int availRows = this.mapHeight >> 10;
        int placed = 0;
        // A column that yields no usable row is dropped and a new random column is drawn. The loop
        // runs until every position is filled, so the map must have room for all units 32 pixels
        // apart.
        while (placed < positions.length) {
            int baseX = 10 + GameMIDlet.randomInt(availCols);
            int scanY = 0;
            // 自上而下寻找地面，且与已放置单位水平间隔至少 32
            while (scanY < availRows) {
                // scanY is raised before the first test, so row 0 is never examined.
                scanY++;
                // With width 2 and threshold 4, a row counts as ground when the 8-pixel byte
                // holding baseX has four or more solid pixels across that row and the next. Rows
                // that are not ground are skipped.
                if (!this.isBlockedArea(null, baseX, scanY, 2, 4)) {
                    continue;
                }

                int prev = 0;
                while (prev < placed) {
                    if (Math.abs(positions[prev][0] - baseX) < 32) {
                        break;
                    }
                    prev++;
                }
                // The spacing test ignores the row. Once a column is within 32 pixels of a placed
                // unit, every deeper ground row fails too, so the scan runs out to availRows and
                // the column is rejected.
                if (prev == placed) {
                    break;
                }
            }

            // The first ground row found from the top is kept, so units start on the topmost
            // surface of their column.
            if (scanY < availRows) {
                positions[placed][0] = baseX;
                positions[placed][1] = scanY;
                placed++;
            }
        }
    }

    /**
     * In single player, levelIndex selects the level file section and the dialog text. Otherwise
     * it is the unit count passed to spawnUnits. Turn and round state are then reset, and units[0]
     * is selected in phase 5 to start the opening camera tour.
     */
    public final void startLevel(int levelIndex) {
        this.viewWidth = GameCanvas.screenWidth << 10;
        this.viewHeight = GameCanvas.screenHeight << 10;
        this.mapWidth = tileMap.getPixelWidth() << 10;
        this.mapHeight = tileMap.getPixelHeight() << 10;

        this.reset();

        if (this.canvas.isSinglePlayer()) {
            this.loadLevel(levelIndex);
            GameMIDlet.loadText(GameMIDlet.dialogResPath, levelIndex);
        } else {
            this.spawnUnits(levelIndex);
        }
        Tank.score = 0;
        Tank.totalDistance = 0;
        showDefend = false;
        showDriveOver = false;
        this.activeIndex = 0;
        this.cycleIndex = -1;
        roundNumber = 1;
        turnCounter = 1;
        // Slot 0 is marked as having acted, so nextActingUnit does not pick it again this round.
        // turnCounter already counts this turn.
        this.unitState[2][this.activeIndex] = 1;
        this.spawnDelay = 5;
        transitionActive = false;
        frameCount = 0;
        turnTimer = 30;
        selectUnit(units[0], 5);

        // The opening frame centres the unit horizontally and 3/4 of the way down. With a
        // 128-pixel-high view, cameraY is posY minus 98304, which puts the unit 96 pixels down.
        // updateCamera later uses 3/5.
        this.cameraX = this.selectedUnit.posX - this.viewWidth / 2;
        this.cameraY = this.selectedUnit.posY - this.viewHeight * 3 / 4;

        // The upper bound is clamped before the lower one, so on a map smaller than the view the
        // camera ends at 0.
        if (this.cameraX > this.mapWidth - this.viewWidth) {
            this.cameraX = this.mapWidth - this.viewWidth;
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY > this.mapHeight - this.viewHeight) {
            this.cameraY = this.mapHeight - this.viewHeight;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        int pixelX = this.cameraX >> 10;
        int pixelY = this.cameraY >> 10;
        this.adjustBalance();
        tileMap.resetCache();
        // The tile map receives whole pixels. resetCache is called before the first setPosition of
        // the battle.
        tileMap.setPosition(pixelX, pixelY);
    }

    /**
     * Selecting an own-team tank also makes it leadUnit, so the HUD follows the last own tank
     * selected while enemies are shown without changing it. candidate must not be null, since
     * isTank reads its spriteId.
     */
    public static final void selectUnit(Unit candidate, int targetState) {
        if (isTank(candidate) && unitState[1][candidate.unitIndex] == 0) {
            leadUnit = (Tank) candidate;
        }
        selectedUnit = candidate;
        phase = targetState;
    }

    /**
     * Dead slots and units whose state[11] is 2 or whose state[12] is not 3 go straight to the
     * outcome check. Any other unit gets phase 7, where the camera pans to it and prepareStrike
     * runs.
     */
    public final void trySelectUnit(int unitIndex) {
        Tank unit = (Tank) units[unitIndex];
        if (this.unitState[0][unitIndex] < 0) {
            this.beginOutcomeCheck();
            return;
        }

        if (unit == null || unit.state[11] == 2 || unit.state[12] != 3) {
            this.beginOutcomeCheck();
        } else {
            this.selectedUnit = unit;
            this.phase = 7;
        }
    }

    /**
     * Phase 3 then waits at least 17 frames, as the countdown in update shows, before judging the
     * battle.
     */
    public final void beginOutcomeCheck() {
        this.phase = 3;
        this.stateTimer = 16;
    }

    // 随机变化 -3..3，范围限制在 -10..10
    public final void adjustBalance() {
        // Example: at balance 10 a draw of +2 is reflected to -2, giving 8. At -10 a draw of -2 is
        // not reflected, because the test is strict, and the clamp brings -12 back to -10.
        int delta = GameMIDlet.randomInt(7) - 3;
        if (this.balance >= 10 && delta > 0 || this.balance < -10 && delta < 0) {
            delta = -delta;
        }

        this.balance += delta;
        if (this.balance > 10) {
            this.balance = 10;
        } else if (this.balance < -10) {
            this.balance = -10;
        }
    }

    /**
     * Non-tank selections are ignored. Otherwise the unit's turn is reset, the 30-second wall
     * clock restarts, control phase 0 begins and any floating DRIVE OVER or defend text is
     * cleared.
     */
    public final void startTurn() {
        if (!isTank(this.selectedUnit)) {
            return;
        }
        this.adjustBalance();
        ((Tank) this.selectedUnit).resetTurn();
        this.turnTimer = 30;
        turnStartTime = System.currentTimeMillis();
        this.phase = 0;
        showDefend = false;
        showDriveOver = false;
    }

    // 图块数据按位存储，每字节 8 像素，高位在前
    public final boolean hasTileBit(byte[] tileData, int targetX, int targetY) {
        if (tileData == null) {
            tileData = tileMap.getTile(targetX, targetY);
            if (tileData == null) {
                return false;
            }
        }
        int tileWidth = tileMap.getTileWidth();
        int tileHeight = tileMap.getTileHeight();
        int localX = targetX % tileWidth;
        int localY = targetY % tileHeight;
        int offset = localY * tileWidth / 8 + localX / 8;
        int bitIndex = localX % 8;
        byte chunk = tileData[offset];
        for (int shift = 0; shift < bitIndex; shift++) {
            chunk = (byte) (chunk << 1);
        }
        if ((chunk & 0x80) != 0) {
            return true;
        }
        return false;
    }

    /**
     * width is used as a number of rows, starting at areaY. Every bit of the byte holding areaX is
     * counted, not just the bits from areaX onward. Example: width 2 over bytes 0xF0 and 0x00
     * gives 4 hits, which meets a threshold of 4.
     */
    public final boolean isBlockedArea(byte[] tileData, int areaX, int areaY, int width, int threshold) {
        if (tileData == null) {
            tileData = tileMap.getTile(areaX, areaY);
        }
        if (tileData == null) {
            return false;
        }

        int tileWidth = tileMap.getTileWidth();
        int tileHeight = tileMap.getTileHeight();
        int localX = areaX % tileWidth;
        int localY = areaY % tileHeight;
        int offset = localY * tileWidth / 8 + localX / 8;
        int hitCount = 0;

        // 统计连续若干行中所在字节的实心像素数
        for (int xIndex = 0; xIndex < width; xIndex++) {
            // Counting stops at the tile's bottom edge, so rows that fall in the next tile down
            // add nothing.
            if (localY + xIndex >= tileHeight) {
                break;
            }
            byte chunk = tileData[offset + tileWidth / 8 * xIndex];
            for (int shift = 0; shift < 8; shift++) {
                if ((chunk & 0x80) != 0) {
                    hitCount++;
                }
                chunk = (byte) (chunk << 1);
            }
        }

        if (hitCount >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * direction is used as the exclusive end row of the scan. Rows are tested two pixels apart, so
     * a surface only one pixel thick on a skipped row is not found. On a hit, outPoint receives
     * the pixel.
     */
    public final boolean findGroundBelow(int originX, int originY, int direction, int[] outPoint) {
        for (int scanY = originY; scanY < direction; scanY += 2) {
            if (this.hasTileBit(null, originX, scanY)) {
                outPoint[0] = originX;
                outPoint[1] = scanY;
                return true;
            }
        }
        return false;
    }

    /**
     * origin is fixed point. In the 9x9 pixel window around it, each column's topmost solid pixel
     * is found, and the highest and lowest of these set the rise and the run. Example: tops at
     * column 2 row 3 and column 6 row 7 give dx 4 and slope (4 << 10) / 4 = 1024, which is then
     * searched in tanValue. A flat or empty window returns 0.
     */
    public final int computeSlope(int originX, int originY, int direction) {
        int pixelX = originX >> 10;
        int pixelY = originY >> 10;
        int xFar = 0;
        int yTop = 8;
        int xFarRight = 0;
        int yBottom = 0;
        // 在 9x9 范围内逐列找最上方的实心像素
        for (int scanX = 0; scanX < 9; scanX++) {
            for (int scanYInner = 0; scanYInner < 9; scanYInner++) {
                if (this.hasTileBit(null, pixelX - 4 + scanX, pixelY - 4 + scanYInner)) {
                    // yTop starts at 8 and the test is strict, so a surface met only on the bottom
                    // row never moves xFar.
                    if (scanYInner < yTop) {
                        yTop = scanYInner;
                        xFar = scanX;
                    }
                    if (scanYInner > yBottom) {
                        yBottom = scanYInner;
                        xFarRight = scanX;
                    }
                    break;
                }
            }
        }

        int dx = Math.abs(xFar - xFarRight);
        if (dx == 0) {
            return 0;
        }
        int slope = ((Math.abs(yBottom - yTop) << 10) / dx);
        int lo = 0;
        int hi = 80;
        // 二分查找正切表得到坡度角
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (slope == GameMIDlet.tanValue(mid)) {
                break;
            }
            if (slope > GameMIDlet.tanValue(mid)) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        int orientation = 0;
        // The sign depends on which side is higher and on direction. When the high side is left of
        // the low side, the result is positive for a nonzero direction. The angle is capped at 45
        // before the sign is applied.
        if (xFar < xFarRight) {
            orientation = direction != 0 ? 1 : -1;
        } else {
            orientation = direction != 0 ? -1 : 1;
        }
        if (lo > 45) {
            lo = 45;
        }
        return lo * orientation;
    }

    // 镜头向选中单位移动，到位时返回 true
    public final boolean updateCamera() {
        // updateCamera only sets cameraStepX and cameraStepY. The camera itself moves at the end
        // of update, one step per frame.
        int viewW = GameCanvas.screenWidth << 10;
        int viewH = GameCanvas.screenHeight << 10;
        int mapW = tileMap.getPixelWidth() << 10;
        int mapH = tileMap.getPixelHeight() << 10;
        targetX = this.selectedUnit.posX - viewW / 2;
        targetY = this.selectedUnit.posY - viewH * 3 / 5;

        if (targetX > mapW - viewW) {
            targetX = mapW - viewW;
        }
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY > mapH - viewH) {
            targetY = mapH - viewH;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        int dx = Math.abs(targetX - this.cameraX);
        int dy = Math.abs(targetY - this.cameraY);
        if (dx > dy) {
            // Within 20 pixels (20480) on the longer axis, the camera snaps to the target, stops
            // and reports arrival.
            if (dx < 20480) {
                this.cameraX = targetX;
                this.cameraY = targetY;
                this.cameraStepX = 0;
                this.cameraStepY = 0;
                return true;
            }
            if (targetX > this.cameraX) {
                // The longer axis moves 20 pixels per frame and the shorter one moves in
                // proportion, in whole pixels. Example: dx of 100 pixels and dy of 50 pixels give
                // a Y step of 20*51200/102400 = 10, shifted to 10240, which is 10 pixels.
                this.cameraStepX = 2560 << 3;
            } else {
                this.cameraStepX = -(2560 << 3);
            }
            this.cameraStepY = 20 * dy / dx;
            this.cameraStepY <<= 10;
            if (targetY < this.cameraY) {
                this.cameraStepY = -this.cameraStepY;
            }
        } else {
            if (dy < 20480) {
                this.cameraX = targetX;
                this.cameraY = targetY;
                this.cameraStepX = 0;
                this.cameraStepY = 0;
                return true;
            }
            if (targetY > this.cameraY) {
                this.cameraStepY = 2560 << 3;
            } else {
                this.cameraStepY = -(2560 << 3);
            }

            this.cameraStepX = 20 * dx / dy;
            this.cameraStepX <<= 10;
            if (targetX < this.cameraX) {
                this.cameraStepX = -this.cameraStepX;
            }
        }
        // Arrival is also reported when the next horizontal step would carry cameraX below 0 or
        // past mapWidth.
        if (this.cameraStepX > 0 && this.cameraX + this.cameraStepX > this.mapWidth || this.cameraStepX < 0 && this.cameraX + this.cameraStepX < 0) {
            return true;
        }
        return false;
    }

    public final void render(Graphics g) {
        // With backgroundOn the tile blocks form the backdrop. Otherwise a 128x128 area is filled
        // with the level's colour before the map and units.
        if (!transitionActive || phase == 8) {
            if (this.canvas.backgroundOn) {
                tileMap.paintBlocks(g);
            } else {
                g.setClip(0, 0, 128, 128);
                g.setColor(backgroundColors[colorIndex]);
                g.fillRect(0, 0, 128, 128);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            tileMap.paint(g);
            this.drawUnits(g);
        }

        this.drawHud(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (phase == 6) {
            // frameCount % 4 > 1 shows the countdown on two frames out of four. drawNumber
            // right-aligns each digit, so 1, 2 and 3 end at x 94, 107 and 120.
            if (frameCount % 4 > 1) {
                for (int loop = 0; loop < 3; loop++) {
                    drawNumber(g, loop + 1, 122 - (2 - loop) * 14 - loop, 19, false, false, false);
                }
            }
            g.setColor(65280);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawString(GameMIDlet.tipMessages[0], 64, 40, 17);
        } else if (phase == 11) {
            int boxW = 80;
            int boxH = 96;
            int boxX = (GameCanvas.screenWidth - boxW) / 2;
            int boxY = (GameCanvas.screenHeight - boxH) / 2;
            GameCanvas.drawPanel(g, boxX, boxY, boxX + boxW, boxY + boxH, 0);
            g.setColor(65280);
            g.setClip(boxX, boxY, boxW, boxH);
            // A win shows shopLabels[6] and anything else shows shopLabels[7]. Anchor 33 is
            // HCENTER|BOTTOM, so the text sits just above the screen's centre.
            int msgIndex = outcome == 0 ? 6 : 7;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(GameMIDlet.shopLabels[msgIndex], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);
        }
        if (phase == 8) {
            // 剧情对话框
            g.setColor(0xFFFFFF);
            g.drawRect(2, 21, 123, 50);
            g.setColor(31, 27, 87);
            g.fillRect(3, 22, 122, 49);
            // The dialog's end and line-done flags are recomputed on every paint and then consumed
            // by update.
            this.levelCleared = this.canvas.seekLine(this.dialogState[1]);
            g.setColor(65280);
            this.menuDone = this.canvas.drawScrollText(g, this.dialogState[2], this.dialogState[3], 20, 40, 80, 14);
            String speaker = Tank.NAME[this.dialogState[4]] + ":";
            g.drawString(speaker, 6, 25, 20);
        }
        // Subtraction binds tighter than the shift, so each value is the camera-relative
        // difference turned into screen pixels.
        int animX = messageX - cameraX >> 10;
        int animY = messageY - cameraY >> 10;
        // Only one floating text is drawn per frame, in the order DRIVE OVER, then defend, then
        // item. Because the post-increment compares the old value, a text starting at messageAnim
        // 0 is painted 12 times before its flag clears.
        if (showDriveOver) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("DRIVE OVER", animX, animY - messageAnim * 2, 17);
            if (messageAnim++ > 10) {
                showDriveOver = false;
            }
            return;
        }

        if (showDefend) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("防御", animX, animY - messageAnim * 2, 17);
            if (messageAnim++ > 10) {
                showDefend = false;
            }
            return;
        }
        if (showItem) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("道具", animX, animY - messageAnim * 2, 17);
            if (messageAnim++ > 10) {
                showItem = false;
            }
        }
    }

    /**
     * Draws in screen pixels around the unit's nextAttackCoord. cosValue and sinSigned results are
     * treated as scaled by 1024, so a factor of 18 followed by >> 10 gives an 18-pixel offset.
     * Screen y grows downward, so sine terms are subtracted. A mirrored unit negates every x term
     * through dir.
     */
    private void drawAimGuide(Graphics g, Tank unit) {
        if (!unit.visible) {
            return;
        }
        int originX = this.cameraX >> 10;
        int originY = this.cameraY >> 10;
        int aimPixelX = unit.nextAttackCoord(0);
        int aimPixelY = unit.nextAttackCoord(1);
        int drawX = (aimPixelX >> 10) - originX;
        int drawY = (aimPixelY >> 10) - originY;
        // 单位镜像时水平方向取反
        int dir = 1;
        int crossEndX1 = 0;
        int crossEndY1 = 0;
        int checkX = 0;
        int checkY = 0;
        int innerEndX = 0;
        int innerEndY = 0;
        int outerEndX = 0;
        int outerEndY = 0;
        if (unit.mirrorFlags != 0) {
            dir = -1;
        }
        g.setColor(0, 228, 255);
        int cos0 = GameMIDlet.cosValue(unit.state[0]) * 18;
        crossEndX1 = cos0 >> 10;
        int sin0 = GameMIDlet.sinSigned(unit.state[0]) * 18;
        crossEndY1 = sin0 >> 10;
        // A bar through the aim point along state[0], 18 pixels to each side.
        g.drawLine(drawX - crossEndX1, drawY + crossEndY1 * dir, drawX + crossEndX1, drawY - crossEndY1 * dir);
        // 可瞄准角度的上下限
        g.setColor(0, 228, 255);
        // The two range lines use heightOffset + state[0] plus the per-class limits in
        // Tank.unitData[..][0] and [1], radius 18.
        int angle0 = unit.heightOffset + unit.state[0] + Tank.unitData[unit.spriteId][0];
        int cos0Guide = GameMIDlet.cosValue(angle0) * 18 * dir;
        innerEndX = cos0Guide * 1 >> 10;
        int sin0Guide = GameMIDlet.sinSigned(angle0) * 18;
        innerEndY = sin0Guide >> 10;
        g.drawLine(drawX, drawY, drawX + innerEndX, drawY - innerEndY);
        g.setColor(0, 228, 255);
        int angle1 = unit.heightOffset + unit.state[0] + Tank.unitData[unit.spriteId][1];
        int flip = 1;
        // When the angle exceeds 90, the x term is negated again, on top of the mirror flip.
        if (angle1 > 90) {
            flip = -1;
        }
        int cos1 = GameMIDlet.cosValue(angle1) * 18 * dir;
        innerEndX = cos1 * flip >> 10;
        int sin1 = GameMIDlet.sinSigned(angle1) * 18;
        innerEndY = sin1 >> 10;
        g.drawLine(drawX, drawY, drawX + innerEndX, drawY - innerEndY);
        // An arc width and height equal to the 44-pixel box draw it as a ring around the aim
        // point.
        g.drawRoundRect(drawX - 23, drawY - 21, 22 * 2, 22 * 2, 22 * 2, 22 * 2);
        // 当前瞄准方向及箭头
        int angle = unit.heightOffset + unit.state[0] + unit.state[1];
        int powerFlip = 1;
        if (angle > 90) {
            powerFlip = -1;
        }
        g.setColor(0xFFFFFF);
        int cos2 = GameMIDlet.cosValue(angle) * 22 * dir * powerFlip;
        innerEndX = cos2 >> 10;
        int sin2 = GameMIDlet.sinSigned(angle) * 22;
        innerEndY = sin2 >> 10;
        g.drawLine(drawX, drawY, drawX + innerEndX, drawY - innerEndY);
        checkX = drawX;
        checkY = drawY;
        // Two strokes run from the tip of the aim line back to points 19 pixels out at 8 either
        // side of the aim angle, forming an arrowhead.
        int[] spreads = new int[]{angle + 8, angle - 8};
        checkX += innerEndX;
        checkY -= innerEndY;
        for (int loop = 0; loop < spreads.length; loop++) {
            flip = 1;
            if (spreads[loop] > 90) {
                flip = -1;
            }
            g.setColor(0xFFFFFF);
            int cosSpread = GameMIDlet.cosValue(spreads[loop]) * 19 * dir * flip;
            outerEndX = cosSpread >> 10;
            int sinSpread = GameMIDlet.sinSigned(spreads[loop]) * 19;
            outerEndY = sinSpread >> 10;
            g.drawLine(checkX, checkY, drawX + outerEndX, drawY - outerEndY);
        }
    }

    /**
     * Draws every visible unit in slot order, with labels and bars for tanks. The aim guide
     * appears only for the selected tank in phases 0, 2 and 3.
     */
    private void drawUnits(Graphics g) {
        int originX = this.cameraX >> 10;
        int originY = this.cameraY >> 10;
        int loop = 0;
        while (loop < this.units.length) {
            this.drawOrder[loop] = loop;
            loop++;
        }
        // 选中单位放到最后绘制
        if (isTank(this.selectedUnit) && this.selectedUnit.unitIndex != this.unitCount - 1) {
            int temp = this.drawOrder[this.unitCount - 1];
            this.drawOrder[this.unitCount - 1] = this.selectedUnit.unitIndex;
            this.drawOrder[this.selectedUnit.unitIndex] = temp;
        }
        for (loop = 0; loop < this.units.length; loop++) {
            if (this.units[this.drawOrder[loop]] == null || !this.units[this.drawOrder[loop]].visible) {
                continue;
            }
            if (isTank(this.units[this.drawOrder[loop]])) {
                Tank unit = (Tank) this.units[this.drawOrder[loop]];
                if (unit == this.selectedUnit && (this.phase == 0 || this.phase == 2 || this.phase == 3)) {
                    this.drawAimGuide(g, unit);
                }
                int labelX = (unit.posX >> 10) - originX;
                int labelY = (unit.posY >> 10) - originY + 4;
                g.setColor(teamColors[this.unitState[1][this.drawOrder[loop]]]);
                String name = Tank.NAME[unit.state[8]];
                g.drawString(name, labelX, labelY + 10, 17);
                // Bars appear only for living slots. Example: health 50 of a full 100 gives a bar
                // 50*30/100 + 3 = 18 pixels wide with green component 64, shading from orange
                // towards red as health falls.
                if (this.unitState[0][unit.unitIndex] >= 0) {
                    g.setColor(0xFFFFFF);
                    int barX = labelX - 15;
                    g.drawRect(barX, labelY, 35, 2);
                    if (unit.state[7] > 0) {
                        int barW = unit.state[7] * 30 / Tank.unitData[unit.spriteId][5] + 3;
                        int barColor = 128 * unit.state[7] / Tank.unitData[unit.spriteId][5];
                        g.setColor(255, barColor, 0);
                        g.drawLine(barX + 1, labelY + 1, barX + 1 + barW, labelY + 1);
                    }
                    // Only own-team units show the second, energy bar, scaled against
                    // Tank.unitData[..][2].
                    if (this.unitState[1][unit.unitIndex] == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawRect(barX, labelY + 5, 35, 2);
                        if (unit.state[4] > 0) {
                            int manaW = unit.state[4] * 30 / Tank.unitData[unit.spriteId][2] + 3;
                            g.setColor(65280);
                            g.drawLine(barX + 1, labelY + 6, barX + 1 + manaW, labelY + 6);
                        }
                    }
                }
            }
            // The sprite paints after its labels and bars, so it covers them where they overlap.
            this.units[this.drawOrder[loop]].render(g, originX, originY);
        }
    }

    /**
     * Paints fixed-position HUD frames for a 128-pixel layout, then leadUnit's values: health and
     * energy bars, turn timer, skill icons, turn delay, weapon icon and count, the balance bar,
     * two scaled meters, and the round or notice banner.
     */
    private void drawHud(Graphics g) {
        g.setColor(31, 27, 87);
        g.fillRect(3, 116, 32, 10);
        g.fillRect(52, 123, 62, 2);
        g.fillRect(52, 117, 21, 2);
        g.fillRect(86, 3, 38, 12);

        g.setColor(0xFFFFFF);
        g.drawRect(10, 2, 35, 3);
        g.drawRect(10, 8, 35, 3);
        g.drawRect(51, 116, 22, 3);
        g.drawLine(62, 117, 62, 118);
        g.drawRect(2, 115, 33, 11);
        g.drawLine(25, 115, 25, 125);
        g.drawRect(51, 122, 63, 3);
        g.drawRect(85, 2, 39, 13);
        g.drawLine(86 + 12, 2, 86 + 12, 15);
        g.drawLine(86 + 12 + 13, 2, 86 + 12 + 13, 15);
        g.setColor(0);
        g.fillRect(11, 3, 34, 2);
        g.fillRect(11, 9, 34, 2);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // 生命条
        int barWidth = 0;
        if (leadUnit.state[7] > 0) {
            // Same scale as the bars over units: health 50 of 100 draws 18 pixels with green
            // component 64.
            barWidth = leadUnit.state[7] * 30 / Tank.unitData[leadUnit.spriteId][5] + 3;
            int barColor = 128 * leadUnit.state[7] / Tank.unitData[leadUnit.spriteId][5];
            g.setColor(255, barColor, 0);
            g.drawLine(11, 3, 11 + barWidth, 3);
            g.drawLine(11, 4, 11 + barWidth, 4);
            gameFont.drawFrame(g, 2, 1, 22, 0);
        }

        // 能量条
        if (leadUnit.state[4] > 0) {
            barWidth = leadUnit.state[4] * 30 / Tank.unitData[leadUnit.spriteId][2] + 3;
            g.setColor(65280);
            g.drawLine(11, 9, 11 + barWidth, 9);
            g.drawLine(11, 10, 11 + barWidth, 10);
            gameFont.drawFrame(g, 2, 7, 20, 0);
        }
        // 回合倒计时
        drawNumber(g, turnTimer, 68, 2, false, false, true);
        int basePos = 87;
        for (int loop = 0; loop < leadUnit.skillSlots.length; loop++) {
            if (leadUnit.skillSlots[loop] >= 0) {
                // Icons are spaced by the width of frame 12 plus 3 pixels, starting at 87. Empty
                // slots (-1) leave a gap.
                int iconX = basePos + loop * gameFont.getWidth(12) + loop * 3;
                gameFont.drawFrame(g, iconX, 4, 12 + leadUnit.skillSlots[loop], 0);
            }
        }
        // state[15] is the delay that nextActingUnit uses to pick turn order, so this shows when
        // the lead unit acts relative to the others.
        drawNumber(g, leadUnit.state[15], 35, 109, false, false, false);
        gameFont.drawFrame(g, 2, 108, 21, 0);
        // 武器图标
        gameFont.drawFrame(g, 27, 118, classOffsets[leadUnit.spriteId] + leadUnit.state[11], 0);
        // Weapon icon frame is classOffsets plus state[11]. The number beside it comes from
        // Tank.unitData[..][9 + state[11]].
        drawNumber(g, Tank.unitData[leadUnit.spriteId][9 + leadUnit.state[11]], 23, 118, false, false, false);
        gameFont.drawFrame(g, 4, 123, GameCanvas.frameCount % 4 > 1 ? 18 : 19, 0);
        gameFont.drawFrame(g, 4, 118, 20, 0);
        // 以 62 为中心向左右绘制 balance
        if (balance != 0) {
            int offsetPixels = 0;
            barWidth = 0;
            // balance * 30 / 30 equals balance, so the bar is one pixel per point. Example:
            // balance -4 starts at 57 and runs 4 pixels to 61. Balance 3 runs from 63 to 66.
            if (balance > 0) {
                offsetPixels = 63;
                barWidth = balance * 30 / 30;
            } else if (balance < 0) {
                offsetPixels = 61 + balance;
                barWidth = -(balance * 30 / 30);
            }
            g.setColor(65535);
            g.drawLine(offsetPixels, 117, offsetPixels + barWidth, 117);
            g.drawLine(offsetPixels, 118, offsetPixels + barWidth, 118);
        }
        if (leadUnit.state[5] > 0) {
            // Both meters scale 20 units to 62 pixels and are at least 1 pixel: state[5] of 10
            // gives 31 pixels. state[6] is drawn as a single cyan tick at its position.
            int healthWidth = Math.max(leadUnit.state[5] * 62 / 20, 1);
            g.setColor(0xFF0000);
            g.drawLine(52, 123, 52 + healthWidth, 123);
            g.drawLine(52, 124, 52 + healthWidth, 124);
        }
        if (leadUnit.state[6] > 0) {
            int grayWidth = Math.max(leadUnit.state[6] * 62 / 20, 1);
            g.setColor(65535);
            g.drawLine(52 + grayWidth, 123, 52 + grayWidth, 124);
        }
        // 回合数字与提示
        if (messageTimer > 0) {
            // The round banner returns early, so while it shows, the notice is not drawn.
            if (showRound) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(65280);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(GameMIDlet.tipMessages[5] + roundNumber, GameCanvas.screenWidth / 2, 30, 17);
                return;
            }
            if (showNotice) {
                // The notice blinks between white and blue every two frames.
                if (GameCanvas.frameCount % 4 > 1) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(255);
                }
                g.drawString(GameMIDlet.tipMessages[3], GameCanvas.screenWidth / 2, 30, 17);
            }
        }
    }

    // 从右向左绘制数字，返回最左侧位置
    public static final int drawNumber(Graphics g, int value, int x, int y, boolean showPlus, boolean showMinus, boolean padWithZero) {
        // Negative values draw as 0. At most five digits are drawn, so 123456 shows as 23456. Each
        // digit uses glyph frame 23 + digit and moves x left by that glyph's width. Example: 305
        // draws 5, then 0, then 3, right to left.
        int remainder = Math.max(0, value);
        int index = 0;
        while (index < 5) {
            int digit = remainder % 10;
            int width = gameFont.getWidth(23 + digit);
            x -= width;
            gameFont.drawFrame(g, x, y, 23 + digit, 0);
            remainder /= 10;
            if (remainder == 0) {
                // 个位数时在前面补 0
                if (index == 0 && padWithZero) {
                    x -= width;
                    gameFont.drawFrame(g, x, y, 23, 0);
                }
                break;
            }
            index++;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The sign is placed 4 pixels left of the leftmost digit. If both flags are set, only the
        // plus is drawn.
        if (showPlus) {
            g.setColor(0xFFFFFF);
            g.drawString("+", x - 4, y - 3, 20);
        } else if (showMinus) {
            g.setColor(0xFFFFFF);
            g.drawString("-", x - 4, y - 3, 20);
        }
        return x;
    }

    /**
     * Every visible unit moves before any unit's act runs, so hits are checked against this
     * frame's positions. Camera stepping comes after the phase logic.
     */
    public final void update() {
        frameCount++;
        int loop = 0;
        while (loop < this.units.length) {
            if (this.units[loop] == null || !this.units[loop].visible) {
                loop++;
            } else {
                this.units[loop].update();
                loop++;
            }
        }
        loop = 0;
        while (loop < this.units.length) {
            if (this.units[loop] == null || !this.units[loop].visible) {
                loop++;
            } else {
                this.units[loop].act();
                loop++;
            }
        }
        switch (this.phase) {
            case 9:
                this.updateCamera();
                break;

            case 1:
                if (this.updateCamera()) {
                    this.startTurn();
                }
                break;

            case 5:
                // The opening tour holds each unit until the camera arrives and spawnDelay drops
                // below zero. Because cycleIndex starts at -1, nextUnitIndex first returns 1. The
                // tour passes the living slots and then returns to activeIndex, where it ends.
                if (this.updateCamera() && this.spawnDelay-- < 0) {
                    if (this.cycleIndex == this.activeIndex) {
                        if (this.canvas.isSinglePlayer()) {
                            this.phase = 8;
                            this.dialogState[0] = GameCanvas.level;
                            this.dialogState[1] = 0;
                            this.dialogState[2] = 0;
                            this.dialogState[3] = 2;
                            this.dialogState[6] = 30;
                            this.levelCleared = false;
                            this.menuDone = false;
                            // Starting speaker pair for each level's opening dialog: [0] speaks
                            // first, and the pair swaps on every line.
                            int[] targetMenuState = new int[][]{{0, 2}, {4, 0}, {2, 3}, {3, 2}, {2, 3}, {0, 4}}[GameCanvas.level];
                            this.dialogState[4] = targetMenuState[0];
                            this.dialogState[5] = targetMenuState[1];
                            if (GameCanvas.level == 5 && this.dialogState[1] == 4) {
                                this.dialogState[4] = 0;
                                this.dialogState[5] = 4;
                            }
                        } else {
                            this.phase = 10;
                        }
                    } else {
                        // Each later stop waits 10 frames after the camera arrives.
                        this.spawnDelay = 10;
                        this.selectUnit(this.units[this.nextUnitIndex()], 5);
                    }
                }
                break;

            case 0:
            case 6:
                if (this.selectedUnit != null) {
                    // Once elapsed wall time uses up the 30 seconds, control() stops and
                    // finishTurn is called instead, with stateTimer reset.
                    int elapsedSeconds = (int) (System.currentTimeMillis() - turnStartTime) / 1000;
                    if (this.turnTimer != 30 - elapsedSeconds) {
                        this.turnTimer = 30 - elapsedSeconds;
                        if (this.turnTimer <= 0) {
                            this.turnTimer = 0;
                        }
                    }

                    if (this.turnTimer > 0) {
                        this.selectedUnit.control();
                    } else if (isTank(this.selectedUnit)) {
                        ((Tank) this.selectedUnit).finishTurn();
                        this.stateTimer = 0;
                    }
                    this.updateCamera();
                }
                break;

            case 3:
                // The post-decrement compares the old value, so a timer of 16 from
                // beginOutcomeCheck fails the test for 17 frames. After that the check waits only
                // for allUnitsReady, while the timer keeps falling.
                if (this.stateTimer-- < 0 && this.allUnitsReady()) {
                    this.stateTimer = 0;
                    if (this.canvas.isSinglePlayer()) {
                        this.outcome = this.checkWinCondition();
                    } else {
                        this.outcome = this.countTeamOutcome();
                    }
                    // 胜负未分时轮到下一个单位
                    if (this.outcome == 2) {
                        // Phase 1 pans to the chosen unit and calls startTurn once the camera
                        // arrives.
                        this.selectUnit(this.units[this.nextActingUnit()], 1);
                    } else {
                        this.phase = 4;
                    }
                }
                break;

            case 4:
                // The result waits 10 frames. A single-player win first plays the closing dialog
                // with per-level speakers, while losses and multiplayer go straight to the result
                // screen.
                if (++this.stateTimer == 10) {
                    if (this.outcome == 0 && this.canvas.isSinglePlayer()) {
                        int[] stage = new int[][]{{0, 2}, {4, 2}, {2, 3}, {2, 3}, {3, 2}, {4, 0}}[GameCanvas.level];
                        this.dialogState[4] = stage[0];
                        this.dialogState[5] = stage[1];
                        this.phase = 8;
                    } else {
                        this.stateTimer = 0;
                        this.phase = 11;
                    }
                }
                break;

            case 7:
                if (this.updateCamera()) {
                    ((Tank) this.selectedUnit).prepareStrike();
                }
                break;

            case 8:
                // Key code 8192 skips the 30-frame wait. Input is cleared every dialog frame, so
                // one press acts only once.
                boolean reset = this.canvas.keyCode == 8192;
                this.canvas.resetInput();
                // A finished text goes to the result. A finished line moves to the next line with
                // the speakers swapped. Otherwise the text scrolls by dialogState[3].
                if (reset || this.dialogState[6]-- < 0) {
                    if (this.levelCleared) {
                        this.stateTimer = 0;
                        this.phase = 11;
                    } else if (this.menuDone) {
                        this.dialogState[1]++;
                        this.dialogState[2] = 0;
                        this.dialogState[6] = 30;
                        // 交换说话双方
                        loop = this.dialogState[4];
                        this.dialogState[4] = this.dialogState[5];
                        this.dialogState[5] = loop;
                        boolean finished = false;
                        // Per-level script: the line index that ends the dialog, and lines where
                        // the speakers are forced instead of swapped.
                        switch (this.dialogState[0]) {
                            case 0:
                                if (this.dialogState[1] == 5) {
                                    finished = true;
                                }
                                break;

                            case 1:
                                if (this.dialogState[1] == 3) {
                                    this.dialogState[4] = 2;
                                    this.dialogState[5] = 4;
                                } else if (this.dialogState[1] == 5) {
                                    this.dialogState[4] = 0;
                                    this.dialogState[5] = 2;
                                } else if (this.dialogState[1] == 7) {
                                    finished = true;
                                } else if (this.dialogState[1] == 9) {
                                    this.dialogState[4] = 0;
                                    this.dialogState[5] = 2;
                                }
                                break;

                            case 2:
                                if (this.dialogState[1] == 4) {
                                    finished = true;
                                }
                                break;

                            case 3:
                                if (this.dialogState[1] == 2) {
                                    finished = true;
                                }
                                break;

                            case 4:
                                if (this.dialogState[1] == 3) {
                                    finished = true;
                                }
                                break;

                            case 5:
                                if (this.dialogState[1] == 2) {
                                    this.dialogState[4] = 2;
                                    this.dialogState[5] = 0;
                                } else if (this.dialogState[1] == 4) {
                                    finished = true;
                                } else if (this.dialogState[1] == 6) {
                                    this.dialogState[4] = 2;
                                    this.dialogState[5] = 3;
                                } else if (this.dialogState[1] == 8) {
                                    this.dialogState[4] = 0;
                                    this.dialogState[5] = 3;
                                } else if (this.dialogState[1] == 10) {
                                    this.dialogState[4] = 2;
                                    this.dialogState[5] = 0;
                                }
                                break;

                            default:
                                break;
                        }
                        if (finished) {
                            // Hands control to canvas state 36; phase 12 then picks what follows.
                            this.canvas.state = 36;
                            this.phase = 12;
                        }
                    } else {
                        this.dialogState[2] += this.dialogState[3];
                        this.dialogState[6] = 30;
                    }
                }
                // Both flags are cleared, so the next decision uses only what the next paint
                // reports.
                this.levelCleared = false;
                this.menuDone = false;
                break;

            case 10:
                this.startTurn();
                this.messageTimer = 10;
                showRound = true;
                this.canvas.resetInput();
                this.phase = 0;
                break;

            case 11:
                if (this.stateTimer == 0) {
                    if (this.outcome == 0) {
                        GameMIDlet.playSound(4, 250);
                    } else {
                        GameMIDlet.playSound(3, 250);
                    }
                }
                // The result sound plays on the first frame. The screen holds for 16 frames before
                // the canvas state changes.
                if (++this.stateTimer > 15) {
                    // Single player goes to canvas state 16 after settleScore on a win, or to 18
                    // on a loss. Multiplayer returns to state 4 with its menu fields reset.
                    boolean reward = this.outcome == 0;
                    if (this.canvas.isSinglePlayer()) {
                        if (reward) {
                            this.canvas.settleScore();
                            this.canvas.state = 16;
                        } else {
                            this.canvas.state = 18;
                        }
                    } else {
                        this.canvas.state = 4;
                        this.canvas.cursor = 1;
                        this.canvas.levelStart = 1;
                        this.canvas.menuPage = 0;
                    }
                }
                break;

            case 12:
                if (this.dialogState[1] == 1 && GameCanvas.level == 2) {
                    this.dialogState[4] = 3;
                    this.dialogState[5] = 2;
                    this.phase = 8;
                } else {
                    this.phase = 10;
                }
                break;

            default:
                break;
        }
        // From 10, the post-decrement clears the flag on the 12th update. drawHud has already
        // stopped drawing once messageTimer is no longer positive. Because of the else-if, the
        // notice timer runs only while no round banner is up.
        if (showRound && this.messageTimer-- < 0) {
            showRound = false;
        } else if (showNotice && this.messageTimer-- < 0) {
            showNotice = false;
        }

        // 非己方回合时可用方向键移动镜头
        if (this.selectedUnit == null || !isTank(this.selectedUnit) || this.unitState[1][this.selectedUnit.unitIndex] != 0) {
            // Key codes 1, 2, 4 and 8 set an 8-pixel step (1 << 13). It keeps moving the camera
            // every frame until updateCamera or another key replaces it.
            switch (this.canvas.keyCode) {
                case 1:
                    this.cameraStepX = -1 << 13;
                    this.cameraStepY = 0;
                    break;

                case 2:
                    this.cameraStepX = 1 << 13;
                    this.cameraStepY = 0;
                    break;

                case 4:
                    this.cameraStepX = 0;
                    this.cameraStepY = -1 << 13;
                    break;

                case 8:
                    this.cameraStepX = 0;
                    this.cameraStepY = 1 << 13;
                    break;

                default:
                    break;
            }
        }
        // The step is applied and then clamped to the map. It is not zeroed at an edge, so
        // pressing against an edge just holds there.
        this.cameraX += this.cameraStepX;
        this.cameraY += this.cameraStepY;
        if (this.cameraX > this.mapWidth - this.viewWidth) {
            this.cameraX = this.mapWidth - this.viewWidth;
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY > this.mapHeight - this.viewHeight) {
            this.cameraY = this.mapHeight - this.viewHeight;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        int pixelX = this.cameraX >> 10;
        int pixelY = this.cameraY >> 10;
        tileMap.setPosition(pixelX, pixelY);
    }

    // 所有单位都已落地静止或阵亡
    private boolean allUnitsReady() {
        int count = 0;
        int loop = 0;
        while (loop < this.unitCount) {
            Tank unit = (Tank) this.units[loop];
            // A unit counts as ready when it is on the ground with no vertical speed, or when its
            // slot is dead, even if it is still falling.
            if (!unit.onGround || unit.velY != 0) {
                if (this.unitState[0][loop] < 0) {
                    count++;
                }
            } else {
                count++;
            }
            loop++;
        }
        if (count == this.unitCount) {
            return true;
        }
        return false;
    }

    /**
     * Returns the next living slot after cycleIndex. On passing unitCount it returns activeIndex
     * and leaves cycleIndex there. Example with four units and slot 2 dead, starting from -1: 1,
     * 3, then 0.
     */
    public static final int nextUnitIndex() {
        if (cycleIndex < 0) {
            cycleIndex = 0;
        }
        do {
            if (++cycleIndex >= unitCount) {
                cycleIndex = activeIndex;
                return cycleIndex;
            }
        } while (unitState[0][cycleIndex] < 0);

        return cycleIndex;
    }

    // 0 胜利，1 失败，2 继续
    public final int checkWinCondition() {
        // Win is tested first, so a state meeting both win and lose rows counts as a win. On level
        // 3, reaching round 10 is a loss.
        if (this.checkConditions(winConditions)) {
            return 0;
        }
        // conditionsMet here comes from the lose check, so one met lose condition is enough. For
        // level 1's row {2, 0, 0, 1, 0}, losing either slot 0 or slot 1 ends the battle.
        if (this.checkConditions(loseConditions) || conditionsMet > 0 || GameCanvas.level == 3 && roundNumber >= 10) {
            return 1;
        }
        return 2;
    }

    /**
     * Reads the row for GameCanvas.level: a count, then pairs of slot and percent. Example: a full
     * health of 200 and 40 percent give a threshold of 80, so health 80 or less, or a dead slot,
     * meets the condition.
     */
    private boolean checkConditions(int[][] conditions) {
        int count = 0;
        int loop = 0;
        while (loop < conditions[GameCanvas.level][0]) {
            int targetIndex = conditions[GameCanvas.level][1 + loop * 2];
            int minPercent = conditions[GameCanvas.level][1 + loop * 2 + 1];
            if (this.unitState[0][targetIndex] >= 0) {
                Tank unit = (Tank) this.units[targetIndex];
                int threshold = Tank.unitData[unit.spriteId][5] * minPercent / 100;
                if (unit.state[7] <= threshold) {
                    count++;
                }
            } else {
                count++;
            }
            loop++;
        }
        conditionsMet = count;
        if (count == conditions[GameCanvas.level][0]) {
            return true;
        }
        return false;
    }

    // 0 己方胜，1 敌方胜，2 继续
    public final int countTeamOutcome() {
        // Own survivors are checked first, so if both sides are wiped out together the result is a
        // loss.
        int ownAlive = 0;
        int enemyAlive = 0;
        int loop = 0;
        while (loop < this.unitCount) {
            if (this.unitState[0][loop] >= 0) {
                if (this.unitState[1][loop] > 0) {
                    enemyAlive++;
                } else {
                    ownAlive++;
                }
            }
            loop++;
        }
        if (ownAlive == 0) {
            return 1;
        }
        if (enemyAlive == 0) {
            return 0;
        }
        return 2;
    }

    // 选出本轮未行动且延迟最小的存活单位，所有单位行动完后开始新一轮
    public static final int nextActingUnit() {
        int unitIndex = -1;
        int minDelay = 0X0FFFFFFF;
        // A new round begins once every counted unit has acted. All acted flags clear, and the
        // lowest state[15] over all slots is subtracted from every unit, which keeps their order.
        // Example: 30, 12 and 20 become 18, 0 and 8. The banner then shows the new roundNumber.
        if (turnCounter >= totalUnits) {
            int minTurnValue = Integer.MAX_VALUE;
            int loop = 0;
            while (loop < unitCount) {
                unitState[2][loop] = 0;
                Tank unit = (Tank) units[loop];
                if (unit.state[15] < minTurnValue) {
                    minTurnValue = unit.state[15];
                }
                loop++;
            }
            loop = 0;
            while (loop < unitCount) {
                Tank unit = (Tank) units[loop];
                unit.state[15] -= minTurnValue;
                loop++;
            }
            roundNumber++;
            turnCounter = 0;
            messageTimer = 10;
            showRound = true;
        }
        turnCounter++;
        int loop = 0;
        while (loop < unitCount) {
            // Only living units that have not yet acted are candidates. The strict comparison
            // gives ties to the lower slot. When none qualifies, -1 is returned and no flag is
            // set.
            if (unitState[0][loop] >= 0 && unitState[2][loop] <= 0) {
                Tank unit = (Tank) units[loop];
                if (unit.state[15] < minDelay) {
                    minDelay = unit.state[15];
                    unitIndex = loop;
                }
            }
            loop++;
        }
        if (unitIndex >= 0) {
            unitState[2][unitIndex] = 1;
        }
        return unitIndex;
    }

    public static final boolean isTank(Unit candidate) {
        // Sprite types 0..3 are tanks. The candidate is dereferenced, so it must not be null.
        if (candidate.spriteId != 0 && candidate.spriteId != 1 && candidate.spriteId != 2 && candidate.spriteId != 3) {
            return false;
        }
        return true;
    }

    // 从对象池取出空闲单位并放入活动列表的空位
    public static final Unit acquireUnit(int spriteType) {
        // Takes the first hidden unit of the pool, puts it in the lowest empty slot and records
        // that slot in unitIndex. If every pooled unit is visible, or the list has no empty slot,
        // it returns null.
        int unitIndex = 0;
        while (unitIndex < unitPools[spriteType].length) {
            Unit unit = unitPools[spriteType][unitIndex];
            if (!unit.visible) {
                int loop = 0;
                while (loop < units.length) {
                    if (units[loop] == null) {
                        unit.unitIndex = loop;
                        unit.visible = true;
                        units[loop] = unit;
                        return unit;
                    }
                    loop++;
                }
            }
            unitIndex++;
        }
        return null;
    }

    /**
     * Marks the slot dead and shortens rounds. The sprite stays in units and keeps its visibility.
     * A second call for the same unit decrements totalUnits again. A unit that already acted this
     * round takes its turn out of turnCounter too, so the living units still get theirs.
     */
    public static final void releaseUnit(int unitIndex) {
        unitState[0][unitIndex] = -1;
        totalUnits--;
        if (unitState[2][unitIndex] > 0) {
            turnCounter--;
        }
    }

    // 分步加载全局资源，全部完成时返回 true
    public static final boolean loadGlobals(GameCanvas canvas, int levelIndex) {
        // Meant to be called with levelIndex 0, 1, 2, and so on. Steps 0..5 each load one
        // sceneAssets sprite and its pool, and step 6 loads the font and returns true. An
        // exception is printed and reported as false, the same as an unfinished step.
        try {
            if (levelIndex < sceneAssets.length) {
                unitTypes[sceneAssets[levelIndex][0]] = Sprite.load(sceneAssets[levelIndex][0]);
                loadUnitPool(canvas, sceneAssets[levelIndex][0], sceneAssets[levelIndex][1]);
            }
            if (levelIndex >= sceneAssets.length) {
                gameFont = SpriteSheet.load(7);
                return true;
            }
        } catch (Exception spriteErr) {
            System.out.println(" scene load global er :" + spriteErr);
        }
        return false;
    }

    public static final void loadUnitPool(GameCanvas canvas, int poolId, int poolSize) {
        // A pool that already exists is kept, so its size and units carry over across scenes and
        // the poolSize of later calls is ignored.
        if (unitPools[poolId] != null) {
            return;
        }
        unitPools[poolId] = new Unit[poolSize];
        for (int loop = 0; loop < poolSize; loop++) {
            unitPools[poolId][loop] = canvas.createUnit(poolId, unitTypes[poolId]);
        }
    }

    public static final boolean unloadScene(int levelIndex) {
        // Drops the dialog text and releases the tile map. It returns false, so create always
        // builds a new scene.
        GameMIDlet.dialogText = null;
        if (tileMap != null) {
            tileMap.releaseMapData();
            tileMap = null;
        }
        return false;
    }

    public static final BattleScene create(GameCanvas canvas, int levelIndex) {
        // The level index both selects the flat background colour and names the tile map to load.
        // The new scene starts in phase 5, with view sizes in plain pixels until startLevel
        // replaces them.
        colorIndex = levelIndex;
        if (unloadScene(levelIndex)) {
            return cachedScene;
        }
        BattleScene scene = new BattleScene();
        tileMap = TileMap.load(levelIndex);
        scene.phase = 5;
        scene.viewWidth = GameCanvas.screenWidth;
        scene.viewHeight = GameCanvas.screenHeight;
        scene.canvas = canvas;
        return scene;
    }
}
