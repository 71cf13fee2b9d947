/*
 * Opens help (scene 14) and presses down 40 times, so the list is expected to reach its bottom.
 * There the scroll must rest at lines - 1 - sceneOffset, and up must lower it by one.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpScrollsAndSelectReturnsToTheMenu() throws Exception
	{
		startToMenu();
		choose(3);
		waitUntil("GameScreen", "sceneId", 14);
		for (int i = 0; i < 40; i++)
		{
			press(DOWN);
		}
		int rows = getInt("GameScreen", "sceneOffset");
		int lines = ((String[]) get("GameScreen", "lines")).length;
		assertTrue(lines - 1 > rows);
		// For example, 30 lines and a sceneOffset of 10 give a last scroll of 19, and one press of
		// up then gives 18.
		assertEquals(lines - 1 - rows, getInt("GameScreen", "listScroll"));
		press(UP);
		assertEquals(lines - 2 - rows, getInt("GameScreen", "listScroll"));
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
	}
}
