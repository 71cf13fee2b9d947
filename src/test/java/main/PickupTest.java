package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest
{
	@Test
	public void shieldPickupRaisesShieldAndLeavesTheMap() throws Exception
	{
		newGame();
		assertEquals(0, getInt("Hero", "shield"));
		walkTo(7);
		assertEquals(10, getInt("Hero", "shield"));
		assertEquals(0, ((short[]) get("GameScreen", "tiles"))[6 * 20 + 1] & 0xff);
	}
}
