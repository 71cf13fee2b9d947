/*
 * Creates the game screen on the first start and keeps the running midlet in a static field so
 * exitGame can end it.
 */
package main;

import javax.microedition.midlet.MIDlet;

/*
 * Main midlet.
 */
public final class Inca2 extends MIDlet
{
	static Inca2 instance;

	static GameScreen game = null;

	public Inca2()
	{
		instance = this;
	}

	public final void destroyApp(boolean unconditional)
	{

	}

	public final void startApp()
	{
		// startApp runs again after a pause, so the screen is only built once.
		if (game == null)
		{
			game = new GameScreen();
		}
	}

	public final void pauseApp()
	{
		
	}

	public static final void exitGame()
	{
		instance.notifyDestroyed();
	}
}
