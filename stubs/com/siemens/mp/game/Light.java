/*
 * Stand-in for Siemens' com.siemens.mp.game.Light: the phone's backlight, a device the host does
 * not have. Turning it on does nothing here.
 */
package com.siemens.mp.game;

public class Light
{
	public static void setLightOn()
	{
	}
}
