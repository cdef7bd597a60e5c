/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves: a MIDP 2.0
 * Canvas in full-screen mode, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
