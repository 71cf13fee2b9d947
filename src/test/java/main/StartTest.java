package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void bootLogoWithIntroMusicThenSelectLeadsToTheMainMenu() throws Exception
	{
		start();
		waitFor(() -> get("SoundManager", "musicPlayer") != null, 5000);
		Object intro = get("SoundManager", "musicPlayer");
		waitFor(() -> playerState(intro) == 400, 5000);

		press(FIRE);
		waitUntil("GameScreen", "sceneId", 17);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
		waitFor(() -> get("GameScreen", "lines") != null, 5000);
		assertEquals(6, ((String[]) get("GameScreen", "lines")).length);
	}
}
