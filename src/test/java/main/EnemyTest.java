package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// At most 300 rounds: face the flyer and fire while it is in range, else step right.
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
		// The drop must show as tile 0x82 in its column or a neighbour, rows 1 to 18, at 20
		// entries a column.
		for (int c = column - 1; c <= column + 1; c++)
		{
			for (int r = 1; r < 19; r++)
			{
				dropped |= (tiles[c * 20 + r] & 0xff) == 0x82;
			}
		}
		assertTrue(dropped);
	}

	@Test
	public void aWideEnemyOnATallMapChecksItsRightColumn()
	{
		// in a map of 150-tile columns, the right column of a kind 2 enemy (two tiles wide) lies
		// 150 entries on from its left one
		GameScreen.mapRows = 150;
		GameScreen.tiles = new short[600];
		Enemy enemy = new Enemy((byte) 2, (short) 1, (short) 5, (short) 10, (byte) 1, (byte) 0, (byte) 2, 0, (short) 0);
		GameScreen.tiles[155 + 150] = 0x60;
		assertFalse(enemy.clearRow(155));
	}
}
