package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void bootLogoWithIntroMusicThenSelectLeadsToTheMainMenu() throws Exception
	{
		// the intro's player is seen started on the boot logo
		startToMenu();
		waitFor(() -> get("GameScreen", "lines") != null, 5000);
		// The main menu's text holds six lines.
		assertEquals(6, ((String[]) get("GameScreen", "lines")).length);
	}
}
