/*
 * Holds a sheet of 4-bit paletted sprite frames, loaded from one section of /res/t.bin, and draws
 * single frames with the Nokia DirectGraphics API. load reads three things in order: per-frame
 * rectangles and palette choices, a set of 16-colour palettes, and the packed pixel rows.
 * drawFrame expands one frame into the shared static buffer of 4444 ARGB shorts. It then blits
 * that buffer with flips and rotation taken from bits of its flags argument.
 */
package game.core;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

    private short frameCount;
    /**
     * Per-frame left edge in pixels within a sheet row. Halved, it gives the byte column, and its
     * parity says whether the first pixel sits in a low nibble.
     */
    private short[] offsets;
    /**
     * Per-frame index of the first row in pixelData.
     */
    private short[] rowStarts;
    private short[] widths;
    private short[] heights;
    /**
     * Per-frame palette slice; each value selects 16 consecutive entries of a colour table row.
     */
    private byte[] paletteIndices;
    private int rowBytes;
    private int rowCount;
    private byte[] pixelData;
    /**
     * One row per palette variant, chosen by drawFrame's palette argument; the entries are 4444
     * ARGB shorts.
     */
    private short[][] colorTable;
    private int paletteCount;

    public static int BUFFER_SIZE = 3072;
    /**
     * Shared by every sheet and overwritten from index 0 on each draw, so a frame's width times
     * height must not exceed BUFFER_SIZE.
     */
    static short[] buffer = new short[BUFFER_SIZE];

    private SpriteSheet() {
    }

    public final int getWidth(int frame) {
        return widths[frame];
    }

    public final void drawFrame(Graphics g, int x, int y, int flags, int palette) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int flipH = flags >> 31 & 1;
        int flipV = flags >> 30 & 1;
        int anchor = 0;

        // Bits 31 and 30 are combined with bits 15 and 14 by XOR, so setting both 31 and 15
        // cancels out to no horizontal flip.
        if ((flipH ^ flags >> 15 & 1) != 0) {
            anchor = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((flipV ^ flags >> 14 & 1) != 0) {
            anchor = anchor | DirectGraphics.FLIP_VERTICAL;
        }

        int rawFlags = flags;
        // The low 12 bits are the frame index; rawFlags keeps the flip and rotation bits for
        // later.
        flags &= 0xFFF;
        int index = 0;
        int paletteBase = paletteIndices[flags] << 4;

        // Pixels are 4-bit palette indices packed two per byte.
        boolean startOffset = offsets[flags] % 2 == 1;
        // Worked cases: offset 3 with width 4 gives one low nibble, one full byte and one high
        // nibble. Offset 3 with width 5 has no trailing high nibble, so wordCount goes from 2 to 3
        // and two full bytes follow the low nibble.
        boolean endsOnHighNibble = (widths[flags] - offsets[flags] % 2) % 2 == 1;
        int wordCount = widths[flags] / 2;
        int byteOffset = offsets[flags] / 2;

        if (startOffset && !endsOnHighNibble) {
            // wordCount is the end value of x2, which starts at 1 after a leading low nibble,
            // hence the extra step.
            wordCount++;
        }

        for (int y2 = rowStarts[flags]; y2 < rowStarts[flags] + heights[flags]; y2++) {
            int x2 = 0;
            if (startOffset) {
                buffer[index] = colorTable[palette][paletteBase + (pixelData[y2 * rowBytes + byteOffset] & 0x0F)];
                index++;
                x2++;
            }
            while (x2 < wordCount) {
                byte packed = pixelData[y2 * rowBytes + x2 + byteOffset];
                buffer[index] = colorTable[palette][paletteBase + (packed >> 4 & 0x0F)];
                index++;
                buffer[index] = colorTable[palette][paletteBase + (packed & 0x0F)];
                index++;
                x2++;
            }
            if (endsOnHighNibble) {
                buffer[index] = colorTable[palette][paletteBase + (pixelData[y2 * rowBytes + x2 + byteOffset] >> 4 & 0x0F)];
                index++;
            }
        }

        int frameWidth = widths[flags];
        int frameHeight = heights[flags];

        // Bits 12 and 13 select the rotation. For 90 and 270 degrees the footprint used by the
        // anchor shift below is swapped, while drawPixels still gets the stored width and height.
        switch (rawFlags & 0x3000) {
            case 4096:
                anchor |= DirectGraphics.ROTATE_90;
                frameWidth = heights[flags];
                frameHeight = widths[flags];
                break;
            case 8192:
                anchor |= DirectGraphics.ROTATE_180;
                break;
            case 12288:
                anchor |= DirectGraphics.ROTATE_270;
                frameWidth = heights[flags];
                frameHeight = widths[flags];
                break;
        }

        // With bit 31 or 30 set, x or y marks the right or bottom edge of the drawn footprint
        // instead of the left or top.
        if ((rawFlags & 0x80000000) != 0) {
            x -= frameWidth;
        }
        if ((rawFlags & 0x40000000) != 0) {
            y -= frameHeight;
        }

        // The alpha nibble of each 4444 ARGB pixel gives transparency.
        directGraphics.drawPixels(buffer, true, 0, widths[flags], x, y, widths[flags],
                heights[flags], anchor, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public static final SpriteSheet load(int sheetIndex) {
        SpriteSheet sprite = new SpriteSheet();
        try {
            InputStream inputStream = GameMIDlet.openSection("/res/t.bin", sheetIndex);
            // Skips one leading byte of the section.
            GameMIDlet.readByte(inputStream);

            sprite.frameCount = GameMIDlet.readShort(inputStream);
            sprite.offsets = new short[sprite.frameCount];
            sprite.rowStarts = new short[sprite.frameCount];
            sprite.widths = new short[sprite.frameCount];
            sprite.heights = new short[sprite.frameCount];
            sprite.paletteIndices = new byte[sprite.frameCount];

            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.paletteIndices[i] = GameMIDlet.readByte(inputStream);
                sprite.offsets[i] = GameMIDlet.readShort(inputStream);
                sprite.rowStarts[i] = GameMIDlet.readShort(inputStream);

                // Width and height are stored as single bytes and made unsigned, so a byte read as
                // -56 becomes 200.
                sprite.widths[i] = GameMIDlet.readByte(inputStream);
                if (sprite.widths[i] < 0) {
                    sprite.widths[i] = (short) (sprite.widths[i] + 256);
                }

                sprite.heights[i] = GameMIDlet.readByte(inputStream);
                if (sprite.heights[i] < 0) {
                    sprite.heights[i] = (short) (sprite.heights[i] + 256);
                }
            }

            sprite.paletteCount = GameMIDlet.readByte(inputStream);
            byte paletteRows = GameMIDlet.readByte(inputStream);
            // Each palette holds paletteRows blocks of 16 colours; for example, 3 rows give 48
            // entries.
            sprite.colorTable = new short[sprite.paletteCount][paletteRows << 4];

            for (int i = 0; i < sprite.paletteCount; i++) {
                for (int j = 0; j < paletteRows << 4; j++) {
                    sprite.colorTable[i][j] = GameMIDlet.readShort(inputStream);
                }
            }

            sprite.rowBytes = GameMIDlet.readShort(inputStream);
            sprite.rowCount = GameMIDlet.readShort(inputStream);
            // Halved so that it counts bytes per row, matching the offsets/2 byte column used by
            // drawFrame.
            sprite.rowBytes = sprite.rowBytes / 2;
            sprite.pixelData = new byte[sprite.rowBytes * sprite.rowCount];
            new DataInputStream(inputStream).readFully(sprite.pixelData);
            inputStream.close();
            return sprite;
        } catch (Exception e) {
            // Any read failure, including a section too short for readFully, gives null rather
            // than a partial sheet.
            return null;
        }
    }
}
