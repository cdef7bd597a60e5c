/*
 * Sets up a chapter through the menu, then calls the battle rules directly instead of playing: the
 * result checks, turn order, blast damage, shell blasts, tile erasing, scrolling and the save
 * reset. Each test edits static or unit state, such as life in state[7], busy time in state[15] or
 * released slots, and checks the value or state that follows. Results read 0 for won, 1 for lost
 * and 2 for still going, as the first chapter test shows.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the battles rest on: win and lose, turn order, damage, craters, the saved record. */
public class RulesTest extends MidletTest {

    public RulesTest() throws Exception {
    }

    /** Continues at the chapter and stops at its unit selection, with its units placed. */
    static BattleScene chapter(int level) {
        toMenu();
        // Save value 0 picks the chapter that continue (label 10) opens, so level is a chapter
        // index from 0.
        GameMIDlet.setSaveValue(0, level);
        choose(1);
        choose(10);
        until(35, 50);
        return canvas.battle;
    }

    static Tank unit(int slot) {
        // Casts without a check, so it is only for slots that hold tanks.
        return (Tank) BattleScene.units[slot];
    }

    @Test
    public void chapterOneIsWonAtFortyPercentAndLostWithEmma() {
        BattleScene world = chapter(0);
        Tank george = unit(1);
        // unitData[spriteId][5] is the maximum life; e.g. a maximum of 150 gives 150 * 40 / 100 =
        // 60, so life 61 keeps the battle going (2) and 60 wins it (0).
        int cap = Tank.unitData[george.spriteId][5];
        george.state[7] = cap * 40 / 100 + 1;
        assertEquals(2, world.checkWinCondition());
        george.state[7] = cap * 40 / 100;
        assertEquals(0, world.checkWinCondition());
        george.state[7] = cap;
        // Releasing slot 0 loses the chapter (1) even with the other tank at full life.
        BattleScene.releaseUnit(0);
        assertEquals(1, world.checkWinCondition());
    }

    @Test
    public void chapterFourIsLostWithJimOrAtRoundTen() {
        BattleScene world = chapter(3);
        // Chapter index 3 starts as ongoing, and round 10 alone gives 1.
        assertEquals(2, world.checkWinCondition());
        BattleScene.roundNumber = 10;
        assertEquals(1, world.checkWinCondition());
        BattleScene.roundNumber = 9;
        // Back in round 9, releasing slot 1 gives 1, and once slots 2 and 3 are gone as well the
        // result is 0.
        BattleScene.releaseUnit(1);
        assertEquals(1, world.checkWinCondition());
        BattleScene.releaseUnit(2);
        BattleScene.releaseUnit(3);
        assertEquals(0, world.checkWinCondition());
    }

    @Test
    public void versusOutcomeCountsTeamsAndTeamZeroLosesATie() {
        BattleScene world = chapter(2);
        // Releasing slots 2 and 3 gives 0, and releasing all four gives 1, so with no team left
        // the result is 1.
        assertEquals(2, world.countTeamOutcome());
        BattleScene.releaseUnit(2);
        BattleScene.releaseUnit(3);
        assertEquals(0, world.countTeamOutcome());
        BattleScene.releaseUnit(0);
        BattleScene.releaseUnit(1);
        assertEquals(1, world.countTeamOutcome());
    }

    @Test
    public void theLeastBusyUnitActsNextAndRoundsRenew() {
        chapter(3);
        // The busy times are 5, 3, 9 and 1, slot 2 is released and every slot's unitState[2] entry
        // is cleared; the lowest busy time goes first, so slot 3 and then slot 1.
        int[] busy = {5, 3, 9, 1};
        for (int slot = 0; slot < 4; slot++) {
            unit(slot).state[15] = busy[slot];
            BattleScene.unitState[2][slot] = 0;
        }
        BattleScene.releaseUnit(2);
        int round = BattleScene.roundNumber;
        assertEquals(3, BattleScene.nextActingUnit());
        assertEquals(1, BattleScene.nextActingUnit());
        assertEquals(round, BattleScene.roundNumber);
        // The third call opens round + 1 and picks slot 3 again, after which slot 3 reads 0 and
        // slot 0 reads 4, each one below its set value.
        assertEquals(3, BattleScene.nextActingUnit());
        assertEquals(round + 1, BattleScene.roundNumber);
        assertEquals(0, unit(3).state[15]);
        assertEquals(4, unit(0).state[15]);
    }

