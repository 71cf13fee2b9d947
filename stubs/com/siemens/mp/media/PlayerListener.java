/*
 * Stand-in for Siemens' com.siemens.mp.media.PlayerListener: the events of a Player, passed on by
 * Manager from the host's javax.microedition.media.
 */
package com.siemens.mp.media;

public interface PlayerListener
{
	void playerUpdate(Player player, String event, Object eventData);
}
