/*
 * Stand-in for Siemens' com.siemens.mp.game.Vibrator: the phone's vibrator, a device the host does
 * not have. A trigger does nothing here.
 */
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator(int duration)
	{
	}
}
