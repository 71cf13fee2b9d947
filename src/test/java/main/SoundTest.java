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
		choose(3);
		waitUntil("GameScreen", "sceneId", 11);
		exitFromMenu();

		start();
		waitFor(() -> get("SoundManager", "musicPlayer") != null, 5000);
		Object intro = get("SoundManager", "musicPlayer");
		waitFor(() -> playerState(intro) == 400, 5000);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 17);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
		press(FIRE);
		// the stage's opening dialog would play the console sound with music on
		waitUntil("GameScreen", "sceneId", 6);
		Thread.sleep(500);
		assertNull(get("SoundManager", "sfxPlayer"));
		assertEquals(intro, get("SoundManager", "musicPlayer"));
	}
}
