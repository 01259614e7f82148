/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain full-screen Canvas: the game hard-codes the Nokia key codes it receives.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands allowed, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
    }
}
