/*
 * Opens the cheat menu (scene 20) from scene 7, which the right soft key shows, by typing a fixed
 * run of key codes. It then tries the menu's entries. The top entry sets health, shield and ammo
 * to 777. Two down shows scene 21, three down leaves the stage at 1, and one down moves to stage 2
 * and its 30-column map.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest
{
	static void openCheatMenu() throws Exception
	{
		press(SOFT_RIGHT);
		waitUntil("GameScreen", "sceneId", 7);
		for (int key : new int[] {49, 56, 50, 52, 54, 49, 49, 55, 52})
		{
			press(key);
		}
		waitUntil("GameScreen", "sceneId", 20);
	}

	@Test
	public void promptCodeOpensCheatsForAmmoHealthTheFaceSceneAndSkippingTheStage() throws Exception
	{
		newGame();
		openCheatMenu();
		press(FIRE);
		waitUntil("GameScreen", "commandQueue", 0);
		assertEquals(777, getInt("Hero", "health"));
		assertEquals(777, getInt("Hero", "shield"));
		for (short ammo : (short[]) get("Hero", "ammo"))
		{
			// A short is sign-extended, so the 0xffff mask compares the raw 16 bits: an owned slot
			// must read 0x8000 | 777 = 33545, and an empty slot stays 0.
			assertEquals(ammo == 0 ? 0 : 0x8000 | 777, ammo & 0xffff);
		}

		openCheatMenu();
		choose(2);
		waitUntil("GameScreen", "sceneId", 21);
		waitUntil("GameScreen", "commandQueue", 0);
		openCheatMenu();
		choose(3);
		waitUntil("GameScreen", "commandQueue", 0);
		assertEquals(1, getInt("GameScreen", "stage"));

		openCheatMenu();
		choose(1);
		waitUntil("GameScreen", "stage", 2);
		waitUntil("GameScreen", "mapColumns", 30);
	}
}