    @Test
    public void everyUnitActsOnceInTheFirstRoundThoughOneDiesAfterItsTurn() {
        chapter(3);
        boolean[] acted = new boolean[4];
        // Slot 0 counts as having acted, so the three calls must give slots 1 to 3 once each, even
        // though the first slot picked is released at once.
        acted[0] = true;
        for (int turn = 1; turn < 4; turn++) {
            int slot = BattleScene.nextActingUnit();
            assertFalse("slot " + slot + " twice", acted[slot]);
            acted[slot] = true;
            if (turn == 1) {
                BattleScene.releaseUnit(slot);
            }
        }
        assertEquals(1, BattleScene.roundNumber);
    }

    /** A blast of the given shell type at the tank's position, fired by slot shooter. */
    static Projectile blastAt(Tank tank, int type, int shooter, int dx) {
        // Takes a blast from pool 5; dx is shifted left by 10 like the other positions here, so dx
        // 5 puts it 5 whole units right of the tank.
        Projectile blast = (Projectile) BattleScene.acquireUnit(5);
        blast.launch(tank.posX + (dx << 10), tank.posY, Projectile.typeStats[type][0]);
        blast.typeIndex = type;
        blast.slot = shooter;
        return blast;
    }

    @Test
    public void blastsDamageByDistanceAndKill() {
        chapter(0);
        Tank emma = unit(0);
        Tank george = unit(1);
        // proximityWeight is the full typeStats[0][4] at the centre, 0 at 40 units off and
        // strictly between at 5 units off.
        assertEquals(Projectile.typeStats[0][4], blastAt(george, 0, 0, 0).proximityWeight(george));
        assertEquals(0, blastAt(george, 0, 0, 40).proximityWeight(george));
        int life = george.state[7];
        Projectile near = blastAt(george, 0, 0, 5);
        int damage = near.proximityWeight(george);
        assertTrue(damage > 0 && damage < Projectile.typeStats[0][4]);
        // onHit takes exactly that weight off state[7] and records shooter slot 0 in targets[0].
        george.onHit(near);
        assertEquals(life - damage, george.state[7]);
        assertEquals(0, george.targets[0]);
        // At life 1 a direct hit kills: the tank shows frame 18, unitState[0][1] becomes -1,
        // totalUnits falls to 1 and the shooter keeps full life.
        george.state[7] = 1;
        george.onHit(blastAt(george, 0, 0, 0));
        assertEquals(18, george.frameNumber);
        assertEquals(-1, BattleScene.unitState[0][1]);
        assertEquals(1, BattleScene.totalUnits);
        assertEquals(Tank.unitData[emma.spriteId][5], emma.state[7]);
    }

    @Test
    public void lifeStealingHealsTheShooterAndDefenceBlocksDamage() {
        chapter(0);
        Tank emma = unit(0);
        Tank george = unit(1);
        // Type 8 moves typeStats[8][4] life from the target to the shooter in slot 0; e.g. the
        // shooter's 50 becomes 50 plus that amount.
        emma.state[7] = 50;
        int life = george.state[7];
        assertTrue(george.onHit(blastAt(george, 8, 0, 0)));
        int stolen = Projectile.typeStats[8][4];
        assertEquals(50 + stolen, emma.state[7]);
        assertEquals(life - stolen, george.state[7]);
        // A type 8 blast on its own shooter returns false and leaves life unchanged.
        assertFalse(emma.onHit(blastAt(emma, 8, 0, 0)));
        assertEquals(50 + stolen, emma.state[7]);
        // With state[12] at 5, applySkill makes the next hit take no life and sets showDefend.
        george.state[12] = 5;
        george.applySkill();
        george.onHit(blastAt(george, 0, 0, 0));
        assertEquals(life - stolen, george.state[7]);
        assertTrue(BattleScene.showDefend);
    }

    /** Lands a shell of the frame on the tank, which leaves its blasts there. */
    static void landShell(Tank tank, int frame) {
        // data[3] picks the shell's frame and data[4] and data[5] put it on the tank; done is set
        // before act, so this single act lands it without any flight.
        Projectile shell = (Projectile) BattleScene.acquireUnit(4);
        int[] data = new int[Tank.DATA_LENGTH];
        data[3] = frame;
        data[4] = tank.posX;
        data[5] = tank.posY;
        shell.shoot(data);
        shell.done = true;
        shell.act();
    }

