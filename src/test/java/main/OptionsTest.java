/*
 * Toggles the first three options entries and leaves by the fourth, then exits and boots again.
 * The restart reads the same record store, so music and sound effects must be off and hard mode
 * on.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void togglesSavedByBackAreReadOnTheNextStart() throws Exception
	{
		startToMenu();
		choose(2);
		waitUntil("GameScreen", "sceneId", 12);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(false, get("GameScreen", "musicOn"));
		press(DOWN);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
		exitFromMenu();

		start();
		assertEquals(false, get("GameScreen", "musicOn"));
		assertEquals(false, get("GameScreen", "sfxOn"));
		assertEquals(true, get("GameScreen", "hardMode"));
	}
}
