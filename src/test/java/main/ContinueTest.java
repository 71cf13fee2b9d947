/*
 * Finishes stage 1, then goes through the pause menu and the main menu to the continue list (scene
 * 19), which must offer stage 2. Starting that stage must restore the health, shield, weapon and
 * weapon-0 ammo the hero had when he left stage 1.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueListsTheStagesReachedAndStartsOneWithItsSavedHero() throws Exception
	{
		int[] hero = finishStageOne();
		waitUntil("GameScreen", "commandQueue", 0);

		// pause menu, main menu, continue
		press(SOFT_LEFT);
		waitUntil("GameScreen", "sceneId", 13);
		choose(3);
		waitUntil("GameScreen", "sceneId", 11);
		choose(1);
		waitUntil("GameScreen", "sceneId", 19);
		assertEquals(2, getInt("GameScreen", "reachedStage"));
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 10);
		waitUntil("GameScreen", "commandQueue", 0);
		assertEquals(2, getInt("GameScreen", "stage"));
		assertEquals(hero[0], getInt("Hero", "health"));
		assertEquals(hero[1], getInt("Hero", "shield"));
		assertEquals(hero[2], getInt("Hero", "weaponIndex"));
		// Compared unmasked, so all 16 bits of the slot, the top bit included, must match.
		assertEquals(hero[3], ((short[]) get("Hero", "ammo"))[0]);
	}
}
