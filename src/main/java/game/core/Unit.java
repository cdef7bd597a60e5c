/*
 * Base game object that combines a sprite frame with animation timing, fixed-point motion with
 * per-axis acceleration and speed limits, and pixel-level map checks. setFrame picks a frame and
 * derives a collision box, mirrored by the top flag bits. update advances the animation and moves
 * the unit by one tick, and render culls against the screen with the sprite's clip box before
 * drawing. The wall, floor and fall checks read the TileMap's 1-bit tile masks or the battle
 * object's queries, then correct position and velocity in place; resetGravity switches the unit
 * into falling. act and control are empty hooks.
 */
package game.core;

import javax.microedition.lcdui.Graphics;

// Positions and velocities are fixed-point values with 10 fractional bits.
public class Unit {

    protected int spriteId;
    protected Sprite frames;

    protected boolean looping;
    /**
     * The full value last given to setFrame, including mirror bits; render and the bound setup
     * read its bits 31 and 30.
     */
    protected int flags;
    /**
     * Set once the current frame has run its full length; cleared only by setFrame.
     */
    protected boolean animEnded;
    /**
     * Ticks spent on the current frame; it is also passed to the sprite's draw call.
     */
    protected int frameTick;
    protected short frameLength;

    /**
     * Collision box edges in pixels relative to the unit's position, already mirrored for the
     * current flags.
     */
    protected int boundLeft;
    protected int boundRight;
    protected int boundTop;
    protected int boundBottom;

    public int unitIndex;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int frameNumber;
    public int mirrorFlags;
    public int accelX;
    public int accelY;
    public int maxVelX;
    public int maxVelY;
    /**
     * The displacement applied by the last update, taken from the velocity before acceleration.
     * The wall checks read it as the direction of travel and zero it on a hit.
     */
    public int stepX;
    public int stepY;
    public boolean visible;
    public boolean onGround;
    public int layer;

    public Unit(int spriteIndex, Sprite sprite) {
        spriteId = spriteIndex;
        frames = sprite;

        visible = false;
        looping = true;
        setFrame(0);
    }

    /**
     * The low 24 bits pick the frame and the top 8 bits are kept as mirrorFlags. A frame number
     * out of range still updates these three fields but leaves the bounds, length and tick as they
     * were.
     */
    public final void setFrame(int frameParam) {
        flags = frameParam;
        frameNumber = frameParam & 0xFFFFFF;
        mirrorFlags = frameParam & (~0xFFFFFF);

        if (frameNumber < 0 || frameNumber >= frames.getFrameCount()) {
            return;
        }

        if ((flags & 1 << 31) == 0) {
            boundLeft = frames.boundLeft[frameNumber];
            boundRight = frames.boundRight[frameNumber];
        } else {
            // Mirroring negates and swaps the edges, so left -4 and right 10 become left -10 and
            // right 4.
            boundLeft = -frames.boundRight[frameNumber];
            boundRight = -frames.boundLeft[frameNumber];
        }

        if ((flags & 1 << 30) == 0) {
            boundTop = frames.boundTop[frameNumber];
            boundBottom = frames.boundBottom[frameNumber];
        } else {
            boundTop = -frames.boundBottom[frameNumber];
            boundBottom = -frames.boundTop[frameNumber];
        }

        frameLength = frames.getFrameLength(frameNumber);
        frameTick = 0;
        animEnded = false;
    }

    /**
     * With frameLength 3, a looping unit goes to tick 1, 2, then 0, while a non-looping one stops
     * at 2. animEnded turns true at that point in both cases.
     */
    public final void advanceFrame() {
        frameTick++;
        if (frameTick >= frameLength) {
            if (looping) {
                frameTick = 0;
            } else {
                frameTick--;
            }
            animEnded = true;
        }
    }

    public final boolean isAnimationEnded() {
        return animEnded;
    }

    public void update() {
        advanceFrame();

        // The move uses the velocity from before this tick's acceleration.
        stepX = velX;
        stepY = velY;

        velX += accelX;

        // maxVel limits speed in the direction of acceleration: it is an upper bound while the
        // acceleration is positive and a lower bound while it is negative, such as accelX -512
        // with maxVelX -4096.
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }

