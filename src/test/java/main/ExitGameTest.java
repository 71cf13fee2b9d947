/*
 * Boots to the main menu and ends the MIDlet through its exit entry.
 */
package main;

import static main.GameDriver.*;

import org.junit.Test;

public class ExitGameTest
{
	@Test
	public void exitEntryEndsTheMidlet() throws Exception
	{
		startToMenu();
		exitFromMenu();
	}
}
