/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no package registry serves. Its
 * DirectGraphics turns 4444 ARGB pixels into ARGB, applies the flips and then the quarter turns
 * (counter-clockwise) of the manipulation, and draws them as an RGB image, which keeps to the
 * clip and blends the alpha (MicroEmulator's drawRGB does neither).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int turns = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90 % 4;
            int w = width;
            int h = height;
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int a = transparency ? (p >> 12 & 0xF) * 17 : 255;
                    int c = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    argb[(flipV ? h - 1 - row : row) * w + (flipH ? w - 1 - col : col)] = c;
                }
            }
            for (int t = 0; t < turns; t++) {
                // One counter-clockwise quarter turn: (col, row) moves to (row, w - 1 - col).
                int[] turned = new int[w * h];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        turned[(w - 1 - col) * h + row] = argb[row * w + col];
                    }
                }
                argb = turned;
                int swap = w;
                w = h;
                h = swap;
            }
            g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
