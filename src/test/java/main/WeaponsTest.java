/*
 * Gets 777 ammo from the cheat menu's top entry. STAR must then select weapon 7, and POUND must
 * wrap to weapon 0. Each of the eight weapons then fires for 1.2 seconds, and its 15-bit ammo
 * count must drop below 777.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponsTest
{
	@Test
	public void everyWeaponKindFiresAndSpendsAmmoAndStarHashSwitch() throws Exception
	{
		newGame();
		CheatTest.openCheatMenu();
		press(FIRE);
		waitUntil("GameScreen", "commandQueue", 0);
		press(STAR);
		assertEquals(7, getInt("Hero", "weaponIndex"));
		press(POUND);
		for (int weapon = 0; weapon < 8; weapon++)
		{
			assertEquals(weapon, getInt("Hero", "weaponIndex"));
			hold(FIRE, 1200);
			assertTrue("weapon " + weapon, (((short[]) get("Hero", "ammo"))[weapon] & 0x7fff) < 777);
			waitFor(() -> get("GameScreen", "effectA") == null, 5000);
			// a shot may have met an enemy and fired its threshold event
			skipDialog();
			press(POUND);
		}
	}
}
