package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest
{
	@Test
	public void heroWalksJumpsClimbsAndFallsWithDamage() throws Exception
	{
		newGame();
		walkTo(4);
		press(UP);
		waitUntil("Hero", "state", 1);
		waitUntil("Hero", "state", 0);
		assertEquals(1, heroRow());

		walkTo(26);
		// At column 26 a short hold of UP gives state 8, and three more seconds climb to row 9.
		hold(UP, 200);
		assertEquals(8, getInt("Hero", "state"));
		hold(UP, 3000);
		assertEquals(9, heroRow());
		assertTrue(getInt("GameScreen", "tileScrollY") > 0);

		// off the platform's end, a fall of eight tiles
		int health = getInt("Hero", "health");
		walkTo(34);
		waitFor(() -> heroRow() == 1 && getInt("Hero", "state") == 0, 5000);
		// 10 for each tile past five; a stray bullet may add 5
		int lost = health - getInt("Hero", "health");
		// Eight tiles: (8 - 5) * 10 = 30, or 35 with a bullet.
		assertTrue(lost == 30 || lost == 35);
	}
}
