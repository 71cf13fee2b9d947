/*
 * Checks that weapon 0 is held at column 9 and that a shot from column 16 clears a wall tile. It
 * then fires at enemy 0 from column 40 until the enemy dies, and expects the enemy's health and
 * the weapon's ammo count to fall.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest
{
	@Test
	public void pickedUpWeaponBreaksAWallAndKillsAnEnemy() throws Exception
	{
		newGame();
		walkTo(9);
		assertEquals(0, getInt("Hero", "weaponIndex"));
		// the hitscan breaks the wall tile at hand height
		walkTo(16);
		press(RIGHT);
		hold(FIRE, 300);
		// Tiles are stored column by column, 20 rows each, so entry 19 * 20 + 2 = 382 is array
		// column 19, row 2, which heroColumn calls column 20 because it counts from 1. The low
		// byte is the tile kind.
		assertEquals(0, ((short[]) get("GameScreen", "tiles"))[19 * 20 + 2] & 0xff);
		walkTo(40);
		int weapon = getInt("Hero", "weaponIndex");
		// The 0x7fff mask drops the top bit and leaves the count.
		int ammo = ((short[]) get("Hero", "ammo"))[weapon] & 0x7fff;
		int health = ((Number) enemy(0, "health")).intValue();
		press(RIGHT);
		hold(FIRE, 400);
		assertTrue(((Number) enemy(0, "health")).intValue() < health);
		for (int i = 0; i < 10 && !(Boolean) enemy(0, "dead"); i++)
		{
			hold(FIRE, 400);
		}
		assertTrue((Boolean) enemy(0, "dead"));
		assertTrue((((short[]) get("Hero", "ammo"))[weapon] & 0x7fff) < ammo);
	}
}