        if (accelX < 0 && velX < maxVelX) {
            velX = maxVelX;
        }

        velY += accelY;

        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }

        if (accelY < 0 && velY < maxVelY) {
            velY = maxVelY;
        }

        posX += stepX;
        posY += stepY;
    }
    
    public void act() {
    }

    public void control() {
    }
    
    public void render(Graphics g, int scrollX, int scrollY) {
        // Positions are shifted down to whole pixels before the scroll offset is taken away.
        int screenX = (posX >> 10) - scrollX;
        int screenY = (posY >> 10) - scrollY;

        int flipH = flags & (1 << 31);
        int flipV = flags & (1 << 30);

        int boundLo, boundHi;
        // A mirrored unit uses the negated, swapped clip edges, as setFrame does for the collision
        // box.
        if (flipH != 0) {
            boundLo = -frames.clipRight;
            boundHi = -frames.clipLeft;
        } else {
            boundLo = frames.clipLeft;
            boundHi = frames.clipRight;
        }

        // Drawing is skipped when the clip box lies wholly off screen horizontally; the vertical
        // test runs only if this one passes.
        if (screenX + boundHi < 0 || screenX + boundLo > GameCanvas.screenWidth) {
            return;
        }

        if (flipV != 0) {
            boundLo = -frames.clipBottom;
            boundHi = -frames.clipTop;
        } else {
            boundLo = frames.clipTop;
            boundHi = frames.clipBottom;
        }

        if (screenY + boundHi < 0 || screenY + boundLo > GameCanvas.screenHeight) {
            return;
        }

        frames.draw(g, screenX, screenY, flags, frameTick, layer);
    }
    
    public final boolean collidesWith(Unit other) {
        // A box with zero width or zero height on either unit never collides.
        if (boundLeft == boundRight || boundTop == boundBottom
                || other.boundLeft == other.boundRight || other.boundTop == other.boundBottom) {
            return false;
        }

        int a1 = (posX >> 10) + boundLeft;
        int a2 = (posX >> 10) + boundRight;
        int a3 = (posY >> 10) + boundTop;
        int a4 = (posY >> 10) + boundBottom;
        int b1 = (other.posX >> 10) + other.boundLeft;
        int b2 = (other.posX >> 10) + other.boundRight;
        int b3 = (other.posY >> 10) + other.boundTop;
        int b4 = (other.posY >> 10) + other.boundBottom;

        // Edges are inclusive, so boxes that only touch, with a2 equal to b1, count as colliding.
        if (a2 < b1 || a1 > b2 || a4 < b3 || a3 > b4) {
            return false;
        }

        return true;
    }
    
    /**
     * Only runs while moving left. It probes the pixel column 6 px left of the position shifted by
     * fullCheck, on the four rows from 12 to 15 px above the position. A solid bit there, or a
     * column past the map's left edge, stops the unit by zeroing stepX and velX.
     */
    public final boolean checkWallLeft(TileMap map, int fullCheck) {
        if (stepX >= 0) {
            return false;
        }

        int moveDelta = (posX + fullCheck >> 10) - 6;
        int wallY = (posY >> 10) - 12;

        if (moveDelta < 0) {
            stepX = 0;
            velX = 0;
            return true;
        }

        int checkY = wallY;
        for (int i = 0; i < 4; i++) {
            byte[] tile = map.getTile(moveDelta, checkY);
            if (tile != null && GameCanvas.instance.battle.hasTileBit(tile, moveDelta, checkY)) {
                stepX = 0;
                velX = 0;
                return true;
            }
            checkY--;
        }

        return false;
    }

    /**
     * Mirror of checkWallLeft: it probes 6 px to the right, and a column beyond the map's pixel
     * width counts as a wall.
     */
    public final boolean checkWallRight(TileMap map, int fullCheck) {
        if (stepX <= 0) {
            return false;
        }

        int moveDelta = posX + fullCheck >> 10;
        int wallY = posY >> 10;
        moveDelta += 6;
        wallY -= 12;

        if (moveDelta > map.getPixelWidth()) {
            stepX = 0;
            velX = 0;
            return true;
        }

        int checkY = wallY;
        for (int i = 0; i < 4; i++) {
            byte[] tile = map.getTile(moveDelta, checkY);
            if (tile != null && GameCanvas.instance.battle.hasTileBit(tile, moveDelta, checkY)) {
                stepX = 0;
                velX = 0;
                return true;
            }
            checkY--;
        }

        return false;
    }
    
    /**
     * Searches the tile under the unit for a floor; a missing tile starts the unit falling.
     */
    public final boolean landOnFloor(TileMap map) {
        int col = posX >> 10;
        int row = posY >> 10;
        byte[] tileData = map.getTile(col, row);
        if (tileData == null) {
            resetGravity();
            return false;
        }

        int tileW = map.getTileWidth();
        int tileH = map.getTileHeight();
        // Each mask row takes tileW/8 bytes. With tileW 16 and localCol 10, byteCol is 1, and two
        // left shifts bring the pixel's bit to bit 7.
        int localCol = col % tileW;
        int localRow = row % tileH;
        int rowOffset = localRow * tileW / 8;
        int byteCol = localCol / 8;
        int bitOffset = localCol % 8;

        // Scan up to 8 rows of the tile's 1-bit mask for a solid pixel in this column.
        for (int j = 0; j < 8 && localRow + j < tileH; j++) {
            byte bits = tileData[rowOffset + tileW / 8 * j + byteCol];
            for (int k = 0; k < bitOffset; k++) {
                bits <<= 1;
            }
            if ((bits & 0x80) != 0) {
                // row/tileH*tileH plus localRow equals row, so this places the feet j rows below
                // the old pixel row.
                posY = row / tileH * tileH + localRow + j << 10;
                velY = 0;
                stepY = 0;
                onGround = true;
                // j of 0 means the feet are already inside solid ground, so the unit is lifted 8
                // px and fall searches for the surface again.
                if (j > 0) {
                    return true;
                } else {
                    posY -= 8192;
                    fall(map);
                    return true;
                }
            }
        }

        // No solid pixel was found within 8 rows or before the tile's bottom, so the probe is
        // tried 4 px lower.
        return snapToFloor(map);
    }

    public final boolean snapToFloor(TileMap map) {
        int col = posX >> 10;
        int row = (posY >> 10) + 4;
        byte[] tileData = map.getTile(col, row);
        if (tileData == null) {
            resetGravity();
            return false;
        }

        // A positive result is used as the surface row in pixels; zero or less is treated as no
        // floor.
        int surface = map.findPixelHit(tileData, col, row);
        if (surface > 0) {
            posY = surface << 10;
            velY = 0;
            stepY = 0;
            onGround = true;
            return true;
        }

        resetGravity();
        return false;
    }

    /**
     * Reports ground when any of the four rows from the position downward is blocked over an 8x1
     * area at the shifted column. fullCheck is reused as the loop counter once the column has been
     * computed.
     */
    public final boolean checkGround(TileMap map, int fullCheck) {
        int col = posX + fullCheck >> 10;
        int row = posY >> 10;
        int hitCount = 0;

        for (fullCheck = 0; fullCheck < 4; fullCheck++) {
            if (GameCanvas.instance.battle.isBlockedArea(null, col, row + fullCheck, 8, 1)) {
                hitCount++;
            }
        }

        if (hitCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * Moves the unit onto a surface found in its current tile, or else 8 px down. It returns true
     * on every path and does not set onGround.
     */
    public final boolean fall(TileMap map) {
        int col = posX >> 10;
        int row = posY >> 10;
        byte[] tileData = map.getTile(col, row);
        if (tileData == null) {
            posY += 8192;
            stepY = 0;
            return true;
        }
        
        int landY = map.findPixelHit(tileData, col, row);
        if (landY > 0) {
            posY = landY << 10;
            velY = 0;
            stepY = 0;
            return true;
        }

        posY += 8192;
        stepY = 0;
        return true;
    }

    /**
     * In pixels per tick, given the 10 fractional bits: falling starts at no less than 4, gains 2
     * each tick and is capped at 15.
     */
    public final void resetGravity() {
        if (velY < 4096) {
            velY = 4096;
        }
        accelY = 2048;
        maxVelY = 15360;
        onGround = false;
    }
}
