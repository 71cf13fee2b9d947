package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
	@Test
	public void bootLogoWithIntroMusicThenSelectLeadsToTheMainMenu() throws Exception
	{
		GameDriver.start();
		GameDriver.waitFor(() -> GameDriver.get("SoundManager", "musicPlayer") != null, 5000);
		Object player = GameDriver.get("SoundManager", "musicPlayer");
		GameDriver.waitFor(() -> GameDriver.playerState(player) == 400, 5000);

		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitUntil("GameScreen", "sceneId", 17);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitUntil("GameScreen", "sceneId", 11);
		GameDriver.waitFor(() -> GameDriver.get("GameScreen", "lines") != null, 5000);
		assertEquals(6, ((String[]) GameDriver.get("GameScreen", "lines")).length);
	}
}