    /**
     * Lands a shell of the frame on the tank and returns the blasts it leaves, then releases them,
     * which must bring the count of live effects back.
     */
    static int blastsOfShell(Tank tank, int frame) {
        // Scans every slot for units with spriteId 5 and releases each one; activeCounts[1] must
        // return to its value from before the landing.
        int live = Projectile.activeCounts[1];
        landShell(tank, frame);
        int blasts = 0;
        for (int slot = 0; slot < BattleScene.units.length; slot++) {
            Unit unit = BattleScene.units[slot];
            if (unit != null && unit.spriteId == 5) {
                blasts++;
                ((Projectile) unit).release();
            }
        }
        assertEquals(live, Projectile.activeCounts[1]);
        return blasts;
    }

    @Test
    public void eachShellKindLeavesItsBlasts() {
        chapter(0);
        Tank george = unit(1);
        // Frame 0 leaves 1 blast, frame 26 leaves 2, frame 27 leaves 8 and frame 1 leaves more
        // than 2.
        assertEquals(1, blastsOfShell(george, 0));
        assertEquals(2, blastsOfShell(george, 26));
        assertEquals(8, blastsOfShell(george, 27));
        assertTrue(blastsOfShell(george, 1) > 2);
        Unit[] pool = BattleScene.unitPools[5];
        // Marking pool entries from index 3 on as visible leaves 3 free blasts, so frame 27 yields
        // 3 instead of 8; they are hidden again afterwards.
        for (int busy = 3; busy < pool.length; busy++) {
            pool[busy].visible = true;
        }
        assertEquals(3, blastsOfShell(george, 27));
        for (int busy = 3; busy < pool.length; busy++) {
            pool[busy].visible = false;
        }
        Projectile splitting = (Projectile) BattleScene.acquireUnit(4);
        int[] data = new int[Tank.DATA_LENGTH];
        // A frame 9 shell starting 60 units above the tank must, within 8 acts, hide itself and
        // leave six units showing frame 14.
        data[3] = 9;
        data[4] = george.posX;
        data[5] = george.posY - (60 << 10);
        splitting.shoot(data);
        for (int tick = 0; tick < 8; tick++) {
            splitting.act();
        }
        assertFalse(splitting.visible);
        int homing = 0;
        Projectile child = null;
        for (int slot = 0; slot < BattleScene.units.length; slot++) {
            if (BattleScene.units[slot] != null && BattleScene.units[slot].frameNumber == 14) {
                homing++;
                child = (Projectile) BattleScene.units[slot];
            }
        }
        assertEquals(6, homing);
        // With delay 0, a target 40 units straight up and then one 80 units to the right must each
        // give an upward velocity, velY < 0.
        child.targetX = child.posX;
        child.targetY = child.posY - (40 << 10);
        child.delay = 0;
        child.act();
        assertTrue(child.velY < 0);
        child.targetX = child.posX + (80 << 10);
        child.delay = 0;
        child.act();
        assertTrue(child.velY < 0);
        int left = child.boundLeft;
        // A frame index equal to the frame count, with the mirror flags, must leave boundLeft
        // unchanged.
        child.setFrame(child.frames.getFrameCount() | child.mirrorFlags);
        assertEquals(left, child.boundLeft);
    }

    @Test
    public void aBlastStaysWhereItLandsAfterAFireBlastFell() {
        chapter(0);
        Tank george = unit(1);
        Unit[] pool = BattleScene.unitPools[5];
        // Gravity and vertical speed are reset on every pooled blast, so a blast landed on the
        // tank must still be at the tank's height after four updates.
        for (int i = 0; i < pool.length; i++) {
            pool[i].resetGravity();
            pool[i].velY = 0;
        }
        landShell(george, 0);
        Projectile blast = (Projectile) pool[0];
        for (int tick = 0; tick < 4; tick++) {
            blast.update();
        }
        assertEquals(george.posY, blast.posY);
    }

