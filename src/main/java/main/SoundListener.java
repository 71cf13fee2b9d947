package main;

import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

/**
 * Stops and releases players once their media has finished.
 */
public final class SoundListener implements PlayerListener
{
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Only end of media releases the player. A failure while stopping a finished player is
		// ignored.
		if(event.equals("endOfMedia"))
		{
			try
			{
				player.stop();
				player.deallocate();
			}
			catch(Exception e){}
		}
	}
}
