/*
 * Finishes stage 1 and waits for stage 2's 30-column map, then reads both record stores. Byte 3 of
 * the first settings record must hold the reached stage, 2. The first game record must begin with
 * three shorts in the order shield, health, weapon.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitLoadsStageTwoAndSavesItAsReached() throws Exception
	{
		int[] hero = finishStageOne();
		waitUntil("GameScreen", "mapColumns", 30);

		RecordStore settings = RecordStore.openRecordStore("Inca2_settings", false);
		assertEquals(2, settings.getRecord(1)[3]);
		settings.closeRecordStore();
		RecordStore game = RecordStore.openRecordStore("Inca2_game", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(game.getRecord(1)));
		game.closeRecordStore();
		assertEquals(hero[1], in.readShort());
		assertEquals(hero[0], in.readShort());
		assertEquals(hero[2], in.readShort());
	}
}
