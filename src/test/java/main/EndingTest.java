package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
	@Test
	public void afterStageSixTheHelicopterTakesTheHeroHomeToTheEndCredits() throws Exception
	{
		newGame();
		takeExit(57);
		// Stage 1's exit pickup is in column 57; those of stages 2 to 6 are in column 26.
		for (int stage = 2; stage <= 6; stage++)
		{
			waitUntil("GameScreen", "stage", stage);
			waitUntil("GameScreen", "commandQueue", 0);
			takeExit(26);
		}
		waitUntil("GameScreen", "sceneId", 18);
		assertEquals(7, getInt("GameScreen", "stage"));
		// the helicopter lands and its dialog opens
		waitUntil("GameScreen", "pendingAction", 0);
		waitUntil("GameScreen", "planeSpeed", 0);
		// the hero boards and the helicopter leaves the top
		waitFor(() -> getInt("GameScreen", "planeY") < -51, 20000);
		press(FIRE);
		// the end credits, /c, hold at their last line
		waitUntil("GameScreen", "sceneId", 15);
		// The credits reach nine lines and hold before scene 16 takes over.
		waitFor(() -> get("GameScreen", "lines") != null && ((String[]) get("GameScreen", "lines")).length == 9, 5000);
		waitUntil("GameScreen", "sceneId", 16);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 17);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
	}
}
