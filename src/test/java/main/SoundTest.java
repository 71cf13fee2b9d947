package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest
{
	@Test
	public void withMusicOffOnlyTheIntroPlays() throws Exception
	{
		startToMenu();
		// options: music off, back (saved), exit
		choose(2);
		waitUntil("GameScreen", "sceneId", 12);
		press(FIRE);
		// From the first entry, three downs reach back, which saves the toggle.
		choose(3);
		waitUntil("GameScreen", "sceneId", 11);
		exitFromMenu();

		Object intro = startToMenu();
		press(FIRE);
		// the stage's opening dialog would play the console sound with music on
		waitUntil("GameScreen", "sceneId", 6);
		Thread.sleep(500);
		// No effect player is made, and the intro's player is still the music player.
		assertNull(get("SoundManager", "sfxPlayer"));
		assertEquals(intro, get("SoundManager", "musicPlayer"));
	}
}
