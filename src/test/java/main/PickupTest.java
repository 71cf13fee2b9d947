package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest
{
	static int tile(int column, int row) throws Exception
	{
		// 20 entries a column; only the low byte is compared.
		return ((short[]) get("GameScreen", "tiles"))[column * 20 + row] & 0xff;
	}

	@Test
	public void pickupsTriggersSpikesAndTheExplodingTile() throws Exception
	{
		newGame();
		assertEquals(0, getInt("Hero", "shield"));
		walkTo(7);
		// The pickup adds 10 shield and is cleared from the map.
		assertEquals(10, getInt("Hero", "shield"));
		assertEquals(0, tile(6, 1));

		// the trigger tile queues dialog text 1 and is cleared
		walkTo(13);
		assertEquals(1, getInt("GameScreen", "pendingAction"));
		assertEquals(0, tile(12, 1));

		// the spikes hurt, the shield first
		walkTo(15);
		assertEquals(0, getInt("Hero", "shield"));

		// the exploding tile turns solid and its blast hurts
		int health = getInt("Hero", "health");
		walkTo(39);
		assertEquals(0x7f, tile(38, 0));
		assertTrue(getInt("Hero", "health") < health);
	}
}
