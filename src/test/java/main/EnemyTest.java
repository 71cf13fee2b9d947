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

		// the flyer patrols the ground floor; weapon 0 meets it wherever it shows
		walkTo(22);
		for (int i = 0; i < 300 && !(Boolean) enemy(1, "dead"); i++)
		{
			if ((Boolean) enemy(1, "inRangeX"))
			{
				press(((Number) enemy(1, "pixelX")).intValue() > getInt("Hero", "posX") ? RIGHT : LEFT);
				hold(FIRE, 300);
			}
			else
			{
				hold(RIGHT, 40);
			}
			skipDialog();
		}
		assertEquals(2, getInt("GameScreen", "pendingAction"));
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
