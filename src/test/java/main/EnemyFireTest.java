/*
 * Walks to column 40 and waits up to 30 seconds for an enemy bullet, which must take exactly 5
 * health.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyFireTest
{
	@Test
	public void enemyBulletTakesItsDamageFromTheHero() throws Exception
	{
		newGame();
		walkTo(40);
		int health = getInt("Hero", "health");
		waitFor(() -> getInt("Hero", "health") < health, 30000);
		// fireBase of /e1.cfg and /e2.cfg
		assertEquals(health - 5, getInt("Hero", "health"));
	}
}
