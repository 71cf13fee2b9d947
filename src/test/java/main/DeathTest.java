package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest
{
	@Test
	public void healthAtZeroEndsInTheMainMenu() throws Exception
	{
		newGame();
		// the spikes at column 14 hurt as long as the hero stands on them
		walkTo(14);
		// Up to 20 seconds for the spikes to bring health to zero or below.
		waitFor(() -> (Boolean) get("Hero", "dying"), 20000);
		assertTrue(getInt("Hero", "health") <= 0);
		waitUntil("GameScreen", "sceneId", 11);
	}
}
