/*
 * Stand-in for Siemens' com.siemens.mp.media.Manager. It hands on to the host's
 * javax.microedition.media.Manager and wraps the player it makes, passing its events on.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager
{
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		final javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(stream, type);
		return new Player()
		{
			public void realize() throws MediaException
			{
				player.realize();
			}

			public void start() throws MediaException
			{
				player.start();
			}

			public void stop() throws MediaException
			{
				player.stop();
			}

			public void deallocate()
			{
				player.deallocate();
			}

			public void close()
			{
				player.close();
			}

			public void setLoopCount(int count)
			{
				player.setLoopCount(count);
			}

			public int getState()
			{
				return player.getState();
			}

			public void addPlayerListener(final PlayerListener listener)
			{
				final Player wrapper = this;
				player.addPlayerListener(new javax.microedition.media.PlayerListener()
				{
					public void playerUpdate(javax.microedition.media.Player source, String event, Object eventData)
					{
						listener.playerUpdate(wrapper, event, eventData);
					}
				});
			}
		};
	}
}
