/*
 * Plays MIDI music, weapon and enemy effects, and vibration through the Siemens media and game
 * APIs, using two shared players, musicPlayer and sfxPlayer. Weapon, enemy and explosion sounds
 * are read into byte arrays once by loadSounds and replayed from memory through openStream. Other
 * tracks are opened from resources on each play. Each play request stores its id in a static field
 * and runs on a background thread, and player work inside these threads happens under playerLock.
 * playMusicTrack and playSfxTrack release the old player and leave a realized new one for the
 * caller to configure and start.
 */
package main;

import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class SoundManager {
    /**
     * Used only to reach a Class for getResourceAsStream, which resolves the absolute names given
     * here.
     */
    static Object resourceHost = new Object();
    static SoundListener soundListener = new SoundListener();
    /**
     * Guards both players; the sound threads and stopMusic hold it while they replace, start or
     * stop one.
     */
    static Object playerLock = new Object();
    /**
     * One thread per request kind. A new one is started only when the previous one is no longer
     * alive.
     */
    public static Thread musicThread = null;
    public static Thread weaponThread = null;
    public static Thread enemyThread = null;
    public static Thread stopThread = null;
    /**
     * Preloaded resource bytes, indexed by the id passed to openStream: /sndwpn0 to /sndwpn7 and
     * /sndenm0 to /sndenm6.
     */
    public static byte[][] weaponSounds = new byte[8][];
    public static byte[][] enemySounds = new byte[7][];
    public static byte[] boomSound;
    public static Player musicPlayer;
    public static Player sfxPlayer;
    /**
     * Latest requested ids, read by the worker thread when it runs. A request made while a thread
     * of the same kind is alive starts nothing and only changes the id that thread may still pick
     * up.
     */
    static int musicId;
    static byte weaponId;
    static byte enemyId;

    public static final void init() {
        loadSounds();
    }

    /**
     * Runs when music is on, except id 1, which plays even with music off. Ids 1 to 3 loop forever
     * on musicPlayer (1 and 2 both use /sndintro), 4 plays once, and 10 and 20 play once on
     * sfxPlayer. Any other id takes the lock and does nothing. Player exceptions are dropped.
     */
    public static final void playMusic(int musicId) {
        SoundManager.musicId = musicId;
        if(musicThread == null || !musicThread.isAlive()) {
            musicThread = new Thread() {
                public final void run() {
                    if(GameScreen.musicOn || SoundManager.musicId == 1) {
                        synchronized(playerLock) {
                            try {
                                switch(SoundManager.musicId) {
                                case 1:
                                    playMusicTrack("/sndintro", -1);
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                    break;

                                case 2:
                                    playMusicTrack("/sndintro", -1);
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                    break;

                                case 3:
                                    playMusicTrack("/sndgmcmp", -1);
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                    break;

                                case 4:
                                    playMusicTrack("/sndgmovr", -1);
                                    musicPlayer.setLoopCount(1);
                                    musicPlayer.start();
                                    break;

                                case 10:
                                    playSfxTrack("/sndconsole", -1);
                                    sfxPlayer.setLoopCount(1);
                                    sfxPlayer.start();
                                    break;

                                case 20:
                                    playSfxTrack("/sndboom", -1);
                                    sfxPlayer.setLoopCount(1);
                                    sfxPlayer.start();
                                    break;
                                }
                            } catch(Exception exception) { }
                            return;
                        }
                    }
                }
            };
            musicThread.start();
        }
    }

    /**
     * Gated by musicOn, not sfxOn. Ids 0, 3 and 6 start on sfxPlayer without a loop count and are
     * skipped while sfxPlayer reports state 400. Every other id replaces musicPlayer with the
     * weapon sound looping forever, which ends the current music. The id indexes weaponSounds, so
     * it must be 0 to 7.
     */
    public static final void playWeapon(byte weaponId) {
        SoundManager.weaponId = weaponId;
        if(weaponThread == null || !weaponThread.isAlive()) {
            weaponThread = new Thread() {
                public final void run() {
                    if(GameScreen.musicOn) {
                        synchronized(playerLock) {
                            try {
                                switch(SoundManager.weaponId) {
                                default:
                                    playMusicTrack("/sndwpn", SoundManager.weaponId);
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                    break;

                                case 0:
                                case 3:
                                case 6:
                                    if(sfxPlayer != null && sfxPlayer.getState() == 400)
                                        return;
                                    playSfxTrack("/sndwpn", SoundManager.weaponId);
                                    sfxPlayer.start();
                                    break;
                                }
                            } catch(Exception exception) { }
                            return;
                        }
                    }
                }
            };
            weaponThread.start();
        }
    }

    /**
     * Stops and frees both players on a background thread, music first; any exception is dropped.
     */
    public static final void stopSounds() {
        if(stopThread == null || !stopThread.isAlive()) {
            stopThread = new Thread() {
                public final void run() {
                    synchronized(playerLock) {
                        try {
                            musicPlayer.stop();
                            musicPlayer.deallocate();
                            sfxPlayer.stop();
                            sfxPlayer.deallocate();
                        } catch(Exception exception) { }
                    }
                }
            };
            stopThread.start();
        }
    }

    /**
     * Unlike stopSounds, this runs on the caller's thread and waits for playerLock, so it can
     * block while a sound thread holds the lock.
     */
    public static final void stopMusic() {
        synchronized(playerLock) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
            } catch(Exception exception) { }
        }
    }

    /**
     * Enemy ids are 1-based: id 1 plays enemySounds[0], so valid ids are 1 to 7. sfxPlayer is
     * always replaced, but the new effect starts only if musicPlayer is not in state 400.
     */
    public static final void playEnemy(byte enemyId) {
        SoundManager.enemyId = enemyId;
        if(enemyThread == null || !enemyThread.isAlive()) {
            enemyThread = new Thread() {
                public final void run() {
                    if(GameScreen.musicOn) {
                        synchronized(playerLock) {
                            playSfxTrack("/sndenm", SoundManager.enemyId - 1);
                            try {
                                if(musicPlayer.getState() != 400) {
                                    sfxPlayer.setLoopCount(1);
                                    sfxPlayer.start();
                                }
                            } catch(Exception exception) { }
                        }
                    }
                }
            };
            enemyThread.start();
        }
    }

    /**
     * Counts bytes by reading the resource to its end, since its length is not known in advance. A
     * missing resource, for which getResourceAsStream returns null, gives 0.
     */
    public static final int resourceSize(String name) {
        int count = 0;
        InputStream inputStream = resourceHost.getClass().getResourceAsStream(name);
        try {
            while(inputStream.read() != -1)
                count++;
            inputStream.close();
        } catch(Exception exception) { }
        return count;
    }

    /**
     * Each resource is opened twice: once for resourceSize to size the array, once to copy its
     * bytes in. A failed read leaves that byte 0.
     */
    public static final void loadSounds() {
        for(int weaponIndex = 0; weaponIndex < 8; weaponIndex++) {
            int weaponResourceSize = resourceSize("/sndwpn" + weaponIndex);
            weaponSounds[weaponIndex] = new byte[weaponResourceSize];
            InputStream inputStream = resourceHost.getClass().getResourceAsStream("/sndwpn" + weaponIndex);
            for(int byteIndex = 0; byteIndex < weaponResourceSize; byteIndex++)
                try {
                    // At end of stream, read() returns -1, which is stored as byte -1.
                    weaponSounds[weaponIndex][byteIndex] = (byte) inputStream.read();
                } catch(Exception exception) { }
            try {
                inputStream.close();
            } catch(Exception exception) { }
        }

        for(int enemyIndex = 0; enemyIndex < 7; enemyIndex++) {
            int enemyResourceSize = resourceSize("/sndenm" + enemyIndex);
            enemySounds[enemyIndex] = new byte[enemyResourceSize];
            InputStream inputStream = resourceHost.getClass().getResourceAsStream("/sndenm" + enemyIndex);
            for(int k = 0; k < enemyResourceSize; k++)
                try {
                    enemySounds[enemyIndex][k] = (byte) inputStream.read();
                } catch(Exception exception) { }
            try {
                inputStream.close();
            } catch(Exception exception) { }
        }

        // The explosion sound is stored the same way under the single name /sndboom.
        int boomSize = resourceSize("/sndboom");
        boomSound = new byte[boomSize];
        InputStream inputStream = resourceHost.getClass().getResourceAsStream("/sndboom");
        for(int j = 0; j < boomSize; j++)
            try {
                boomSound[j] = (byte) inputStream.read();
            } catch(Exception exception) { }
        try {
            inputStream.close();
        } catch(Exception exception) { }
    }

    /**
     * Preloaded names are served from memory: /sndwpn and /sndenm index their array with id, and
     * /sndboom ignores it. Any other name is a resource, with id appended unless it is -1; for
     * example ("/sndintro", -1) opens /sndintro. Each call returns a new stream, so each player
     * reads from the start.
     */
    public static final InputStream openStream(String name, int id) {
        InputStream inputStream;
        if(name.equals("/sndwpn"))
            inputStream = new ByteArrayInputStream(weaponSounds[id]);
        else
        if(name.equals("/sndenm"))
            inputStream = new ByteArrayInputStream(enemySounds[id]);
        else
        if(name.equals("/sndboom"))
            inputStream = new ByteArrayInputStream(boomSound);
        else {
            if(id != -1)
                name = name + id;
            inputStream = resourceHost.getClass().getResourceAsStream(name);
        }
        return inputStream;
    }

    /**
     * Stops, frees and closes the previous music player, then creates a MIDI player from the
     * stream and realizes it. It does not start the player, so callers set the loop count and call
     * start. Failures are dropped.
     */
    public static final void playMusicTrack(String name, int id) {
        try {
            if(musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
        } catch(Exception exception) { }
        try {
            musicPlayer = Manager.createPlayer(openStream(name, id), "audio/midi");
            musicPlayer.realize();
        } catch(Exception exception) { }
    }

    /**
     * Works like playMusicTrack for sfxPlayer, and also registers soundListener on the new player.
     */
    public static final void playSfxTrack(String name, int id) {
        try {
            if(sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
            }
        } catch(Exception exception) { }
        try {
            sfxPlayer = Manager.createPlayer(openStream(name, id), "audio/midi");
            sfxPlayer.realize();
            sfxPlayer.addPlayerListener(soundListener);
        } catch(Exception exception) { }
    }

    /**
     * Vibrates only when effects are on; any exception, including IllegalStateException, is
     * ignored.
     */
    public static final void vibrate(int duration) {
        if(GameScreen.sfxOn) {
            try {
                Vibrator.triggerVibrator(duration);
            } catch(IllegalStateException illegalStateException) {
                return;
            } catch(Exception exception) {
                return;
            }
        }
    }
}
