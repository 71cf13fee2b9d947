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
