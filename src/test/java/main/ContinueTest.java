package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueListsTheStagesReachedAndStartsOneWithItsSavedHero() throws Exception
	{
		newGame();
		takeExit(57);
		waitUntil("GameScreen", "stage", 2);
		int health = getInt("Hero", "health");
		int shield = getInt("Hero", "shield");
		int weapon = getInt("Hero", "weaponIndex");
		short ammo = ((short[]) get("Hero", "ammo"))[0];
		waitUntil("GameScreen", "commandQueue", 0);

		// pause menu, main menu, continue
		press(SOFT_LEFT);
		waitUntil("GameScreen", "sceneId", 13);
		choose(3);
		waitUntil("GameScreen", "sceneId", 11);
		choose(1);
		waitUntil("GameScreen", "sceneId", 19);
		assertEquals(2, getInt("GameScreen", "option"));
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 10);
		waitUntil("GameScreen", "commandQueue", 0);
		assertEquals(2, getInt("GameScreen", "stage"));
		assertEquals(health, getInt("Hero", "health"));
		assertEquals(shield, getInt("Hero", "shield"));
		assertEquals(weapon, getInt("Hero", "weaponIndex"));
		assertEquals(ammo, ((short[]) get("Hero", "ammo"))[0]);
	}
}
