package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
	@Test
	public void enemiesTurnOnDirectionTilesFireTheirThresholdEventAndDropTheirItem() throws Exception
	{
		newGame();
		// the walker between the direction tiles at columns 42 and 52 turns at either end
		waitFor(() -> ((Number) enemy(0, "speedX")).intValue() < 0, 30000);
		assertTrue(((Number) enemy(0, "tileCol")).intValue() >= 48);

		// the flyer patrols the ground floor right of the wall at column 19; weapon 0 meets it
		walkTo(22);
		press(RIGHT);
		waitFor(() -> (Boolean) enemy(1, "inRangeX") && ((Number) enemy(1, "tileCol")).intValue() < 32, 30000);
		for (int i = 0; i < 30 && ((Number) enemy(1, "health")).intValue() > 10; i++)
		{
			hold(FIRE, 300);
		}
		waitUntil("GameScreen", "pendingAction", 2);
		skipDialog();
		for (int i = 0; i < 20 && !(Boolean) enemy(1, "dead"); i++)
		{
			hold(FIRE, 300);
		}
		int column = ((Number) enemy(1, "tileCol")).intValue();
		waitFor(() -> ((Number) enemy(1, "dropFlags")).intValue() == 0, 10000);
		short[] tiles = (short[]) get("GameScreen", "tiles");
		boolean dropped = false;
		for (int c = column - 1; c <= column + 1; c++)
		{
			for (int r = 1; r < 19; r++)
			{
				dropped |= (tiles[c * 20 + r] & 0xff) == 0x82;
			}
		}
		assertTrue(dropped);
	}
}
