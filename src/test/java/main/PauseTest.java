/*
 * Pauses at column 9 with the left soft key, waits for the four-line pause menu and resumes with
 * FIRE. The hero's tile, the stage and the wall image must survive the pause, and the hero must
 * still walk a column on.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void softKeyPausesAndResumeRedrawsTheSameStage() throws Exception
	{
		newGame();
		walkTo(9);
		int tile = getInt("Hero", "tileIndex");
		// eleven pickups in one row out of reach, all of which the resumed view redraws
		short[] tiles = (short[]) get("GameScreen", "tiles");
		for (int c = getInt("GameScreen", "tileScrollX") + 1, i = 0; i < 11; c++, i++)
		{
			// Writes tile 0x83 straight into row 10 of the eleven array columns after tileScrollX,
			// so the resumed view has them to redraw.
			tiles[c * 20 + 10] = 0x83;
		}
		press(SOFT_LEFT);
		waitUntil("GameScreen", "sceneId", 13);
		waitFor(() -> get("GameScreen", "lines") != null && ((String[]) get("GameScreen", "lines")).length == 4, 5000);
		press(FIRE);
		waitUntil("GameScreen", "commandQueue", 0);
		assertEquals(tile, getInt("Hero", "tileIndex"));
		assertEquals(1, getInt("GameScreen", "stage"));
		assertNotNull(get("GameScreen", "wallImage"));
		walkTo(10);
	}
}
