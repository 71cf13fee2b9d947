/*
 * Starts a new game and checks that the waiting screen (scene 10) gives way to the stage 1 dialog
 * (scene 6), with a jungle title and a 60-column map. Once the dialog is read, the hero must stand
 * in column 3, row 1, with 100 health.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void newGameLoadsStageOneBehindTheWaitingScreenAndOpensItsDialog() throws Exception
	{
		startToMenu();
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 10);
		waitUntil("GameScreen", "sceneId", 6);
		assertEquals(1, getInt("GameScreen", "stage"));
		assertTrue(((String) get("GameScreen", "levelTitle")).contains("jungle"));
		assertEquals(0, getInt("GameScreen", "pendingAction"));
		assertEquals(60, getInt("GameScreen", "mapColumns"));
		skipDialog();
		assertEquals(3, heroColumn());
		assertEquals(1, heroRow());
		assertEquals(100, getInt("Hero", "health"));
	}
}
