package main;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots main.Inca2 in MicroEmulator's headless host, from the built classes and resources, and
 * drives it as a player does. The running classes are the emulator's MIDlet class loader's, so
 * their statics are read and their methods called by reflection.
 */
final class GameDriver
{
	/**
	 * Key codes as the emulator takes them: character codes of the digit keys, star and pound, and
	 * negatives for the soft keys.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, JUMP = 49, SKIP = 48;
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, STAR = 42, POUND = 35;

	/**
	 * The running MIDlet's class loader; null only before the first start.
	 */
	static ClassLoader loader;

	/**
	 * Starts the MIDlet; called again after it has ended, it is the next start. The record store
	 * is kept in files under a home folder of this JVM's own, so a next start reads it.
	 */
	static void start() throws Exception
	{
		if (loader == null)
		{
			// Set once per JVM, so later starts read the records the earlier ones wrote.
			System.setProperty("user.home", Files.createTempDirectory("inca2").toString());
		}
		// The wait below ignores a MIDlet of the previous loader, so a restart is not mistaken for
		// the ended run.
		final ClassLoader previous = loader;
		Headless.main(new String[] {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(), "main.Inca2"});
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return MIDletBridge.getCurrentMIDlet() != null
						&& MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != previous;
			}
		}, 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitUntil("GameScreen", "sceneId", 16);
	}

	/**
	 * Boots the game, sees the intro music start on the boot logo, and passes the logo sequence
	 * and splash to the main menu. Returns the intro's player.
	 */
	static Object startToMenu() throws Exception
	{
		start();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Object player = get("SoundManager", "musicPlayer");
				return player != null && playerState(player) == 400;
			}
		}, 5000);
		Object intro = get("SoundManager", "musicPlayer");
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 17);
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 11);
		return intro;
	}

	/** Moves a menu's cursor down from the top to the entry and selects it. */
	static void choose(int entry) throws Exception
	{
		// Counts from the top entry, so it assumes the cursor is there; entry 0 is the first.
		for (int i = 0; i < entry; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** Ends the running MIDlet through the main menu's exit entry. */
	static void exitFromMenu() throws Exception
	{
		final ClassLoader running = loader;
		choose(5);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != running;
			}
		}, 5000);
	}

	/** Starts a new game from the main menu and reads its opening dialog to the end. */
	static void newGame() throws Exception
	{
		startToMenu();
		press(FIRE);
		waitUntil("GameScreen", "sceneId", 6);
		skipDialog();
	}

	static void skipDialog() throws Exception
	{
		// At most 50 skips; the wait after still allows 20 seconds for the queue to empty.
		for (int i = 0; i < 50 && getInt("GameScreen", "commandQueue") != 0; i++)
		{
			press(SKIP);
		}
		waitUntil("GameScreen", "commandQueue", 0);
	}

	/** The map column the hero stands in; rows count from the bottom. */
	static int heroColumn() throws Exception
	{
		// Tiles run column by column; with 20 rows, index 45 is column 45 / 20 + 1 = 3, row 45 %
		// 20 = 5.
		return getInt("Hero", "tileIndex") / getInt("GameScreen", "mapRows") + 1;
	}

	static int heroRow() throws Exception
	{
		return getInt("Hero", "tileIndex") % getInt("GameScreen", "mapRows");
	}

	/**
	 * Walks in short steps until the hero reaches the column, jumping where a wall stops it and
	 * reading any dialog on the way.
	 */
	static void walkTo(int column) throws Exception
	{
		for (int i = 0, last = 0; i < 300 && heroColumn() != column; i++)
		{
			// A step that leaves tileIndex * 12 + subX unchanged counts as blocked, so the hero
			// jumps and gets a second to land.
			last = getInt("Hero", "tileIndex") * 12 + getInt("Hero", "subX");
			hold(heroColumn() < column ? RIGHT : LEFT, getInt("Hero", "state") == 3 ? 200 : 40);
			if (getInt("Hero", "tileIndex") * 12 + getInt("Hero", "subX") == last)
			{
				press(JUMP);
				Thread.sleep(1000);
			}
			skipDialog();
		}
		assertEquals(column, heroColumn());
	}

	/** Walks to the exit pickup in the given column and takes it. */
	static void takeExit(int column) throws Exception
	{
		// Stops three columns short, then runs right for 1.5 seconds onto the pickup.
		walkTo(column - 3);
		hold(RIGHT, 1500);
	}

	/**
	 * Plays a new game to the exit of stage 1; returns the hero's health, shield, weapon and
	 * weapon 0's ammo as it left.
	 */
	static int[] finishStageOne() throws Exception
	{
		newGame();
		takeExit(57);
		waitUntil("GameScreen", "stage", 2);
		return new int[] {getInt("Hero", "health"), getInt("Hero", "shield"), getInt("Hero", "weaponIndex"),
				((short[]) get("Hero", "ammo"))[0]};
	}

	static Object enemy(int index, String name) throws Exception
	{
		Object enemy = ((Object[]) get("GameScreen", "enemies"))[index];
		return enemy.getClass().getField(name).get(enemy);
	}

	static Field field(String type, String name) throws Exception
	{
		// Read through the MIDlet's loader: the test's own copy of a class is a different class
		// with its own statics.
		Field field = loader.loadClass("main." + type).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String type, String name) throws Exception
	{
		return field(type, name).get(null);
	}

	static int getInt(String type, String name) throws Exception
	{
		return ((Number) get(type, name)).intValue();
	}

	/** The state of a Siemens player of the running game: 400 started, 0 closed. */
	static int playerState(Object player) throws Exception
	{
		return (Integer) loader.loadClass("com.siemens.mp.media.Player").getMethod("getState").invoke(player);
	}

	/** Presses and releases a key, a few frames apart. */
	static void press(int key) throws Exception
	{
		hold(key, 100);
	}

	static void hold(int key, long millis) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(millis);
		display.keyReleased(key);
		Thread.sleep(100);
	}

	static void waitUntil(final String type, final String name, final int value) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return getInt(type, name) == value;
			}
		}, 20000);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			// On time-out the error gives scene, queue in hex, and the hero's place once a map is
			// loaded, mapRows not 0.
			if (System.currentTimeMillis() > end)
			{
				String hero = getInt("GameScreen", "mapRows") == 0 ? "" : ", hero at " + heroColumn() + ","
						+ heroRow() + " in state " + get("Hero", "state") + ", health " + get("Hero", "health");
				throw new AssertionError("timed out waiting: scene " + get("GameScreen", "sceneId") + ", queue "
						+ Integer.toHexString(getInt("GameScreen", "commandQueue")) + hero);
			}
			Thread.sleep(20);
		}
	}
}
