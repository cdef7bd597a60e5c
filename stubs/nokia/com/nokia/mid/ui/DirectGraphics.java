/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no package registry serves: the
 * members the game calls, implemented by DirectUtils on MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
