/*
 * Stand-in for Siemens' com.siemens.mp.color_game.GameCanvas, which is not served anywhere. It
 * hands on to MIDP 2's GameCanvas, which does the same work.
 */
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
	}
}
