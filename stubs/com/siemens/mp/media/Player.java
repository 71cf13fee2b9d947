/*
 * Stand-in for Siemens' com.siemens.mp.media.Player, with the members the game calls. Manager
 * hands each call on to a javax.microedition.media.Player of the host.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public interface Player
{
	void realize() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	void setLoopCount(int count);

	int getState();

	void addPlayerListener(PlayerListener listener);
}
