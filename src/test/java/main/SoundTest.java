package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest
{
	@Test
	public void withMusicOffOnlyTheIntroPlays() throws Exception
	{
		startToMenu();
		// options: music off, back (saved), exit
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 12);
		press(FIRE);
		for (int i = 0; i < 3; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
		press(UP);
		press(FIRE);
		waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader, 5000);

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