    @Test
    public void cratersEraseSoftGroundButNotHardGround() {
        BattleScene world = chapter(0);
        TileMap map = BattleScene.tileMap;
        int[] hit = new int[2];
        int x = map.getPixelWidth() / 2;
        // findGroundBelow stores the first ground hit in the middle column in hit[1]; 4 pixels
        // below it the tile is at or above hitThreshold, and eraseAt clears that point.
        assertTrue(world.findGroundBelow(x, 0, map.getPixelHeight(), hit));
        int y = hit[1] + 4;
        assertTrue(map.lookupTile(x / 16, y / 16, new int[2]) >= TileMap.hitThreshold);
        assertTrue(world.hasTileBit(null, x, y));
        map.eraseAt(x, y, 2);
        assertFalse(world.hasTileBit(null, x, y));
        // Off the tile edges, the crater is as wide on both sides and no wider.
        x += 36;
        y = hit[1] + 20;
        // The points 17 pixels out on each side are read before erasing and must be unchanged
        // afterwards, while every even offset within 14 must be cleared.
        boolean[] beyond = {world.hasTileBit(null, x - 17, y), world.hasTileBit(null, x + 17, y)};
        map.eraseAt(x, y, 2);
        for (int dx = -14; dx <= 14; dx += 2) {
            assertFalse("dx " + dx, world.hasTileBit(null, x + dx, y));
        }
        assertEquals(beyond[0], world.hasTileBit(null, x - 17, y));
        assertEquals(beyond[1], world.hasTileBit(null, x + 17, y));
        // Near the bottom the tile is below hitThreshold, and there eraseAt with the same argument
        // 2 leaves the ground in place.
        int bottom = map.getPixelHeight() - 4;
        assertTrue(map.lookupTile(x / 16, bottom / 16, new int[2]) < TileMap.hitThreshold);
        map.eraseAt(x, bottom, 2);
        assertTrue(world.hasTileBit(null, x, bottom));
    }

    @Test
    public void theBackgroundScrollsDownByTheMapHeight() throws Exception {
        chapter(0);
        TileMap map = BattleScene.tileMap;
        // The background then sits at (256 - 176) / 4 = 20 pixels.
        map.setPosition(0, (map.getPixelHeight() - 176) / 4);
        // pixelY is private, so reflection reads it.
        java.lang.reflect.Field pixelY = TileMap.class.getDeclaredField("pixelY");
        pixelY.setAccessible(true);
        // Both heights less 176 give the ratio, so the background (16 blocks of 16 px) has gone a
        // quarter of its way too.
        assertEquals((16 * 16 - 176) / 4, pixelY.getInt(map));
    }

    @Test
    public void theComputerAimsAShotBelowLevelDownwardAsItFlies() throws Exception {
        chapter(0);
        Tank george = unit(1);
        // The tank is at y 40 with mirrorFlags 0; isPathClear is private and reached by
        // reflection, and it must report a clear path from the muzzle to a point 20 units right
        // and 20 below with -45 and 10 as its other arguments.
        george.posY = 40 << 10;
        george.mirrorFlags = 0;
        int x = george.muzzleCoord(0);
        int y = george.muzzleCoord(1);
        java.lang.reflect.Method aim = Tank.class.getDeclaredMethod("isPathClear", int.class, int.class,
                int.class, int.class, int[].class);
        aim.setAccessible(true);
        assertEquals(Boolean.TRUE, aim.invoke(george, x + (20 << 10), y + (20 << 10), -45, 10, new int[2]));
    }

    @Test
    public void newGameResetKeepsTheSoundSetting() {
        toMenu();
        // The chapter is set to 4, sound to off and save value 10 to -5, and saveRecord is called
        // with 1, 2, then 0. Afterwards the chapter is 0, save value 2 is 2000 and save value 10
        // is 0, but save value 1 is still 0.
        GameMIDlet.setSaveValue(0, 4);
        GameMIDlet.setSaveValue(1, 0);
        GameMIDlet.setSaveValue(10, -5);
        GameMIDlet.saveRecord(1);
        GameMIDlet.saveRecord(2);
        GameMIDlet.saveRecord(0);
        assertEquals(0, GameMIDlet.getSaveValue(0));
        assertEquals(0, GameMIDlet.getSaveValue(1));
        assertEquals(2000, GameMIDlet.getSaveValue(2));
        assertEquals(0, GameMIDlet.getSaveValue(10));
    }
}
