/*
 * Opens the credits from the menu and waits for their scroll offset to drop below -100, then
 * expects the main menu again.
 */
package main;

import static main.GameDriver.*;

import org.junit.Test;

public class CreditsTest
{
	@Test
	public void creditsScrollByThemselvesBackToTheMenu() throws Exception
	{
		startToMenu();
		choose(4);
		waitUntil("GameScreen", "sceneId", 15);
		waitFor(() -> getInt("GameScreen", "sceneProgress") < -100, 10000);
		waitUntil("GameScreen", "sceneId", 11);
	}
}
