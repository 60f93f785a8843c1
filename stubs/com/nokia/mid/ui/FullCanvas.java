/*
 * Stand-in for the Nokia UI API's full-screen Canvas, which no package registry serves.
 * It is a plain MIDP Canvas switched to full-screen mode; it holds only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the real class's soft-key constants, such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
