/*
 * Runs the whole game on one full-screen canvas. A frame loop repaints about every 20 ms, and each
 * paint either plays the level (tile view, enemies, hero, bullets, status bar) or, while commands
 * are queued, advances scripted screens such as menus, transitions, dialog and credits. Commands
 * are bytes packed into three ints: queueCommand appends them, runNextCommand and runScene consume
 * them, and a scene command stays at the front until its renderer reports that it is done. The
 * level view is a tile map scrolled through two off-screen buffers that are shifted by whole tiles
 * and patched with drawTileRegion, while key handlers only set flags or hero state that the next
 * paint reads.
 */
package main;

import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform GameCanvas for drawing and key callbacks and implements Runnable for the
 * frame loop in run. Nearly all state is static, so most methods are called without an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Frame counter, advanced once per run(); drawPlaneScene masks it to pick the rotor frame.
     */
    public static int tick;
    public static boolean cheatsUsed;
    /**
     * Expected sequence of translated key codes, matched one key at a time by checkCheatCode while
     * the pause prompt (scene 7) is up; cheatIndex is the position reached so far.
     */
    public static int[] cheatSequence;
    public static byte cheatIndex;
    /**
     * Scratch list of packed pickup draws for drawTileRegion, with one int per tile of the view
     * buffer, so even a full-view redraw fits.
     */
    public static int[] drawQueue;
    public static short screenWidth;
    public static short screenHeight;
    public static int bgColor;
    /**
     * Margins that centre the play area on the screen; paint translates by them and fills the
     * margins white.
     */
    public static byte offsetX;
    public static byte offsetY;
    /**
     * Pixels the view still has to scroll on each axis. Every assignment rounds it to a multiple
     * of 6, because paint moves it 6 px per frame toward zero and it must land exactly on 0.
     * Positive values scroll toward higher columns or lower rows.
     */
    public static int pendingScrollX;
    public static int pendingScrollY;
    /**
     * Two view-sized buffers. activeBuffer names the one that holds the current view, and
     * activeGraphics draws into it; the scroll methods copy it shifted by one tile into the other
     * buffer and then swap.
     */
    public static Image activeBuffer;
    public static Image bufferOne;
    public static Image bufferTwo;
    public static Graphics activeGraphics;
    /**
     * Translation that renderScene applies to sceneGraphics each frame. Scenes that cover only the
     * play area set it to the margins, and full-screen scenes set it to 0.
     */
    public static short cameraX;
    public static short cameraY;
    public static Image titleImage;
    public static Image wallImage;
    public static Image gruntImage;
    public static Image ammoImage;
    public static Image facesImage;
    /**
     * Per face, an int packing the mouth overlay's source x (bits 0-7), source y (bits 8-15),
     * width (bits 16-23) and height (bits 24-31) in facesImage. iconOffsets packs the overlay
     * position relative to the face: x in the low byte, y in the high byte.
     */
    public static final int[] iconClips;
    public static final short[] iconOffsets;
    /**
     * Current level number; it names the level file and selects the saved-progress slot.
     */
    public static byte stage;
    /**
     * Number of rows in the level select: one per stage from 2 upward, plus a back row. Stored in
     * the settings record.
     */
    public static byte reachedStage;
    /**
     * Pixel scroll inside the current tile, kept within 0..11 by advanceScrollX and
     * advanceScrollY; paint draws the buffer shifted left and up by these amounts.
     */
    public static byte subTileX;
    public static byte subTileY;
    /**
     * Map size in tiles. The tile array is column-major, and each column is a run of mapRows
     * shorts.
     */
    public static short mapColumns;
    public static short mapRows;
    /**
     * Product of mapRows and mapColumns, which is the length of tiles.
     */
    public static int mapSize;
    /**
     * The view's tile position. X counts columns from the left edge of the map, and Y counts rows
     * up from the bottom of the map.
     */
    public static short tileScrollX;
    public static short tileScrollY;
    /**
     * Index in tiles of the view's left column at row tileScrollY; the scroll code keeps it equal
     * to tileScrollX * mapRows + tileScrollY, and drawTileRegion indexes relative to it.
     */
    public static int mapOffset;
    /**
     * Whole tiles that fit in the play area. The buffers are one tile wider and one tile taller,
     * so a partial tile can show at the right and bottom edges while scrolling.
     */
    public static byte tilesAcross;
    public static byte tilesDown;
    /**
     * Visible play area in pixels, which is the buffer size minus one tile.
     */
    public static short playWidth;
    public static short playHeight;
    public static short viewWidth;
    public static short viewHeight;
    /**
     * One short per map cell. Bits 13-15 select the background layer and bits 8-12 its frame; bits
     * 5-7 select the object layer and bits 0-4 its frame, as drawTileRegion reads them.
     */
    public static short[] tiles;
    public static Enemy[] enemies;
    /**
     * Fixed pool of 15 slots; a null slot is free, and spawnBullet fills the lowest free one.
     */
    public static Bullet[] bullets;
    public static short enemyCount;
    public static Effect effectA;
    public static Effect effectB;
    /**
     * Together with commandQueueExt and commandQueueTop, twelve one-byte command slots, starting
     * with the lowest byte of commandQueue. A zero byte marks a free slot, and paint treats
     * commandQueue == 0 as normal gameplay.
     */
    public static int commandQueue;
    public static int commandQueueExt;
    public static int commandQueueTop;
    public static short sceneParam;
    /**
     * Dialog strings of the current level: string i starts at textData[textOffsets[i]] and ends at
     * a zero byte. Both stay null when the level file has no text table.
     */
    public static int[] textOffsets;
    public static byte[] textData;
    /**
     * Command that the options menu and the scroll list queue when they close, so the same screens
     * can return either to the main menu (20) or to the in-game menu (22).
     */
    public static byte nextScene;
    /**
     * Set while key 0 is held during a command; drawDialogText uses it to reveal a whole page at
     * once or to turn to the next page.
     */
    public static boolean textSkip;
    /**
     * One-shot flags set by key presses while a command runs; each scene that acts on one clears
     * it.
     */
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    /**
     * Last gameplay key, and the time the previously held key was released; both are used to
     * detect double taps within 800 ms.
     */
    public static int lastKey;
    public static long lastKeyTime;
    /**
     * Off-screen copy of the status bar. drawStatusBar redraws it, and paint copies it under the
     * play area.
     */
    public static Image statusBarBuffer;
    public static Graphics statusGraphics;
    public static Image statusBarImage;
    public static String levelTitle;
    /**
     * Background thread running restartLevel. loadLevel sets it to null when it finishes, which is
     * the signal that command 18 waits for.
     */
    public static Thread loadThread;
    public static String[] titles;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean hardMode;
    /**
     * Key code of the key being held, or 0 when none is held. keyPressed ignores other keys until
     * this one is released, so only one key acts at a time.
     */
    public static int heldKey;
    /**
     * Per-scene counter. Depending on sceneId, it is the animation step, the selected menu row,
     * the count of dialog characters typed, or the scroll position.
     */
    static int sceneProgress;
    /**
     * Second per-scene value: the dialog box y, the curtain column width, the visible row count,
     * the marquee x, or the logo number.
     */
    static int sceneOffset;
    /**
     * Plays the current transition backwards. For dialogs and the prompt, it makes the box slide
     * out.
     */
    static boolean reversing;
    /**
     * Per-scene value: the first visible line of a list, the start of the current dialog page in
     * textData, or a frame counter in the face animation.
     */
    static int listScroll;
    /**
     * Blink counter for the dialog's wait arrow, and the budget of paused frames at credit
     * markers.
     */
    static int timer;
    /**
     * Dialog string index for scene 6 and the plane scene. In the plane scene, -1 means that no
     * dialog is showing.
     */
    static short pendingAction;
    static String[] lines;
    /**
     * Selects which renderer renderScene calls while the front command is 1.
     */
    public static byte sceneId;
    /**
     * Drawing target of the current scene. Most setup commands point it at the screen Graphics of
     * that frame; command 18 points it at the view buffer instead.
     */
    public static Graphics sceneGraphics;
    /**
     * Per-column drop speed and depth for the 20 columns of the red curtain in scene 3.
     */
    public static byte[] particleSpeed;
    public static short[] particleY;
    /**
     * Helicopter y, its speed in pixels per frame, and the tick mask that sets how fast the rotor
     * frames alternate.
     */
    public static int planeY;
    public static int planeSpeed;
    public static int planeState;
    public static Image fontImage;

    /**
     * Switches the backlight on and sizes everything from the canvas dimensions.
     */
    GameScreen() {
        super(false);
        Light.setLightOn();
        this.setup(this.getWidth(), this.getHeight());
    }

    /**
     * Derives a grid of 12 px tiles from the screen size, loads shared resources and settings,
     * creates both view buffers, and queues the opening commands before the first frame: 27 boot
     * logo, 28 logos, 14 splash, 20 main menu. Example with a 132 x 176 screen: tilesAcross 11,
     * tilesDown 13, view 144 x 168, play area 132 x 156, offsetX 0, offsetY 4.
     */
    public final void setup(int width, int height) {
        SoundManager.init();
        loadFont();
        screenWidth = (short) width;
        screenHeight = (short) height;
        tilesAcross = (byte) (screenWidth / 12);
        // One tile row is left free for the status bar below the play area.
        tilesDown = (byte) (screenHeight / 12 - 1);
        viewWidth = (short) ((tilesAcross + 1) * 12);
        viewHeight = (short) ((tilesDown + 1) * 12);
        drawQueue = new int[(tilesAcross + 1) * (tilesDown + 1)];
        playWidth = (short) (viewWidth - 12);
        playHeight = (short) (viewHeight - 12);
        // offsetY centres viewHeight, which includes the 12 px status bar row, whereas offsetX
        // centres only the play width.
        offsetX = (byte) ((screenWidth - playWidth + 1) / 2);
        offsetY = (byte) ((screenHeight - viewHeight + 1) / 2);
        statusBarBuffer = Image.createImage(playWidth, 12);
        statusGraphics = statusBarBuffer.getGraphics();
        statusBarImage = loadImage("/statbar.png");
        loadSettings();
        titles = loadLines("/g", (byte) 51);
        Hero.loadImages();
        bufferOne = Image.createImage(viewWidth, viewHeight);
        bufferTwo = Image.createImage(viewWidth, viewHeight);
        activeBuffer = bufferOne;
        activeGraphics = activeBuffer.getGraphics();
        bullets = new Bullet[15];
        queueCommand(27);
        queueCommand(28);
        queueCommand(14);
        queueCommand(20);
        // Makes the canvas current and schedules run() once; run reschedules itself, which drives
        // every later frame.
        Display.getDisplay(Inca2.instance).setCurrent(this);
        Display.getDisplay(Inca2.instance).callSerially(this);
    }

    /**
     * Loads the level sprite sheets and hands the effect images to static fields of Enemy and
     * Bullet. Command 13 calls it after a level load; releaseImages clears the same fields.
     */
    public static final void loadSprites() {
        gruntImage = loadImage("/grunt.png");
        wallImage = loadImage("/walls.png");
        ammoImage = loadImage("/ammunition.png");
        Bullet.flashImage = loadImage("/boom.png");
        Enemy.hitEffect = loadImage("/flash.png");
        Enemy.deadImage = loadImage("/blood.png");
        Bullet.bulletImage = loadImage("/shoots.png");
        Enemy.blastDeathImage = loadImage("/meat.png");
        Bullet.hitImage = loadImage("/flame.png");
    }

    /**
     * Drops the level data so the next load starts from a clean state. levelTitle must be emptied
     * because loadLevel appends to it. Each enemy is released before its slot is cleared, and all
     * 15 bullet slots are emptied.
     */
    public static final void unloadLevel() {
        Hero.frames = null;
        levelTitle = "";
        tiles = null;

        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i] != null) {
                enemies[i].release();
                enemies[i] = null;
            }
        }

        textOffsets = null;
        textData = null;
        effectA = null;

        for (int i = 0; i < 15; ++i) {
            bullets[i] = null;
        }

        System.gc();
    }

    /**
     * Nulls the sprite sheets and effect images so that the garbage collection at the end can free
     * them; loadSprites loads them again.
     */
    public static final void releaseImages() {
        titleImage = null;
        wallImage = null;
        gruntImage = null;
        ammoImage = null;
        facesImage = null;
        Enemy.deadImage = null;
        Enemy.blastDeathImage = null;
        Enemy.hitEffect = null;
        Bullet.bulletImage = null;
        Bullet.hitImage = null;
        Bullet.flashImage = null;
        System.gc();
    }

    /**
     * Run on loadThread by command 10. Stops any scrolling, clears the sub-tile offset and reloads
     * the current stage. mapOffset is rebuilt from the tile scroll position only after the load.
     */
    public static final void restartLevel() {
        subTileY = 0;
        subTileX = 0;
        pendingScrollY = 0;
        pendingScrollX = 0;
        loadLevel(stage);
        mapOffset = tileScrollX * mapRows + tileScrollY;
    }

    /**
     * Advances through cheatSequence on a matching key and drops back to the start on any other
     * key, so a wrong key means typing the whole sequence again. A full match queues command 30
     * and sets reversing, which makes the pause prompt slide out first.
     */
    public static final void checkCheatCode(int key) {
        if (cheatSequence[cheatIndex] == key) {
            if (++cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                reversing = true;
                queueCommand(30);
            }

        } else {
            cheatIndex = 0;
        }
    }

    /**
     * Maps the device's game actions onto number keys, so direction keys and keypad digits share
     * one code path; keys without a game action pass through unchanged.
     */
    public final int translateKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case UP:
                return KEY_NUM2;
            case LEFT:
                return KEY_NUM4;
            case RIGHT:
                return KEY_NUM6;
            case DOWN:
                return KEY_NUM8;
            case FIRE:
                return KEY_NUM5;
            default:
                return keyCode;
        }
    }

    /**
     * A press is ignored while another key is held. Otherwise the key's effect depends on what is
     * running: the ending credits ignore keys, a dying hero only takes fire, a running command
     * gets menu flags, and normal play sends the key to the hero.
     */
    public final void keyPressed(int keyCode) {
        if (heldKey != 0) {
            return;
        }
        heldKey = keyCode;
        // During the credits after the last stage (stage above 6, scene 15), keys do nothing, so
        // only the credits' timer or the end of the scroll can finish them.
        if (stage > 6 && sceneId == 15) {
            return;
        }
        // While the hero is dying and no command runs, only fire counts, as a select press.
        if (Hero.dying && commandQueue == 0) {
            if (this.translateKey(keyCode) == KEY_NUM5) {
                selectPressed = true;
            }
            return;
        }
        switch (keyCode) {
            // Raw code -4 closes the pause prompt when it is open; otherwise it opens the prompt
            // with command 19, provided no command is running.
            case -4:
                if (sceneId == 7 && !reversing) {
                    reversing = true;
                    return;
                }

                if (commandQueue == 0) {
                    queueCommand(19);
                }

                return;
            // Raw code -1 acts as select inside a command. During play it queues 12, 14 and 22:
            // free the sprites, show the splash, then open the in-game menu (scene 13).
            case -1:
                if (commandQueue != 0) {
                    selectPressed = true;
                    return;
                }

                queueCommand(12);
                queueCommand(14);
                queueCommand(22);
                return;
            default:
                // The cheat check runs before command handling, so digits typed in the pause
                // prompt also reach checkCheatCode.
                int key = this.translateKey(keyCode);
                if (sceneId == 7) {
                    checkCheatCode(key);
                }

                // While a command runs, keys drive menus and dialog through flags instead of
                // moving the hero. Key 0 sets textSkip, which lasts until the key is
                // released.
                if (commandQueue != 0) {
                    // Only 2, 5 and 8 become menu flags here. Key 0 sets textSkip, and every other
                    // key is dropped while a command runs.
                    switch (key) {
                        case KEY_NUM0:
                            textSkip = true;
                            break;
                        case KEY_NUM2:
                            upPressed = true;
                            return;
                        case KEY_NUM5:
                            selectPressed = true;
                            return;
                        case KEY_NUM8:
                            downPressed = true;
                            return;
                        default:
                            break;
                    }
                    return;
                }

                // Gameplay mapping: # and * cycle weapons, 1 and 2 enter state 1, 2 and 8 also
                // start climbing or state 3, 4 and 6 move sideways, 5 attacks, and 3 and 9 scroll
                // the view vertically.
                if (!Hero.dying) {
                    switch (key) {
                        case KEY_POUND:
                            Hero.switchWeapon((byte) 1);
                            break;
                        case KEY_STAR:
                            Hero.switchWeapon((byte) -1);
                            break;
                        case KEY_NUM1:
                            switch (Hero.state) {
                                case 0:
                                    // A facing value of 255 means left, as set by key 4, so the
                                    // speed of 3 goes in the direction the hero faces.
                                    Hero.dirX = (byte) (Hero.facing == 255 ? -3 : 3);
                                    Hero.setState((byte) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM2:
                            switch (Hero.state) {
                                case 0:
                                    // When the tile above is climbable, moveX by -subX snaps the
                                    // hero onto the tile column before it enters climbing state 8
                                    // moving up.
                                    if (Hero.isClimbable(0)) {
                                        Hero.moveX((byte) (-Hero.subX));
                                        Hero.setState((byte) 8);
                                        Hero.dirY = -1;
                                        return;
                                    }

                                    // If the previous state was 6 and the last key was released
                                    // less than 800 ms ago, a speed of 3 is carried into state 1;
                                    // otherwise the current dirX is kept.
                                    if (Hero.prevState == 6 && System.currentTimeMillis() - lastKeyTime < 800L) {
                                        Hero.dirX = (byte) (Hero.facing == 255 ? -3 : 3);
                                    }

                                    Hero.setState((byte) 1);
                                    break;
                                case 3:
                                    // In state 3, weapon 3 only allows climbing from here. With
                                    // any other weapon the hero returns to state 0 only when
                                    // canEnter accepts the probed tile.
                                    if (Hero.weaponIndex == 3) {
                                        if (Hero.isClimbable(0)) {
                                            Hero.moveX((byte) (-Hero.subX));
                                            Hero.setState((byte) 8);
                                            Hero.dirY = -1;
                                            return;
                                        }

                                        return;
                                    }

                                    if (Hero.canEnter(Hero.tileIndex + Hero.probeAbove - 1)) {
                                        Hero.setState((byte) 0);
                                    }
                                    break;
                                case 8:
                                    Hero.dirY = -1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM3:
                            // The view scrolls until the hero sits about 48 px above the bottom of
                            // the play area; integer division truncates toward zero to keep a
                            // multiple of 6. Example: playHeight 156 and posY 100 give (100 - 156
                            // + 48) / 6 = -1, so -6.
                            pendingScrollY = (Hero.posY - playHeight + 36 + 12) / 6;
                            pendingScrollY *= 6;
                            break;
                        case KEY_NUM4:
                            // The view scrolls until the hero sits about 24 px left of the play
                            // area's right edge, leaving room to see ahead on the left.
                            pendingScrollX = (Hero.posX - playWidth + 12 + 12) / 6;
                            pendingScrollX *= 6;
                            Hero.setFacing(255);
                            // When climbing against a blocked tile, the hero is nudged off by one
                            // step, leaving subX with the opposite sign.
                            if (Hero.state == 8 && Hero.canEnter(Hero.tileIndex)) {
                                Hero.subX = -11;
                                Hero.moveX((byte) -1);
                                Hero.subX = 11;
                                Hero.setState((byte) 7);
                                Hero.resumeState = (byte) (hardMode ? 6 : 2);
                                Hero.savedDirX = -1;
                                break;
                            }

                            // States 1 and 7 move sideways at speed 2; all other states move at 1.
                            switch (Hero.state) {
                                case 1:
                                case 7:
                                    Hero.dirX = -2;
                                    break;
                                default:
                                    Hero.dirX = -1;
                                    break;
                            }

                            // From standing, a press normally enters state 2. A second press of
                            // the same key within 800 ms of the last release, or any press in hard
                            // mode, enters state 6 instead.
                            if (Hero.state == 0) {
                                // a second tap within 800 ms switches to running
                                if (!hardMode && (lastKey != KEY_NUM4 || System.currentTimeMillis() - lastKeyTime >= 800L)) {
                                    Hero.setState((byte) 2);
                                    break;
                                }

                                Hero.setState((byte) 6);
                            }
                            break;
                        case KEY_NUM5:
                            // A new attack starts only when none is in progress.
                            if (!Hero.attacking) {
                                Hero.tryAttack();
                            }
                            break;
                        case KEY_NUM6:
                            // The view scrolls until the hero sits about 12 px from the left edge,
                            // leaving room to see ahead on the right.
                            pendingScrollX = (Hero.posX - 12) / 6;
                            pendingScrollX *= 6;
                            Hero.setFacing(0);
                            // Mirror of the climbing exit for key 4, probing the tile ahead
                            // instead of the hero's own tile.
                            if (Hero.state == 8 && Hero.canEnter(Hero.tileIndex + Hero.probeAhead)) {
                                Hero.subX = 11;
                                Hero.moveX((byte) 1);
                                Hero.subX = -11;
                                Hero.setState((byte) 7);
                                Hero.resumeState = (byte) (hardMode ? 6 : 2);
                                Hero.savedDirX = 1;
                                break;
                            }

                            switch (Hero.state) {
                                case 1:
                                case 7:
                                    Hero.dirX = 2;
                                    break;
                                default:
                                    Hero.dirX = 1;
                                    break;
                            }

                            if (Hero.state == 0) {
                                if (!hardMode && (lastKey != KEY_NUM6 || System.currentTimeMillis() - lastKeyTime >= 800L)) {
                                    Hero.setState((byte) 2);
                                    break;
                                }

                                Hero.setState((byte) 6);
                            }
                            break;
                        case KEY_NUM8:
                            if (Hero.state == 8) {
                                Hero.dirY = 1;
                                return;
                            }

                            // Outside climbing, key 8 acts only from state 0 or state 3.
                            if (Hero.state != 0 && Hero.state != 3) {
                                break;
                            }

                            // When the tile at offset -1 is climbable, the hero snaps to the
                            // column and climbs down; otherwise it enters state 3.
                            if (Hero.isClimbable(-1)) {
                                Hero.moveX((byte) (-Hero.subX));
                                Hero.setState((byte) 8);
                                Hero.dirY = 1;
                                return;
                            }

                            Hero.setState((byte) 3);
                            break;
                        case KEY_NUM9:
                            pendingScrollY = Hero.posY / 6;
                            pendingScrollY *= 6;
                            break;
                        default:
                            break;
                    }
                }

                // Remembered so the next press can detect a double tap.
                lastKey = key;
                return;
        }
    }

    /**
     * Only the release of heldKey counts, matching the one-key rule in keyPressed. It also ends
     * textSkip, and the release time is what the 800 ms double-tap checks measure from.
     */
    public final void keyReleased(int keyCode) {
        if (heldKey == keyCode) {
            heldKey = 0;
            textSkip = false;
            switch (this.translateKey(keyCode)) {
                case KEY_NUM2:
                    // Releasing 2 in state 1 or 7 over a climbable tile grabs it and holds still.
                    // Otherwise control falls through to the case for 8, which stops a climb.
                    if (!Hero.dying && (Hero.state == 1 || Hero.state == 7) && Hero.isClimbable(0)) {
                        Hero.moveX((byte) (-Hero.subX));
                        Hero.setState((byte) 8);
                        Hero.dirY = 0;
                        break;
                    }
                case KEY_NUM8:
                    if (Hero.state == 8 && !Hero.dying) {
                        Hero.dirY = 0;
                    }
                    break;
                case KEY_NUM3:
                case KEY_NUM9:
                    // Releasing 3 or 9 scrolls back until the hero sits at Hero.groundY.
                    pendingScrollY = (Hero.posY - Hero.groundY) / 6;
                    pendingScrollY *= 6;
                    break;
                case KEY_NUM4:
                case KEY_NUM6:
                    // Releasing 4 or 6 stops sideways motion, and states 2 and 6 return to
                    // standing state 0.
                    Hero.savedDirX = 0;
                    Hero.dirX = 0;
                    if (Hero.state != 2 && Hero.state != 6) {
                        break;
                    }

                    Hero.setState((byte) 0);
                    break;
                case KEY_NUM5:
                    // A fire release does not stop the hero while it is dying and no attack runs,
                    // while a command runs and it is not dying, or while weapon 7 is held.
                    if (Hero.dying && !Hero.attacking || commandQueue != 0 && !Hero.dying || Hero.weaponIndex == 7) {
                        break;
                    }

                    Hero.cancelAttack();
                    break;
                default:
                    break;
            }

            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds a bullet in the lowest free slot and computes its collision at once. Returns that
     * slot, or 15 when all slots are taken and nothing was spawned.
     */
    public static final int spawnBullet(byte kind, short x, short y, int dx, int dy, int variant, short damage, int power) {
        int slot;
        for (slot = 0; slot < 15; ++slot) {
            if (bullets[slot] == null) {
                bullets[slot] = new Bullet((byte) slot, kind, x, y, dx, dy, variant, damage, power);
                bullets[slot].updateCollision();
                break;
            }
        }

        return slot;
    }

    /**
     * Overlap is tested per axis, passing when an edge of one span lies inside the other; both
     * axes must pass. Example: spans x 0 width 10 and x 5 width 10 overlap because 5 lies in 0..9,
     * while x 0 width 10 and x 10 width 5 only touch and do not.
     */
    public static final boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 >= x2 && x1 < x2 + w2 || x1 + w1 > x2 && x1 + w1 < x2 + w2 || x2 >= x1 && x2 < x1 + w1
                || x2 + w2 > x1 && x2 + w2 < x1 + w1) && (y1 >= y2 && y1 < y2 + h2 || y1 + h1 > y2 && y1 + h1 < y2 + h2
                || y2 >= y1 && y2 < y1 + h1 || y2 + h2 > y1 && y2 + h2 < y1 + h1)) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes each enemy's horizontal range and moves it by delta. advanceScrollX passes plus or
     * minus 12 when the view steps a tile, so enemies keep their place in the map. Expects
     * enemyCount non-null entries in enemies.
     */
    public static final void shiftEnemiesX(int delta) {
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].updateRange();
            enemies[i].moveX(delta);
        }

    }

    /**
     * Same as shiftEnemiesX on the y axis, called from advanceScrollY.
     */
    public static final void shiftEnemiesY(int delta) {
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].updateVerticalRange();
            enemies[i].moveY(delta);
        }

    }

    /**
     * Moves the live bullets and both effects by delta when the view steps a tile.
     */
    public static final void shiftBulletsX(int delta) {
        for (int i = 0; i < 15; ++i) {
            Bullet bullet;
            if ((bullet = bullets[i]) != null) {
                bullet.shiftX(delta);
            }
        }

        if (effectA != null) {
            effectA.shiftX(delta);
        }

        if (effectB != null) {
            effectB.shiftX(delta);
        }

    }

    public static final void shiftBulletsY(int delta) {
        for (int i = 0; i < 15; ++i) {
            Bullet bullet;
            if ((bullet = bullets[i]) != null) {
                bullet.shiftY(delta);
            }
        }

        if (effectA != null) {
            effectA.shiftY(delta);
        }

        if (effectB != null) {
            effectB.shiftY(delta);
        }

    }

    /**
     * Double-buffered one-tile scroll: the active buffer is copied 12 px to the left into the
     * other buffer, the two are swapped, and the new right column is painted. The column is drawn
     * only while it lies inside the map, and the bottom row is left out while the view sits at the
     * map bottom.
     */
    public static final void scrollViewRight() {
        if (activeBuffer == bufferOne) {
            activeBuffer = bufferTwo;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferOne, -12, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            activeBuffer = bufferOne;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferTwo, -12, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (tileScrollX + tilesAcross < mapColumns) {
            // With full set, objects across the whole view are redrawn after the shift, not only
            // in the new column.
            drawTileRegion(viewWidth - 12, 0, 12, viewHeight - (tileScrollY == 0 ? 12 : 0), true);
        }

    }

    /**
     * Same swap with a 12 px shift to the right, then the left column is painted. No edge check is
     * needed because advanceScrollX never lets tileScrollX drop below 0 before calling this.
     */
    public static final void scrollViewLeft() {
        if (activeBuffer == bufferOne) {
            activeBuffer = bufferTwo;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferOne, 12, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            activeBuffer = bufferOne;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferTwo, 12, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawTileRegion(0, 0, 12, viewHeight - (tileScrollY == 0 ? 12 : 0), true);
    }

    /**
     * Shifts the picture down one tile and paints the new top row. The last column is skipped at
     * the map's right edge; the top needs no check because advanceScrollY refuses to pass mapRows.
     */
    public static final void scrollViewUp() {
        if (activeBuffer == bufferOne) {
            activeBuffer = bufferTwo;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferOne, 0, 12, Graphics.TOP | Graphics.LEFT);
        } else {
            activeBuffer = bufferOne;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferTwo, 0, 12, Graphics.TOP | Graphics.LEFT);
        }

        drawTileRegion(0, 0, viewWidth - (tileScrollX + tilesAcross >= mapColumns ? 12 : 0), 12, false);
    }

    /**
     * Shifts the picture up one tile and paints the bottom row, but only while a map row exists
     * below the view (tileScrollY > 0).
     */
    public static final void scrollViewDown() {
        if (activeBuffer == bufferOne) {
            activeBuffer = bufferTwo;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferOne, 0, -12, Graphics.TOP | Graphics.LEFT);
        } else {
            activeBuffer = bufferOne;
            activeGraphics = activeBuffer.getGraphics();
            activeGraphics.drawImage(bufferTwo, 0, -12, Graphics.TOP | Graphics.LEFT);
        }

        if (tileScrollY > 0) {
            drawTileRegion(0, viewHeight - 12, viewWidth - (tileScrollX + tilesAcross >= mapColumns ? 12 : 0), 12, true);
        }

    }

    /**
     * Adds amount to the pixel offset; when it leaves 0..11, the view steps a whole tile:
     * mapOffset by mapRows, tileScrollX by 1, enemies and bullets by 12 px, and the buffers
     * through a scroll method. Returns the pixels the view did not absorb, so paint can move the
     * hero instead. Example: subTileX 10 plus 6 gives 16, so the view steps right and keeps 4; at
     * the right edge that 4 is returned and cleared, so the view moved only 2 px.
     */
    public static final int advanceScrollX(int amount) {
        int result = amount;
        subTileX += amount;
        if (subTileX < 0) {
            // One horizontal tile step is a run of mapRows entries in tiles, so mapOffset moves
            // by mapRows per column. mapColumns counts those runs.
            mapOffset -= mapRows;
            --tileScrollX;
            // At the left edge the step is undone and the negative remainder returned, so the view
            // stays at column 0 with no pixel offset.
            if (tileScrollX < 0) {
                ++tileScrollX;
                mapOffset += mapRows;
                byte rest = subTileX;
                subTileX = 0;
                return rest;
            } else {
                // Wraps into the previous tile; for example, -4 becomes 8.
                subTileX = (byte) (12 + subTileX);
                shiftEnemiesX(12);
                shiftBulletsX(12);
                scrollViewLeft();
                return 0;
            }
        } else {
            if (subTileX >= 12) {
                mapOffset += mapRows;
                ++tileScrollX;
                subTileX -= 12;
                result = subTileX;
                shiftEnemiesX(-12);
                shiftBulletsX(-12);
                scrollViewRight();
            }

            // At the last scroll column the view may not show a partial tile, so the offset is
            // cleared and the pixels that went into it are handed back.
            if (tileScrollX + tilesAcross == mapColumns) {
                subTileX = 0;
                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * The vertical counterpart of advanceScrollX. Within a run, a higher index is higher on
     * screen, so scrolling up increments mapOffset. tileScrollY 0 is the bottom of the map, and
     * tileScrollY + tilesDown may not exceed mapRows.
     */
    public static final int advanceScrollY(int amount) {
        int result = amount;
        subTileY += amount;
        // Scrolling up moves to the next higher row in the run, unless rows past the top of the
        // map would show; then the step is undone and the overshoot returned.
        if (subTileY < 0) {
            ++mapOffset;
            ++tileScrollY;
            if (tileScrollY + tilesDown > mapRows) {
                --tileScrollY;
                --mapOffset;
                byte rest = subTileY;
                subTileY = 0;
                return rest;
            } else {
                subTileY = (byte) (12 + subTileY);
                shiftEnemiesY(12);
                shiftBulletsY(12);
                scrollViewUp();
                return 0;
            }
        } else {
            // Scrolling down steps to the next lower row, and at tileScrollY 0 the offset is
            // cleared and the leftover returned, as at the right edge horizontally.
            if (subTileY >= 12) {
                --mapOffset;
                --tileScrollY;
                subTileY -= 12;
                result = subTileY;
                shiftEnemiesY(-12);
                shiftBulletsY(-12);
                scrollViewDown();
            }

            if (tileScrollY == 0) {
                subTileY = 0;
                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * Clears a buffer rectangle to bgColor and redraws it from the map in two passes: background
     * walls from the high byte, then object tiles from the low byte. Pickups are collected in
     * drawQueue and drawn last so they sit on top. Unless it touches the buffer's top or left
     * edge, the rectangle is widened by a tile up or left so that sprites reaching in from those
     * neighbours are drawn again.
     */
    public static final void drawTileRegion(int x, int y, int width, int height, boolean full) {
        short queued = 0;
        activeGraphics.setColor(bgColor);
        activeGraphics.setClip(x, y, width, height);
        activeGraphics.fillRect(x, y, width, height);
        if (x > 0) {
            x -= 12;
            width += 12;
        }

        if (y > 0) {
            y -= 12;
            height += 12;
        }

        int column;
        // Converts the pixel corner to a tile index: x / 12 columns of mapRows each, and rows
        // counted down from the view's top row, tilesDown - 1. Example with mapRows 20 and
        // tilesDown 13: x 24 and y 36 give 2 * 20 + (12 - 3) = 49, added to mapOffset. Each step
        // down subtracts 1, because higher indices sit higher on screen.
        int firstColumn = column = x / 12 * mapRows + (tilesDown - 1 - y / 12);
        byte row = 0;

        // background layer: high bits of each tile
        for (int px = x; px < width + x; px += 12) {
            for (int py = y; py < y + height; py += 12) {
                short tile = tiles[mapOffset + column - row];
                short layer = (short) (tile >> 13);
                byte frame = (byte) (tile >> 8 & 0x1f);
                switch (layer) {
                    case 2:
                        activeGraphics.setClip(px, py, 12, 12);
                        // wallImage is a strip of 12 px frames; drawing it shifted left by frame *
                        // 12 under a one-tile clip shows frame number frame.
                        activeGraphics.drawImage(wallImage, px - frame * 12, py, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                row++;
            }

            column += mapRows;
            row = 0;
        }

        // With full set, the object pass restarts at the view's top-left tile and covers the whole
        // view, trimmed at the map's right and bottom edges as in the scroll methods.
        if (full) {
            y = 0;
            x = 0;
            column = tilesDown - 1;
            width = tileScrollX + tilesAcross >= mapColumns ? viewWidth - 12 : viewWidth;
            height = tileScrollY == 0 ? viewHeight - 12 : viewHeight;
        } else {
            column = firstColumn;
        }

        // object layer: low bits of each tile; pickups are queued and drawn last
        row = 0;
        for (int px = x; px < width + x; px += 12) {
            for (int py = y; py < y + height; py += 12) {
                short tile = tiles[mapOffset + column - row];
                short layer = (short) (tile >> 5 & 7);
                byte frame = (byte) (tile & 0x1f);
                switch (layer) {
                    case 2:
                        activeGraphics.setClip(px, py, 12, 12);
                        activeGraphics.drawImage(wallImage, px - frame * 12, py, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        // Layer 3 frames are 16 px square, so they hang over the 12 px cell.
                        activeGraphics.setClip(px, py, 16, 16);
                        activeGraphics.drawImage(gruntImage, px - frame * 16, py, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        // Frames 24 to 31 come from Hero.weaponsImage, marked by the top nibble
                        // 0xa. Their source x steps by 64 px for frames 24 to 29 and takes fixed
                        // positions for 30 and 31; lower frames index ammoImage in 12 px steps.
                        if (frame >= 24) {
                            switch (frame - 24) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    layer = (short) ((frame - 24) * 64);
                                    break;
                                case 6:
                                    layer = 384;
                                    break;
                                case 7:
                                    layer = 416;
                                    break;
                                default:
                                    break;
                            }

                            // Packs the marker nibble into bits 28-31, source x into bits 18-27, y
                            // into bits 9-17 and x into bits 0-8. Example: frame 26 at px 36, py
                            // 24 gives a source x of 128.
                            drawQueue[queued++] = 0xa0000000 | layer << 18 | py << 9 | px;
                            break;
                        }

                        drawQueue[queued++] = 0 | frame * 12 << 18 | py << 9 | px;
                        break;
                    default:
                        break;
                }
                row++;
            }

            column += mapRows;
            row = 0;
        }

        // drawQueue holds one entry per tile of the view, so every pickup of a region fits.
        for (int i = 0; i < queued; ++i) {
            // The marker nibble also widens the clip. With 0, a 12 px cell is drawn from
            // ammoImage; with 10, a 32 px area (10 px each side) is drawn from weaponsImage. Every
            // pickup is drawn 5 px below its cell.
            int entry = drawQueue[i];
            switch (entry >> 28 & 0xf) {
                case 0:
                    activeGraphics.setClip((entry & 0x1ff) - (entry >> 28 & 0xf), (entry >> 9 & 0x1ff) + 5, 12 + ((entry >> 28 & 0xf) << 1), 12);
                    activeGraphics.drawImage(ammoImage, (entry & 0x1ff) - (entry >> 18 & 0x3ff) - (entry >> 28 & 0xf), (entry >> 9 & 0x1ff) + 5, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    activeGraphics.setClip((entry & 0x1ff) - (entry >> 28 & 0xf), (entry >> 9 & 0x1ff) + 5, 12 + ((entry >> 28 & 0xf) << 1), 12);
                    activeGraphics.drawImage(Hero.weaponsImage, (entry & 0x1ff) - (entry >> 18 & 0x3ff) - (entry >> 28 & 0xf), (entry >> 9 & 0x1ff) + 5, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }

    }

    /**
     * Redraws one tile and its neighbours. The map index splits into column (index / mapRows) and
     * row (index % mapRows), which give a 24 px square one tile left of the cell. Example: mapRows
     * 20, index 45, tileScrollX 0, tileScrollY 0, tilesDown 13: column 2 and row 5 give x 12, y
     * 84.
     */
    public static final void drawTileAt(int index) {
        drawTileRegion((index / mapRows - tileScrollX) * 12 - 12, (tilesDown - 1 - index % mapRows + tileScrollY) * 12, 24, 24, true);
    }

    /**
     * Each frame starts by drawing the view buffer shifted by the sub-tile offset. Then either the
     * command queue runs, or one step of gameplay is drawn and advanced.
     */
    public final void paint(Graphics g) {
        g.translate(offsetX, offsetY);
        // The clip keeps the view buffer's extra column and row off screen.
        g.setClip(0, 0, playWidth, playHeight);
        g.drawImage(activeBuffer, -subTileX, -subTileY, Graphics.TOP | Graphics.LEFT);
        if (commandQueue != 0) {
            g.translate(-offsetX, -offsetY);
            // Commands run back to back within one frame as long as each finishes immediately, so
            // instant commands such as loads chain without waiting; the first one that needs more
            // frames stops the loop. Both translations are reset between commands because each
            // scene sets its own camera.
            while (commandQueue != 0 && runNextCommand(g)) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                sceneGraphics.translate(-sceneGraphics.getTranslateX(), -sceneGraphics.getTranslateY());
            }

        } else {
            // Sprites are drawn 5 px below the tile grid, matching the 5 px drop of pickups in
            // drawTileRegion.
            g.translate(0, 5);

            int i;
            for (i = 0; i < enemyCount; ++i) {
                // paintAndAct draws and updates each enemy, so enemies advance only on gameplay
                // frames.
                enemies[i].paintAndAct(g);
            }

            Hero.render(g);
            if (effectA != null) {
                effectA.render(g);
            }

            if (effectB != null) {
                effectB.render(g);
            }

            for (i = 0; i < 15; ++i) {
                if (bullets[i] != null) {
                    bullets[i].render(g);
                }
            }

            // At most 6 px of pending scroll per axis per frame. The hero moves by the part the
            // view absorbed, so it stays on the same map spot; a full 6 px step moves the hero 6
            // px the other way on screen.
            if (pendingScrollX != 0) {
                if (pendingScrollX > 0) {
                    Hero.posX -= 6 - advanceScrollX(6);
                    pendingScrollX -= 6;
                } else {
                    Hero.posX += 6 + advanceScrollX(-6);
                    pendingScrollX += 6;
                }
            }

            if (pendingScrollY != 0) {
                if (pendingScrollY > 0) {
                    Hero.posY -= 6 - advanceScrollY(6);
                    pendingScrollY -= 6;
                } else {
                    Hero.posY += 6 + advanceScrollY(-6);
                    pendingScrollY += 6;
                }
            }

            // With the 5 px translation still active, playHeight - 5 places the status bar right
            // under the play area.
            g.setClip(0, playHeight - 5, playWidth, 12);
            g.drawImage(statusBarBuffer, 0, playHeight - 5, Graphics.TOP | Graphics.LEFT);
            // Undoes both translations, then paints the screen margins white.
            g.translate(-offsetX, -5 - offsetY);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, offsetY);
            g.fillRect(0, 0, offsetX, screenHeight);
            g.fillRect(offsetX + playWidth, 0, offsetX, screenHeight);
            g.fillRect(0, offsetY + viewHeight, screenWidth, offsetY);
        }
    }

    /**
     * Rebuilds the status bar image: digits for health and shield, then, unless weapon 8 is
     * selected, an icon and the ammo count of the current weapon with bit 15 masked off. Example
     * for the default icon: weapon 2 draws ammoImage at 72 - 84 = -12, so the 12 px clip at x 72
     * shows the strip from x 84.
     */
    public static final void drawStatusBar() {
        statusGraphics.setClip(0, 0, playWidth, 12);
        statusGraphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText(statusGraphics, "" + Hero.health, 15, 3, 100);
        drawText(statusGraphics, "" + Hero.shield, 51, 3, 100);
        if (Hero.weaponIndex != 8) {
            statusGraphics.setClip(72, 0, 12, 12);
            switch (Hero.weaponIndex) {
                case 6:
                    // Weapon 6's icon comes from weaponsImage at source x 384, the same spot
                    // drawTileRegion uses for pickup frame 30.
                    statusGraphics.drawImage(Hero.weaponsImage, -312, 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    statusGraphics.drawImage(ammoImage, -60, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    statusGraphics.drawImage(ammoImage, 72 - (5 + Hero.weaponIndex) * 12, 0, Graphics.TOP | Graphics.LEFT);
            }

            drawText(statusGraphics, "" + (Hero.ammo[Hero.weaponIndex] & 0x7fff), 87, 3, 100);
        }
    }

    // commands are packed one per byte into three ints, filled in order
    public static final void queueCommand(int command) {
        byte shift = 0;

        // Finds the first zero byte across the four bytes of commandQueue, then commandQueueExt,
        // then commandQueueTop, and ORs the command into it; a command of 0 changes nothing.
        // Example: with 27 and 28 queued, commandQueue is 28 << 8 | 27, so 14 goes into bits
        // 16-23.
        while ((commandQueue >> shift & 0xff) > 0) {
            if ((shift += 8) > 24) {
                shift = 0;

                while ((commandQueueExt >> shift & 0xff) > 0) {
                    if ((shift += 8) > 24) {
                        for (shift = 0; (commandQueueTop >> shift & 0xff) > 0; shift += 8) {
                        }

                        commandQueueTop |= command << shift;
                        return;
                    }
                }

                commandQueueExt |= command << shift;
                return;
            }
        }

        commandQueue |= command << shift;
    }

    /**
     * Runs the front command, the low byte of commandQueue. Bits 5-7 give its kind: 0 is a scene
     * command run by runScene; 6 stores the low five bits as a dialog index and rewrites the byte
     * to 17, the dialog setup, which starts next frame. Other kinds are dropped. Returns true when
     * the command finished and was removed, so paint may run the next one in the same frame.
     */
    public static final boolean runNextCommand(Graphics g) {
        switch (commandQueue >> 5 & 7) {
            case 0:
                if (!runScene(g, (short) (commandQueue & 0x1f))) {
                    return false;
                }
                break;
            case 6:
                pendingAction = (short) (commandQueue & 0x1f);
                // 0x11 is command 17. Returning false ends this frame's command loop, and any
                // attack in progress is cancelled before the dialog.
                commandQueue = commandQueue & ~0xff | 0x11;
                Hero.cancelAttack();
                return false;
            default:
                break;
        }

        // The faces sheet is freed whenever a command ends; scenes that need it load it again.
        facesImage = null;
        // Shifts all twelve slots down one byte: the next command becomes the low byte, and each
        // int takes its successor's lowest byte into its top byte.
        commandQueue >>>= 8;
        commandQueue |= (commandQueueExt & 0xff) << 24;
        commandQueueExt >>>= 8;
        commandQueueExt |= (commandQueueTop & 0xff) << 24;
        commandQueueTop >>>= 8;
        return true;
    }

    /**
     * Setup cases fill in sceneId, progress, direction, camera and sceneGraphics; at the end, the
     * front byte becomes 1 so later frames reach case 1, which only renders. Cases that finish at
     * once return true without that rewrite. Returns the renderer's result, true when the scene is
     * over.
     */
    public static final boolean runScene(Graphics g, short command) {
        switch (command) {
            case 1:
                if (sceneId == 1) {
                    // During the iris transition, the status bar is copied straight to the screen
                    // below the play area.
                    g.setClip(offsetX, playHeight + offsetY, playWidth, 12);
                    g.drawImage(statusBarBuffer, offsetX, playHeight + offsetY, Graphics.TOP | Graphics.LEFT);
                }

                // Scenes that draw into the view buffer keep it; the others take this frame's
                // Graphics.
                if (sceneGraphics != activeGraphics) {
                    sceneGraphics = g;
                }

                return renderScene();
            case 2:
                sceneId = 1;
                sceneProgress = 0;
                reversing = false;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                break;
            case 3:
                sceneId = 1;
                sceneProgress = 100;
                reversing = true;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                break;
            case 4:
                sceneId = 2;
                sceneProgress = 0;
                reversing = false;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                break;
            case 5:
                sceneId = 2;
                sceneProgress = 6;
                reversing = true;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                break;
            case 6:
                sceneId = 3;
                sceneProgress = 0;
                // Column width is rounded up so 20 columns cover the screen; for example, 132 px
                // gives 7.
                sceneOffset = (screenWidth + 19) / 20;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                break;
            case 7:
                // Full repaint of the visible map into the view buffer, plus the status bar; used
                // after a level or the sprites are loaded.
                drawTileRegion(0, 0, viewWidth - (tileScrollX + tilesAcross >= mapColumns ? 12 : 0), viewHeight - (tileScrollY == 0 ? 12 : 0), false);
                drawStatusBar();
                return true;
            case 8:
                sceneId = 4;
                sceneProgress = playWidth;
                reversing = true;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                break;
            case 9:
                sceneId = 10;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                levelTitle = "";
                break;
            case 10:
                // The level loads off the UI thread so frames keep painting; command 18 then waits
                // for it.
                loadThread = new Thread() {
                    public final void run() {
                        restartLevel();
                    }
                };
                loadThread.start();
                return true;
            case 11:
                unloadLevel();
                return true;
            case 12:
                releaseImages();
                return true;
            case 13:
                loadSprites();
                return true;
            case 14:
            case 15:
                sceneId = 8;
                titleImage = loadImage("/msplash.png");
                if (command == 14) {
                    sceneProgress = 0;
                    reversing = false;
                } else {
                    // Command 15 starts the splash fully assembled, at (image width + screen
                    // width) / 2, and plays it backwards.
                    sceneProgress = (titleImage.getWidth() + screenWidth) / 2;
                    reversing = true;
                }

                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                break;
            case 17:
                sceneId = 6;
                if (facesImage == null) {
                    facesImage = loadImage("/faces.png");
                }

                sceneProgress = 0;
                listScroll = 0;
                sceneOffset = -40;
                reversing = false;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                SoundManager.playMusic(10);
                break;
            case 18:
                // Ends as soon as loadThread is null, clearing any select press made while
                // loading. Until then, it draws the spinning loading screen into the view buffer,
                // which paint shows each frame, and holds the queue.
                if (loadThread == null) {
                    selectPressed = false;
                    return true;
                }

                sceneGraphics = activeGraphics;
                drawCountdownScreen();
                return false;
            case 19:
                sceneId = 7;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                sceneOffset = -40;
                reversing = false;
                cheatIndex = 0;
                break;
            case 20:
                sceneId = 11;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                sceneProgress = 0;
                lines = loadLines("/h", (byte) 51);
                cheatsUsed = false;
                break;
            case 21:
                sceneId = 12;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                sceneProgress = 0;
                lines = loadLines("/i", (byte) 51);
                break;
            case 22:
                sceneId = 13;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                sceneProgress = 0;
                lines = loadLines("/d", (byte) 51);
                break;
            case 23:
                sceneId = 14;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                lines = loadLines("/e", (byte) 51);
                listScroll = 0;
                selectPressed = false;
                break;
            case 24:
                sceneId = 15;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                titleImage = loadImage("/logo1.png");
                // After the last stage, the ending text starts near the bottom of the screen, and
                // a timer of 20 limits how long pause markers hold the scroll; otherwise markers
                // never run out.
                if (stage > 6) {
                    sceneProgress = screenHeight - 17;
                    lines = loadLines("/c", (byte) 51);
                    timer = 20;
                    break;
                }
                sceneProgress = 0;
                lines = loadLines("/a", (byte) 51);
                timer = Integer.MAX_VALUE;
                break;
            case 25:
                sceneId = 19;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                sceneProgress = 0;
                lines = loadLines("/f", (byte) 51);
                break;
            case 26:
                Inca2.exitGame();
                break;
            case 27:
                sceneId = 16;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                titleImage = loadImage("/splash.png");
                SoundManager.playMusic(1);
                selectPressed = false;
                break;
            case 28:
                sceneId = 17;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                // sceneOffset is the number of the logo shown; drawLogoSequence moves on to the
                // following numbers.
                sceneOffset = 1;
                titleImage = loadImage("/logo1.png");
                sceneProgress = 70;
                break;
            case 29:
                sceneId = 18;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                cameraY = (short) offsetY;
                // The helicopter starts above the view and descends 1 px per frame with no dialog.
                // mapColumns becomes tilesAcross, the view moves up one row with the hero moved 12
                // px down to match, and the whole view is redrawn.
                planeY = -51;
                planeSpeed = 1;
                planeState = 2;
                pendingAction = -1;
                titleImage = loadImage("/heli.png");
                ammoImage = loadImage("/vint.png");
                mapColumns = (short) tilesAcross;
                tileScrollY = 1;
                mapOffset = tileScrollX * mapRows + tileScrollY;
                Hero.posY += 12;
                drawTileRegion(0, 0, viewWidth, viewHeight, false);
                SoundManager.playMusic(3);
                break;
            case 30:
                sceneId = 20;
                sceneGraphics = g;
                cameraY = 0;
                cameraX = 0;
                selectPressed = false;
                downPressed = false;
                upPressed = false;
                // The marquee line starts at the right edge of the screen.
                sceneOffset = screenWidth;
                lines = loadLines("/b", (byte) 51);
                break;
            case 31:
                sceneId = 21;
                sceneGraphics = g;
                cameraX = (short) offsetX;
                // 5 px lower, matching the sprite offset used in gameplay.
                cameraY = (short) (offsetY + 5);
                sceneOffset = 0;
                sceneProgress = 0;
                listScroll = 0;
                facesImage = loadImage("/faces.png");
                break;
            default:
                break;
        }

        // Every setup case above ends here, so its first frame is rendered in the same call.
        commandQueue = commandQueue & ~0xff | 1;
        return renderScene();
    }

    /**
     * Draws the 40 px dialog box at y sceneOffset and slides it 5 px per frame: in from -40 to 0
     * over 8 frames, or back out when reversing, after which progress and page are reset. Returns
     * true once the box is fully in, or fully out when reversing.
     */
    public static final boolean drawDialogFrame(Graphics g) {
        g.setClip(0, 0, playWidth, 40);
        g.setColor(0);
        g.fillRoundRect(0, sceneOffset, playWidth, 40, 15, 15);
        g.setColor(8421504);
        g.fillRoundRect(1, sceneOffset + 1, playWidth - 2, 38, 15, 15);
        g.setColor(32896);
        g.fillRoundRect(2, sceneOffset + 2, playWidth - 4, 36, 15, 15);
        g.setClip(0, 0, playWidth - 3, 37);
        g.setColor(0);
        g.drawRoundRect(2, sceneOffset + 2, playWidth - 4, 36, 15, 15);
        g.setClip(4, 4, playWidth - 4, 36);
        g.setColor(16777215);
        g.drawRoundRect(1, sceneOffset + 1, playWidth - 4, 36, 15, 15);
        if (reversing) {
            if (sceneOffset > -40) {
                sceneOffset -= 5;
                return false;
            } else {
                sceneProgress = 0;
                listScroll = 0;
                sceneOffset = -40;
                return true;
            }
        } else if (sceneOffset < 0) {
            sceneOffset += 5;
            return false;
        } else {
            return true;
        }
    }

    // text codes: %H %T %M pick a face, %N breaks the line, %W waits for a key
    public static final boolean drawDialogText(Graphics g, short index) {
        char ch = '\0';
        int lineY = 4;
        int lineX = 5;
        int clip = 0;
        short offset = 0;
        byte face = -1;
        // Types the current page one character per frame; sceneProgress counts the characters
        // shown from the page start listScroll. Returns false while typing or waiting at %W, and
        // true only after the zero byte has made the box slide out again.
        if (!drawDialogFrame(g)) {
            return false;
        }
        if (reversing) {
            return true;
        }
        String line = "";
        // While key 0 is held, sceneProgress jumps to the page's next %W or its terminator. If
        // that moved it, textSkip is cleared, so one press completes the page; if the page was
        // already complete, textSkip stays set for the %W handling below, which turns the page.
        // Example: page "Hi%W" shown up to "H" jumps to the W.
        if (textSkip) {
            int previous = sceneProgress;
            sceneProgress = -1;
            int afterPercent = 0;
            while (true) {
                ch = (char) textData[listScroll + ++sceneProgress + textOffsets[index]];
                if (afterPercent == 0 || ch != 'W') {
                    if (ch == '%') {
                        afterPercent = 1;
                    } else {
                        afterPercent = 0;
                    }
                    if (ch != '\0') {
                        continue;
                    }
                }
                if (previous != sceneProgress) {
                    textSkip = false;
                }
                break;
            }
        }

        int escaped = 0;
        for (int pos = 0; pos <= sceneProgress; ++pos) {
            g.setClip(4, sceneOffset + 4, playWidth - 4, 36);
            // Reaching the zero byte starts the slide-out; drawDialogFrame returns true once the
            // box is gone.
            if ((ch = (char) textData[listScroll + pos + textOffsets[index]]) == '\0') {
                reversing = true;
                return false;
            }

            if (ch == '%') {
                escaped = 1;
            } else {
                if (escaped != 0) {
                    // A face code selects face 0, 1 or 2 and restarts the text at x 27, beside the
                    // 20 px portrait.
                    if ("HTM".indexOf(ch) >= 0) {
                        face = (byte) "HTM".indexOf(ch);
                        lineY = 4;
                        lineX = 27;
                    }

                    switch (ch) {
                        case 'N':
                            drawText(g, line, lineX, lineY, 100);
                            line = "";
                            lineY += 7;
                            break;
                        case 'W':
                            // %W stops drawing here and leaves escaped set, which the code after
                            // the loop reads as a pause.
                            pos = sceneProgress;
                            continue;
                        default:
                            break;
                    }
                } else {
                    line = line + ch;
                }

                escaped = 0;
            }
        }

        drawText(g, line, lineX, lineY, 100);
        if (face >= 0) {
            clip = iconClips[face];
            offset = iconOffsets[face];
            g.setClip(5, 4, 20, 20);
            g.drawImage(facesImage, 5 - face * 20, 4, Graphics.TOP | Graphics.LEFT);
        }

        // Paused at %W: with textSkip, the page advances past the marker and typing restarts.
        // Meanwhile, a red arrow in the box corner blinks, shown 4 frames of every 8.
        if (ch == 'W' && escaped != 0) {
            if (textSkip) {
                listScroll += sceneProgress + 1;
                sceneProgress = 0;
                textSkip = false;
            }

            if ((timer++ & 7) < 4) {
                g.setColor(16711680);
                g.setClip(playWidth - 18, 32, 7, 4);
                g.fillRect(playWidth - 18, 32, 7, 1);
                g.fillRect(playWidth - 18 + 1, 33, 5, 1);
                g.fillRect(playWidth - 18 + 2, 34, 3, 1);
                g.fillRect(playWidth - 18 + 3, 35, 1, 1);
            }

            return false;
        }

        // The mouth overlay shows for 2 of every 4 typed characters, so it animates while text
        // appears and stops during a pause.
        if (face >= 0 && (sceneProgress & 3) < 2) {
            g.setClip(5 + (offset & 0xff), 4 + (offset >> 8), clip >> 16 & 0xff, clip >> 24 & 0xff);
            g.drawImage(facesImage, 5 + (offset & 0xff) - (clip & 0xff), 4 + (offset >> 8) - (clip >> 8 & 0xff), Graphics.TOP | Graphics.LEFT);
        }

        ++sceneProgress;
        return false;
    }

    /**
     * Applies the camera translation, then runs one frame of the renderer for sceneId. Renderers
     * return true when done, which lets runNextCommand drop the command; an unknown id returns
     * false and holds the queue.
     */
    public static final boolean renderScene() {
        sceneGraphics.translate(cameraX - sceneGraphics.getTranslateX(), cameraY - sceneGraphics.getTranslateY());
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        switch (sceneId) {
            case 1:
                sceneGraphics.setColor(16777215);
                // Iris: a white dot grows to radius 6, then three 60-degree blades grow with
                // sceneProgress and, beyond 30, widen by the excess. Progress moves 2 per frame;
                // the scene ends when it leaves the range from 0 to the larger screen side, and
                // select jumps to that end.
                if (sceneProgress < 6) {
                    sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 0, 360);
                } else {
                    sceneGraphics.fillArc(playWidth / 2 - 6, playHeight / 2 - 6, 12, 12, 0, 360);
                    if (sceneProgress < 30) {
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 60, 60);
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 180, 60);
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 300, 60);
                    } else {
                        int spread = sceneProgress - 30;
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 60 - spread, 60 + spread);
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 180 - spread, 60 + spread);
                        sceneGraphics.fillArc(playWidth / 2 - sceneProgress, playHeight / 2 - sceneProgress, sceneProgress * 2, sceneProgress * 2, 300 - spread, 60 + spread);
                    }
                }

                sceneProgress += reversing ? -2 : 2;
                if (sceneProgress <= (screenHeight > screenWidth ? screenHeight : screenWidth) && sceneProgress >= 0) {
                    if (selectPressed) {
                        selectPressed = false;
                        sceneProgress = reversing ? 0 : (screenHeight > screenWidth ? (int) screenHeight : (int) screenWidth);
                    }

                    return false;
                }

                sceneProgress = 0;
                return true;
            case 2:
                sceneGraphics.setColor(16777215);

                // Grid wipe: each 12 px cell gets bars of width sceneProgress from both sides on
                // both axes, and at 6 the two bars meet and cover the cell. Progress runs from 0
                // to 7, one step per frame.
                for (int i = 0; i < (screenWidth > screenHeight ? screenWidth : screenHeight); i += 12) {
                    sceneGraphics.fillRect(i, 0, sceneProgress, screenHeight);
                    sceneGraphics.fillRect(12 - sceneProgress + i, 0, sceneProgress, screenHeight);
                    sceneGraphics.fillRect(0, i, screenWidth, sceneProgress);
                    sceneGraphics.fillRect(0, 12 - sceneProgress + i, screenWidth, sceneProgress);
                }

                sceneProgress += reversing ? -1 : 1;
                if (sceneProgress <= 7 && sceneProgress >= 0) {
                    return false;
                }

                sceneProgress = 0;
                return true;
            case 3:
                // On the first frame, each of the 20 columns gets a drop speed of 2 to 5 px per
                // frame: (random >> 1) % 4, made non-negative, plus 2.
                if (sceneProgress == 0) {
                    for (int i = 0; i < 20; ++i) {
                        particleSpeed[i] = (byte) ((Enemy.random.nextInt() >> 1) % 4);
                        if (particleSpeed[i] < 0) {
                            particleSpeed[i] = (byte) (-particleSpeed[i]);
                        }

                        particleSpeed[i] += 2;
                        particleY[i] = -5;
                    }

                    ++sceneProgress;
                    return false;
                } else {
                    for (int i = 0; i < 20; ++i) {
                        sceneGraphics.setColor(16711680);
                        // Each column is a red bar with a rounded lower end at particleY.
                        sceneGraphics.fillRect(i * sceneOffset, 0, sceneOffset + 2, particleY[i] + sceneOffset);
                        sceneGraphics.fillArc(i * sceneOffset, particleY[i], sceneOffset + 2, sceneOffset << 1, 180, 180);
                        particleY[i] += particleSpeed[i];
                    }

                    // After screenHeight / 2 frames, the view buffer is filled red too, so the
                    // view stays red once the scene ends; select jumps to that point with the
                    // screen painted red.
                    if (++sceneProgress > screenHeight / 2) {
                        activeGraphics.setColor(16711680);
                        activeGraphics.setClip(0, 0, viewWidth, viewHeight);
                        activeGraphics.fillRect(0, 0, viewWidth, viewHeight);
                        sceneProgress = 0;
                        return true;
                    } else {
                        if (selectPressed) {
                            selectPressed = false;
                            sceneGraphics.setColor(16711680);
                            sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            sceneProgress = screenHeight / 2;
                        }

                        return false;
                    }
                }
            case 4:
                return true;
            case 6:
                // Freezes the level: living enemies in range and the hero are drawn without
                // acting, and the dialog runs over them.
                sceneGraphics.translate(0, 5);

                for (int i = 0; i < enemyCount; ++i) {
                    if (!enemies[i].dead && enemies[i].inRangeX && enemies[i].inRangeY) {
                        enemies[i].paint(sceneGraphics);
                    }
                }

                Hero.graphics = sceneGraphics;
                Hero.drawSprites();
                sceneGraphics.translate(0, -5);
                return drawDialogText(sceneGraphics, pendingAction);
            case 7:
                return drawPromptScreen();
            case 8:
                return drawSplashScroll();
            case 10:
                return drawCountdownScreen();
            case 11:
                return drawMainMenu();
            case 12:
                return drawOptionsMenu();
            case 13:
                return drawSelectMenu();
            case 14:
                return drawScrollList();
            case 15:
                return drawCredits();
            case 16:
                return drawBootLogo();
            case 17:
                return drawLogoSequence();
            case 18:
                return drawPlaneScene();
            case 19:
                return drawLevelSelect();
            case 20:
                return drawIntroText();
            case 21:
                return drawFaceAnimation();
            default:
                break;
        }
        return false;
    }

    /**
     * Shows titles[2] inside the dialog box until reversing is set by key -4 or the cheat, then
     * returns true once the box has slid out.
     */
    public static final boolean drawPromptScreen() {
        if (!drawDialogFrame(sceneGraphics)) {
            return false;
        } else if (reversing) {
            return true;
        } else {
            drawText(sceneGraphics, titles[2], playWidth / 2, 17, 101);
            return false;
        }
    }

    /**
     * Builds the title image from 5 px strips. Even strips slide in from the left with their right
     * edge at sceneProgress, odd strips from the right, 8 px per frame. At (screenWidth +
     * imageWidth) / 2 both sets meet centred, each starting at (screenWidth - imageWidth) / 2.
     * Returns true past that point, or below -8 when reversing; select jumps to the end.
     */
    public static final boolean drawSplashScroll() {
        short imageWidth = (short) titleImage.getWidth();
        int strips = titleImage.getHeight() / 5 * 2 + 1;
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < strips; ++i) {
            sceneGraphics.setClip(sceneProgress - imageWidth, (i * 5 << 1), imageWidth, 5);
            sceneGraphics.drawImage(titleImage, sceneProgress, 0, Graphics.TOP | Graphics.RIGHT);
            sceneGraphics.setClip(screenWidth - sceneProgress, (i * 5 << 1) + 5, imageWidth, 5);
            sceneGraphics.drawImage(titleImage, screenWidth - sceneProgress, 0, Graphics.TOP | Graphics.LEFT);
        }

        sceneProgress += reversing ? -8 : 8;
        if (sceneProgress < -8 || sceneProgress > screenWidth + imageWidth >> 1) {
            selectPressed = false;
            return true;
        } else {
            if (selectPressed) {
                selectPressed = false;
                sceneProgress = reversing ? -8 : screenWidth + imageWidth >> 1;
            }

            return false;
        }
    }

    /**
     * Loading screen: a white play area, a red three-blade spinner turned 7 degrees per call, the
     * stage number for stages up to 6, the level title and titles[1]. It returns true, so as scene
     * 10 it lasts one frame; command 18 calls it repeatedly while the load runs.
     */
    public static final boolean drawCountdownScreen() {
        sceneGraphics.setColor(16777215);
        sceneGraphics.setClip(0, 0, playWidth, playHeight);
        sceneGraphics.fillRect(0, 0, playWidth, playHeight);
        int top = screenHeight / 2;
        sceneGraphics.setColor(16711680);
        sceneGraphics.fillArc(playWidth - 20 >> 1, top, 20, 20, 60 - sceneProgress, 60);
        sceneGraphics.fillArc(playWidth - 20 >> 1, top, 20, 20, 180 - sceneProgress, 60);
        sceneGraphics.fillArc(playWidth - 20 >> 1, top, 20, 20, 300 - sceneProgress, 60);
        top -= 6;
        if (stage <= 6) {
            drawText(sceneGraphics, titles[0] + stage, playWidth >> 1, top - 36, 101);
        }

        drawText(sceneGraphics, levelTitle, playWidth >> 1, top - 27, 101);
        drawText(sceneGraphics, titles[1], playWidth >> 1, top - 9, 101);
        sceneProgress = (sceneProgress + 7) % 360;
        return true;
    }

    /**
     * Six entries under the title image, with wrapping selection shown by a 96 px blue bar. Select
     * queues 15 so the splash plays out, then the sequence for the chosen row, and returns true.
     */
    public static final boolean drawMainMenu() {
        int top = (titleImage.getHeight() + screenHeight - 48) / 2;
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneGraphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (downPressed) {
            downPressed = false;
            if (++sceneProgress > 5) {
                sceneProgress = 0;
            }
        }

        if (upPressed) {
            upPressed = false;
            if (--sceneProgress < 0) {
                sceneProgress = 5;
            }
        }

        sceneGraphics.setColor(255);
        sceneGraphics.fillRect((screenWidth - 96) / 2, top - 1 + sceneProgress * 8, 96, 8);

        for (int i = 0; i < 6; ++i) {
            drawText(sceneGraphics, lines[i], screenWidth / 2, top + i * 8, 101);
        }

        if (selectPressed) {
            selectPressed = false;
            queueCommand(15);
            switch (sceneProgress) {
                case 0:
                    // New game from stage 1: 9 loading screen, 11 unload, 12 free images, 10 start
                    // loading, 18 wait, 13 sprites, 4 grid wipe, 7 draw the view, 3 iris played
                    // backwards.
                    stage = 1;
                    queueCommand(9);
                    queueCommand(11);
                    queueCommand(12);
                    queueCommand(10);
                    queueCommand(18);
                    queueCommand(13);
                    queueCommand(4);
                    queueCommand(7);
                    queueCommand(3);
                    break;
                case 1:
                    queueCommand(14);
                    queueCommand(25);
                    break;
                case 2:
                    // Options close back to the main menu, command 20.
                    nextScene = 20;
                    queueCommand(14);
                    queueCommand(21);
                    break;
                case 3:
                    nextScene = 20;
                    queueCommand(23);
                    break;
                case 4:
                    queueCommand(24);
                    queueCommand(14);
                    queueCommand(20);
                    break;
                case 5:
                    queueCommand(26);
                    break;
                default:
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Four rows: select on the first three toggles music, sound effects and hard mode; the fourth
     * queues the splash and then nextScene, and saves the settings.
     */
    public static final boolean drawOptionsMenu() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int top = (titleImage.getHeight() + screenHeight - 32) / 2;
        sceneGraphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (downPressed) {
            downPressed = false;
            if (++sceneProgress > 3) {
                sceneProgress = 0;
            }
        }

        if (upPressed) {
            upPressed = false;
            if (--sceneProgress < 0) {
                sceneProgress = 3;
            }
        }

        sceneGraphics.setColor(255);
        sceneGraphics.fillRect((screenWidth - 96) / 2, top - 1 + sceneProgress * 8, 96, 8);
        drawText(sceneGraphics, lines[0] + (musicOn ? lines[1] : lines[2]), screenWidth / 2, top, 101);
        top += 8;
        drawText(sceneGraphics, lines[3] + (sfxOn ? lines[4] : lines[5]), screenWidth / 2, top, 101);
        top += 8;
        drawText(sceneGraphics, lines[6] + (hardMode ? lines[7] : lines[8]), screenWidth / 2, top, 101);
        top += 8;
        drawText(sceneGraphics, lines[9], screenWidth / 2, top, 101);
        if (selectPressed) {
            selectPressed = false;
            switch (sceneProgress) {
                case 0:
                    musicOn = !musicOn;
                    break;
                case 1:
                    sfxOn = !sfxOn;
                    break;
                case 2:
                    hardMode = !hardMode;
                    break;
                case 3:
                    queueCommand(15);
                    queueCommand(14);
                    queueCommand(nextScene);
                    // The text is released; the next scene loads its own.
                    lines = null;
                    saveSettings();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * In-game menu opened by key -1, with four rows. Row 0 resumes by reloading the sprites and
     * redrawing the view; rows 1 and 2 open options and the scroll list, both returning here
     * through nextScene 22; row 3 goes to the main menu.
     */
    public static final boolean drawSelectMenu() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int top = (titleImage.getHeight() + screenHeight - 24) / 2;
        sceneGraphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (downPressed) {
            downPressed = false;
            if (++sceneProgress > 3) {
                sceneProgress = 0;
            }
        }

        if (upPressed) {
            upPressed = false;
            if (--sceneProgress < 0) {
                sceneProgress = 3;
            }
        }

        sceneGraphics.setColor(255);
        sceneGraphics.fillRect((screenWidth - 96) / 2, top - 1 + sceneProgress * 8, 96, 8);

        for (int i = 0; i < 4; ++i) {
            drawText(sceneGraphics, lines[i], screenWidth / 2, top + i * 8, 101);
        }

        if (selectPressed) {
            selectPressed = false;
            queueCommand(15);
            switch (sceneProgress) {
                case 0:
                    lines = null;
                    queueCommand(12);
                    queueCommand(13);
                    queueCommand(7);
                    break;
                case 1:
                    nextScene = 22;
                    queueCommand(14);
                    queueCommand(21);
                    break;
                case 2:
                    nextScene = 22;
                    queueCommand(23);
                    break;
                case 3:
                    queueCommand(14);
                    queueCommand(20);
                    break;
                default:
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    public static final boolean drawScrollList() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(0);
        sceneGraphics.drawRect(screenWidth - 9 - 1, 12, 9, screenHeight - 12 - 1);
        sceneGraphics.drawRect(screenWidth - 9 - 1, 12, 9, 7);
        sceneGraphics.drawRect(screenWidth - 9 - 1, screenHeight - 7 - 1, 9, 7);
        // Visible rows: (screenHeight - 25) / 8, at most the number of lines after the header.
        // Example: 176 px gives 18.
        sceneOffset = (screenHeight - 17 - 8) / 8;
        int last = lines.length - 1;
        if (sceneOffset > last) {
            sceneOffset = last;
        }

        if (upPressed) {
            --listScroll;
        }

        if (downPressed) {
            ++listScroll;
        }

        downPressed = false;
        upPressed = false;
        if (listScroll < 0) {
            listScroll = 0;
        }

        if (listScroll > last - sceneOffset) {
            listScroll = last - sceneOffset;
        }

        sceneProgress = screenHeight - 12 - 18;
        // The thumb's track is screenHeight - 30 long; the thumb shrinks 4 px per hidden line and
        // moves 4 px per line scrolled. Example: at 176 px with 30 lines, 11 hidden lines give a
        // 102 px thumb.
        int thumbHeight = sceneProgress - (last - sceneOffset) * 4;
        int thumbTop = listScroll * 4;
        sceneGraphics.fillRect(screenWidth - 9 - 1 + 2, 21 + thumbTop, 6, thumbHeight);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1, 14, 1, 1);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1 - 1, 15, 3, 1);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1 - 2, 16, 5, 1);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1, screenHeight - 7 - 1 + 2 + 2, 1, 1);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1 - 1, screenHeight - 7 - 1 + 2 + 1, 3, 1);
        sceneGraphics.drawRect(screenWidth - 9 + 4 - 1 - 2, screenHeight - 7 - 1 + 2 + 0, 5, 1);
        drawText(sceneGraphics, lines[0], screenWidth / 2, 5, 101);

        for (int i = 1; i <= sceneOffset; ++i) {
            drawText(sceneGraphics, lines[i + listScroll], (screenWidth - 9) / 2, 17 + (i - 1) * 8, 101);
        }

        if (selectPressed) {
            selectPressed = false;
            queueCommand(14);
            queueCommand(nextScene);
            lines = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Credits scroll up 3 px per frame under a header band; each line sits at 17 plus 8 px per
     * line, plus the heights of any logos above it. A %S% line shows nothing, but while it is at
     * or above the band it cancels the frame's scroll and counts timer down. The credits end on
     * select, on timer below 0, or when everything has scrolled past, and then reset stage to 1.
     */
    public static final boolean drawCredits() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneOffset = 0;

        for (int i = 1; i < lines.length; ++i) {
            listScroll = sceneOffset + sceneProgress + 17 + (i - 1) * 8;
            if (lines[i].equals("%S%")) {
                // With timer at 20, the 21st paused frame ends the credits.
                if (listScroll <= 17) {
                    sceneProgress += 3;
                    --timer;
                }
            } else if (lines[i].equals("%LOGO%")) {
                sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
                sceneGraphics.drawImage(titleImage, screenWidth / 2, listScroll, Graphics.TOP | Graphics.HCENTER);
                sceneOffset += titleImage.getHeight();
            } else {
                drawText(sceneGraphics, lines[i], screenWidth / 2, listScroll, 101);
            }
        }

        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        // A white band hides lines that have scrolled under the header.
        sceneGraphics.fillRect(0, 0, screenWidth, 17);
        drawText(sceneGraphics, lines[0], screenWidth / 2, 5, 101);
        if (selectPressed || timer < 0 || (sceneProgress -= 3) < -(sceneOffset + lines.length * 8)) {
            selectPressed = false;
            stage = 1;
            lines = null;
            titleImage = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entries for stages 2 up to reachedStage, then a back row; choosing a stage runs the same
     * load sequence as a new game.
     */
    public static final boolean drawLevelSelect() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // reachedStage is the number of entries: stages 2 and up, then a back item.
        int top = (titleImage.getHeight() + screenHeight - reachedStage * 8) / 2;
        sceneGraphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (downPressed) {
            downPressed = false;
            if (++sceneProgress > reachedStage - 1) {
                sceneProgress = 0;
            }
        }

        if (upPressed) {
            upPressed = false;
            if (--sceneProgress < 0) {
                sceneProgress = reachedStage - 1;
            }
        }

        sceneGraphics.setColor(255);
        sceneGraphics.fillRect((screenWidth - 96) / 2, top - 1 + sceneProgress * 8, 96, 8);

        int i;
        // Entry i is stage i + 2; after the loop, i is the index of the back row.
        for (i = 0; i < reachedStage - 1; ++i) {
            drawText(sceneGraphics, lines[0] + " " + (i + 2), screenWidth / 2, top + i * 8, 101);
        }

        drawText(sceneGraphics, lines[1], screenWidth / 2, top + i * 8, 101);
        if (selectPressed) {
            selectPressed = false;
            lines = null;
            queueCommand(15);
            if (sceneProgress == i) {
                queueCommand(14);
                queueCommand(20);
                return true;
            }

            stage = (byte) (sceneProgress + 2);
            queueCommand(9);
            queueCommand(11);
            queueCommand(12);
            queueCommand(10);
            queueCommand(18);
            queueCommand(13);
            queueCommand(4);
            queueCommand(7);
            queueCommand(3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the system font: a title, four selectable rows, and a bottom line that scrolls left 3
     * px per frame and restarts at the right edge after moving its own width plus a screen width
     * past x 0. Select runs option 0, 1 or 2, then blanks the screen and redraws the status bar.
     */
    public static final boolean drawIntroText() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(0);
        sceneGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lineHeight = sceneGraphics.getFont().getHeight() + 2;
        int top = (screenHeight - lineHeight * 6) / 2 - lineHeight;
        sceneGraphics.drawString(lines[0], screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight << 1;
        if (downPressed) {
            downPressed = false;
            if (++sceneProgress > 3) {
                sceneProgress = 0;
            }
        }

        if (upPressed) {
            upPressed = false;
            if (--sceneProgress < 0) {
                sceneProgress = 3;
            }
        }

        sceneGraphics.setColor(255);
        sceneGraphics.fillRect((screenWidth - 96) / 2, top - 1 + sceneProgress * lineHeight, 96, lineHeight);
        sceneGraphics.setColor(0);
        sceneGraphics.drawString(lines[1], screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        sceneGraphics.drawString(lines[2], screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        sceneGraphics.drawString(lines[3], screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        sceneGraphics.drawString(lines[4], screenWidth / 2, top + lineHeight, Graphics.TOP | Graphics.HCENTER);
        sceneGraphics.drawString(lines[5], sceneOffset, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
        if ((sceneOffset -= 3) < -(sceneGraphics.getFont().stringWidth(lines[5]) + screenWidth)) {
            sceneOffset = screenWidth;
        }

        if (selectPressed) {
            selectPressed = false;
            lines = null;
            switch (sceneProgress) {
                case 0:
                    // Option 0 adds 777 to each ammo counter, sets bit 15 on each one, and sets
                    // health and shield to 777.
                    cheatsUsed = true;

                    for (int i = 0; i < 8; ++i) {
                        Hero.ammo[i] = (short) ((Hero.ammo[i] & 0x7fff) + 777);
                        Hero.ammo[i] |= 0x8000;
                    }

                    Hero.health = 777;
                    Hero.shield = 777;
                    break;
                case 1:
                    cheatsUsed = true;
                    // Rewrites the low byte of the hero's tile to 0x8c, which drawTileRegion reads
                    // as object layer 4, frame 12: a pickup drawn from ammoImage. The background
                    // byte is kept.
                    tiles[Hero.tileIndex] = (short) (tiles[Hero.tileIndex] & 0xff00 | 0x80 | 0xc);
                    Hero.canEnter(Hero.tileIndex);
                    break;
                case 2:
                    queueCommand(31);
                    break;
                default:
                    break;
            }

            sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
            sceneGraphics.setColor(16777215);
            sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
            sceneGraphics.setClip(offsetX, playHeight + offsetY, playWidth, 12);
            sceneGraphics.drawImage(statusBarBuffer, offsetX, playHeight + offsetY, Graphics.TOP | Graphics.LEFT);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The hero sprite alternates between two rows of heroImage every 6 frames, and face 0 is drawn
     * beside it, jittering with sceneOffset and showing the mouth overlay on the first row. Ends
     * on the 102nd frame and frees facesImage.
     */
    public static final boolean drawFaceAnimation() {
        // The first idle frame's source x, combined with Hero.mirrorX by XOR when drawing.
        int pose = Hero.idleFrames[0] & 0xfff;
        if (listScroll++ > 4) {
            listScroll = 0;
            sceneProgress = sceneProgress == 0 ? 255 : 0;
        }

        sceneGraphics.setClip(Hero.posX, Hero.posY, 12, 36);
        if (sceneProgress == 0) {
            sceneGraphics.drawImage(Hero.heroImage, Hero.posX - (pose ^ Hero.mirrorX), Hero.posY, Graphics.TOP | Graphics.LEFT);
        } else {
            sceneGraphics.drawImage(Hero.heroImage, Hero.posX - (pose ^ Hero.mirrorX), Hero.posY - 36, Graphics.TOP | Graphics.LEFT);
        }

        int clip = iconClips[0];
        short offset = iconOffsets[0];
        int faceX = Hero.posX - 4 + ((sceneOffset & 2) > 0 ? 1 : -1);
        int faceY = Hero.posY - 20 + 10 + ((sceneOffset & 3) > 0 ? 2 : 0);
        sceneGraphics.setClip(faceX, faceY, 20, 20);
        sceneGraphics.drawImage(facesImage, faceX, faceY, Graphics.TOP | Graphics.LEFT);
        if (sceneProgress == 0) {
            sceneGraphics.setClip(faceX + (offset & 0xff), faceY + (offset >> 8), clip >> 16 & 0xff, clip >> 24 & 0xff);
            sceneGraphics.drawImage(facesImage, faceX + (offset & 0xff) - (clip & 0xff), faceY + (offset >> 8) - (clip >> 8 & 0xff), Graphics.TOP | Graphics.LEFT);
        }

        if (sceneOffset++ > 100) {
            facesImage = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Anchors the image at the bottom with its centre at half its own width, so it sits at the
     * left edge. It stays until select, then is freed and the music stops.
     */
    public static final boolean drawBootLogo() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneGraphics.drawImage(titleImage, titleImage.getWidth() / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (selectPressed) {
            selectPressed = false;
            titleImage = null;
            SoundManager.stopMusic();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each logo stays 70 frames or until select; then the next numbered logo is loaded, and the
     * scene ends when loadImage finds none and returns null.
     */
    public static final boolean drawLogoSequence() {
        sceneGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneGraphics.setColor(16777215);
        sceneGraphics.fillRect(0, 0, screenWidth, screenHeight);
        sceneGraphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (!selectPressed && --sceneProgress >= 0) {
            return false;
        } else {
            selectPressed = false;
            ++sceneOffset;
            titleImage = loadImage("/logo" + sceneOffset + ".png");
            if (titleImage != null) {
                sceneProgress = 70;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The helicopter descends until planeY passes playHeight - 55, then stops and starts dialog 0,
     * after which the hero gets state 6. Once the hero, not in state 2, reaches x playWidth - 85,
     * it switches to state 2, stops being drawn, and the helicopter climbs. Above -51 it halts,
     * titles[3] shows, and select queues the return to the title screens.
     */
    public static final boolean drawPlaneScene() {
        sceneGraphics.setClip(0, 0, playWidth, playHeight + 12);
        sceneGraphics.drawImage(activeBuffer, -6, 0, Graphics.TOP | Graphics.LEFT);
        if (Hero.state != 2 && Hero.posX >= playWidth - 73 - 12) {
            Hero.setState((byte) 2);
            planeSpeed = -1;
        }

        if (pendingAction >= 0) {
            if (textData == null) {
                pendingAction = -1;
                Hero.setState((byte) 6);
            } else if (drawDialogText(sceneGraphics, pendingAction)) {
                pendingAction = -1;
                Hero.setState((byte) 6);
            }
        } else {
            planeY += planeSpeed;
        }

        if (planeY > playHeight - 55) {
            // Stepping back by planeSpeed leaves planeY exactly at the limit, so this landing
            // block runs once.
            planeY -= planeSpeed;
            planeSpeed = 0;
            planeState = 1;
            if (facesImage == null) {
                facesImage = loadImage("/faces.png");
            }

            sceneProgress = 0;
            sceneOffset = -40;
            reversing = false;
            pendingAction = 0;
        }

        if (Hero.state != 2) {
            sceneGraphics.translate(0, 5);
            Hero.render(sceneGraphics);
            sceneGraphics.translate(0, -5);
        }

        sceneGraphics.setClip(0, 0, playWidth, playHeight + 12);
        sceneGraphics.drawImage(titleImage, playWidth - 53, planeY + 14, Graphics.TOP | Graphics.HCENTER);
        int rotorX = playWidth - 53;
        // The clip trims the rotor where planeY is above the top of the screen.
        sceneGraphics.setClip(rotorX - 41, planeY < 0 ? 0 : planeY, 83, 14 + (planeY < 0 ? planeY : 0));
        // ammoImage here holds two rotor frames 14 px apart. tick masked with planeState picks
        // one, swapping every 2 frames while the helicopter comes in and every frame after
        // landing.
        sceneGraphics.drawImage(ammoImage, rotorX, planeY - ((tick & planeState) > 0 ? 0 : 14), Graphics.TOP | Graphics.HCENTER);
        if (planeY < -51) {
            if (planeSpeed != 0) {
                planeSpeed = 0;
                selectPressed = false;
            }

            drawText(sceneGraphics, titles[3], playWidth / 2, (playHeight - 84 + 12 - 6) / 2, 101);
            if (selectPressed) {
                selectPressed = false;
                // Return sequence: grid wipe, unload, free images, credits, boot logo, logos,
                // splash, main menu.
                queueCommand(4);
                queueCommand(11);
                queueCommand(12);
                queueCommand(24);
                queueCommand(27);
                queueCommand(28);
                queueCommand(14);
                queueCommand(20);
                SoundManager.stopMusic();
                return true;
            }
        }
        return false;
    }

    /**
     * Frame loop: requests a repaint, sleeps 20 ms, counts the tick, and schedules itself again
     * with callSerially, which runs it on the event thread in order with repaints.
     */
    public final void run() {
        this.repaint(0, 0, screenWidth, screenHeight);
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
        tick++;
        Display.getDisplay(Inca2.instance).callSerially(this);
    }

    public static final void loadFont() {
        fontImage = loadImage("/font.png");
    }

    // bitmap font, 6x6 glyphs; align 101 centres the text on x
    public static final int drawText(Graphics g, String text, int x, int y, int align) {
        // Centring subtracts 3 px per character, half the 6 px advance. Returns the x after the
        // last glyph.
        switch (align) {
            case 101:
                x -= text.length() * 3;
                break;
            default:
                break;
        }
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); ++i) {
            g.setClip(x, y, 6, 6);
            char ch = lower.charAt(i);
            // The glyph is the character's position in the lookup string times 6 px in fontImage.
            // A character not in the string gives -6, which places the image outside the 6 px
            // clip, so it draws blank but still advances. Text is lower-cased first.
            int glyph = "abvgdewzijklmnoprstufhcx[]^~&@_0123456789!-.,?'\" #*".indexOf(ch) * 6;
            g.drawImage(fontImage, x - glyph, y, Graphics.TOP | Graphics.LEFT);
            x += 6;
        }
        return x;
    }

    /**
     * Level file layout, multi-byte values little-endian: one skipped byte, then a zero-terminated
     * title appended to levelTitle. After that come the column count (mapColumns), the run length
     * (mapRows), 4 skipped bytes, the hero start x and y, a command queued from the low byte of
     * the next field, sceneParam, 2 skipped bytes, the background colour, the tile shorts, the
     * enemy records, and an optional text table. Returns -1 when the file is missing or
     * unreadable, otherwise 0.
     */
    public static final int loadLevel(byte level) {
        String path;
        // The resource is "/l" followed by the level number, for example "/l3", opened from the
        // root of the resources.
        InputStream in = (path = "/l" + level).getClass().getResourceAsStream(path);
        if (in == null) {
            return -1;
        } else {
            try {
                in.skip(1L);

                int read;
                // The title ends at a zero byte or end of stream; since it is appended, levelTitle
                // must be emptied beforehand.
                while ((read = in.read()) > 0) {
                    levelTitle = levelTitle + (char) read;
                }

                mapColumns = (short) (in.read() & 0xff);
                mapColumns |= (short) ((in.read() & 0xff) << 8);
                mapRows = (short) (in.read() & 0xff);
                mapRows |= (short) ((in.read() & 0xff) << 8);
                in.skip(4L);
                short startX = (short) (in.read() & 0xff);
                startX |= (short) ((in.read() & 0xff) << 8);
                short startY = (short) (in.read() & 0xff);
                startY |= (short) ((in.read() & 0xff) << 8);
                // placeAt runs before loadProgress, which for stages 2 to 6 overwrites shield,
                // health, weapon and ammo from the save.
                Hero.placeAt(startX, startY);
                loadProgress();
                sceneParam = (short) (in.read() & 0xff);
                sceneParam |= (short) ((in.read() & 0xff) << 8);
                // Only the low byte of this field is used, queued as a command that runs after the
                // load; zero queues nothing. sceneParam is then overwritten by the next field.
                queueCommand(sceneParam & 0xff);
                sceneParam = (short) (in.read() & 0xff);
                sceneParam |= (short) ((in.read() & 0xff) << 8);
                in.skip(2L);
                mapSize = mapRows * mapColumns;
                tiles = new short[mapSize];
                bgColor = in.read() & 0xff;
                bgColor |= (in.read() & 0xff) << 8;
                bgColor |= (in.read() & 0xff) << 16;
                bgColor |= (in.read() & 0xff) << 24;

                // Tiles are read column by column, each column a run of mapRows little-endian
                // shorts, matching the index column * mapRows + row that drawTileRegion uses.
                for (int i = 0; i < mapColumns; ++i) {
                    for (int j = 0; j < mapRows; ++j) {
                        tiles[j + i * mapRows] = (short) in.read();
                        tiles[j + i * mapRows] |= (short) (in.read() << 8);
                    }
                }

                enemyCount = (short) (in.read() & 0xff);
                enemyCount |= (short) ((in.read() & 0xff) << 8);
                enemies = new Enemy[enemyCount];

                // Each enemy record is 16 bytes: kind, x, y, health, x speed, y speed, move
                // pattern, 4 bytes of drop flags, and the drop threshold.
                for (int i = 0; i < enemyCount; ++i) {
                    byte type = (byte) in.read();
                    short posX = (short) ((short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8));
                    short posY = (short) ((short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8));
                    short health = (short) ((short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8));
                    byte baseSpeedX = (byte) in.read();
                    byte baseSpeedY = (byte) in.read();
                    byte movePattern = (byte) in.read();
                    int dropFlags = in.read() & 0xff;
                    dropFlags |= (in.read() & 0xff) << 8;
                    dropFlags |= (in.read() & 0xff) << 16;
                    dropFlags |= (in.read() & 0xff) << 24;
                    short dropThreshold = (short) ((short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8));
                    enemies[i] = new Enemy(type, posX, posY, health, baseSpeedX, baseSpeedY, movePattern, dropFlags, dropThreshold);
                }

                int textCount;
                // The table holds textCount + 1 offsets; the last one is the total length of
                // textData, and each string runs from its offset to a zero byte.
                if ((textCount = (short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8)) > 0) {
                    textOffsets = new int[textCount + 1];

                    for (int i = 0; i < textCount + 1; ++i) {
                        textOffsets[i] = in.read() & 0xff;
                        textOffsets[i] |= (in.read() & 0xff) << 8;
                        textOffsets[i] |= (in.read() & 0xff) << 16;
                        textOffsets[i] |= (in.read() & 0xff) << 24;
                    }

                    int length;
                    textData = new byte[length = textOffsets[textCount]];

                    // read may deliver fewer bytes than asked, so it loops until textData is full.
                    for (int done = 0; done < length; done += in.read(textData, done, length - done)) {
                    }
                }
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException closeError) {
                }

                // On a read error the stream is closed and -1 returned.
                return -1;
            }

            try {
                in.close();
            } catch (IOException e) {
            }

            try {
                // The loading screen stays up at least 3 s; clearing loadThread afterwards is the
                // signal command 18 waits for.
                Thread.sleep(3000L);
            } catch (Exception e) {
            }

            loadThread = null;
            return 0;
        }
    }

    // images are stored without PNG framing; the header, shared palette and chunks are rebuilt here
    public static final Image loadImage(String path) {
        // Assembles an indexed-colour PNG in memory: the 8-byte signature, an IHDR from the file's
        // size, a PLTE from the shared /plt file, an IDAT from the rest of the file, and an IEND.
        // The result is then decoded. Every error is swallowed, so a missing file or a decoding
        // failure returns null.
        System.gc();
        Image image = null;
        byte[] data = null;
        InputStream palette = path.getClass().getResourceAsStream("/plt");
        InputStream source = path.getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(137);
            out.write(80);
            out.write(78);
            out.write(71);
            out.write(13);
            out.write(10);
            out.write(26);
            out.write(10);
            // The file starts with the image width and height as little-endian shorts.
            short width = (short) ((short) (source.read() & 0xff) | (short) ((source.read() & 0xff) << 8));
            short height = (short) ((short) (source.read() & 0xff) | (short) ((source.read() & 0xff) << 8));
            // IHDR: length 13, then the chunk type, then big-endian width and height with their
            // upper bytes zero, so sizes stay below 65536. Bit depth 8 and colour type 3 (palette)
            // follow, then the chunk CRC copied from the file.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(13);
            out.write(73);
            out.write(72);
            out.write(68);
            out.write(82);
            out.write(0);
            out.write(0);
            out.write(width >> 8 & 0xff);
            out.write(width & 0xff);
            out.write(0);
            out.write(0);
            out.write(height >> 8 & 0xff);
            out.write(height & 0xff);
            out.write(8);
            out.write(3);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(source.read());
            out.write(source.read());
            out.write(source.read());
            out.write(source.read());
            // The PLTE length is two zero bytes followed by two bytes from /plt. The rest of /plt,
            // its entries and CRC, is copied after the chunk type.
            out.write(0);
            out.write(0);
            out.write(palette.read());
            out.write(palette.read());
            out.write(80);
            out.write(76);
            out.write(84);
            out.write(69);

            int read;
            while ((read = palette.read()) != -1) {
                out.write(read);
            }

            // The IDAT length likewise comes from two file bytes, and the remaining file bytes,
            // data and CRC, follow the type.
            out.write(0);
            out.write(0);
            out.write(source.read());
            out.write(source.read());
            out.write(73);
            out.write(68);
            out.write(65);
            out.write(84);

            while ((read = source.read()) != -1) {
                out.write(read);
            }

            source.close();
            // IEND: zero length, the chunk type, and its fixed CRC.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(73);
            out.write(69);
            out.write(78);
            out.write(68);
            out.write(174);
            out.write(66);
            out.write(96);
            out.write(130);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
        } finally {
            try {
                palette.close();
            } catch (Exception e) {
            }
        }

        System.gc();

        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }

        // Logs each load together with the free heap.
        System.out.println("OK " + path + "  loaded   " + Runtime.getRuntime().freeMemory());
        return image;
    }

    // text files are XOR-masked with a key that decreases by one per byte
    public static final String[] loadLines(String path, byte key) {
        // Reads the file twice: the first pass counts newline bytes to size the array, and the
        // second splits the lines. Each byte is XORed with a mask that starts at key and drops by
        // one per byte, wrapping within a byte; key 0 leaves bytes unchanged. Example with key 51:
        // byte 0 is XORed with 51, byte 1 with 50.
        byte mask = key;
        short count = 0;
        String[] result = null;
        String line = "";
        InputStream in = path.getClass().getResourceAsStream(path);

        try {
            int read;
            while ((read = in.read()) != -1) {
                byte xor;
                if (key != 0) {
                    xor = mask;
                    mask = (byte) (xor - 1);
                } else {
                    xor = 0;
                }

                if ((byte) ((byte) (read & 0xff) ^ xor) == 10) {
                    ++count;
                }
            }

            result = new String[count];
            in.close();
            in = path.getClass().getResourceAsStream(path);
            mask = key;
            short index = 0;

            while ((read = in.read()) != -1) {
                byte xor;
                if (key != 0) {
                    xor = mask;
                    mask = (byte) (xor - 1);
                } else {
                    xor = 0;
                }

                byte ch;
                if ((ch = (byte) ((byte) (read & 0xff) ^ xor)) != 10) {
                    // Bytes below 32, and those above 127, which are negative as signed bytes, are
                    // dropped, so carriage returns vanish. Text after the last newline is not
                    // kept. A missing file returns null.
                    if (ch > 31) {
                        line = line + (char) ch;
                    }
                    continue;
                }

                result[index++] = line;
                line = "";
            }
            in.close();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Writes 4 bytes (music, effects, hard mode, reachedStage) to record 1 of the settings store,
     * adding the record when it does not exist yet. Errors are ignored, and an opened store is
     * closed in finally.
     */
    public static final void saveSettings() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Inca2_settings", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(musicOn);
            out.writeBoolean(sfxOn);
            out.writeBoolean(hardMode);
            out.writeByte(reachedStage);
            byte[] data = bytes.toByteArray();

            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * If the store or record is missing or short, the defaults apply: music and effects on, normal
     * mode, reachedStage 1.
     */
    public static final void loadSettings() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Inca2_settings", true);
            DataInputStream in;
            // Reads the 4 bytes in the order saveSettings writes them.
            musicOn = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean();
            sfxOn = in.readBoolean();
            hardMode = in.readBoolean();
            reachedStage = in.readByte();
        } catch (Exception e) {
            musicOn = sfxOn = true;
            hardMode = false;
            reachedStage = 1;
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * The enemy config holds 11 bytes. fireBase and fireDelay are little-endian shorts. A missing file
     * leaves the fields untouched.
     */
    public static final void loadEnemyConfig(Enemy enemy) {
        InputStream in = enemy.getClass().getResourceAsStream("/e" + enemy.kind + ".cfg");

        try {
            // Each byte is masked and cast back to byte, so values 128 to 255 become negative.
            enemy.width = (byte) (in.read() & 0xff);
            enemy.height = (byte) (in.read() & 0xff);
            enemy.muzzleX = (byte) (in.read() & 0xff);
            enemy.muzzleY = (byte) (in.read() & 0xff);
            enemy.bulletType = (byte) (in.read() & 0xff);
            enemy.hurtX = (byte) (in.read() & 0xff);
            enemy.hurtY = (byte) (in.read() & 0xff);
            enemy.fireBase = (short) (in.read() & 0xff);
            enemy.fireBase |= (short) ((in.read() & 0xff) << 8);
            enemy.fireDelay = (short) (in.read() & 0xff);
            enemy.fireDelay |= (short) ((in.read() & 0xff) << 8);
            in.close();
        } catch (Exception e) {
        }
    }

    // one 11-short slot per stage from 2 to 6: shield, health, weapon, eight ammo counters
    public static final void saveProgress() {
        RecordStore store = null;
        short[] slots = new short[55];
        // Stage 1 has no slot, so nothing is written for it.
        if (stage < 2) {
            return;
        }

        try {
            store = RecordStore.openRecordStore("Inca2_game", true);
            // The existing record is read first so other stages' slots survive. Without a record
            // the slots stay zero and a new record is added below; if the store cannot be opened,
            // nothing is saved.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            for (short i = 0; i < 55; ++i) {
                slots[i] = (short) ((in.read() & 0xff) << 8);
                slots[i] |= (short) (in.read() & 0xff);
            }
        } catch (Exception e) {
            if (store == null) {
                return;
            }
        }

        // Example: stage 4 uses shorts 22 to 32, with shield at 22, health at 23, weapon at 24 and
        // ammo at 25 to 32.
        slots[11 * (stage - 2)] = Hero.shield;
        slots[11 * (stage - 2) + 1] = Hero.health;
        slots[11 * (stage - 2) + 2] = (short) Hero.weaponIndex;

        for (short i = 0; i < 8; ++i) {
            slots[3 + 11 * (stage - 2) + i] = Hero.ammo[i];
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(86);
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            for (short i = 0; i < 55; ++i) {
                // Shorts are written big-endian, 110 bytes in all.
                out.writeShort(slots[i]);
            }

            byte[] data = bytes.toByteArray();

            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Restores the hero from the slot of stages 2 to 6. It skips 22 bytes per earlier stage, reads
     * shield and health, takes the weapon from the low byte of its short, reads the eight ammo
     * counts, and re-selects the weapon. Any failure, such as no record yet, keeps the current
     * values.
     */
    public static final void loadProgress() {
        RecordStore store = null;
        if (stage >= 2 && stage <= 6) {
            try {
                store = RecordStore.openRecordStore("Inca2_game", true);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                for (short i = 2; i < stage; ++i) {
                    in.skip(22L);
                }

                Hero.shield = (short) ((in.read() & 0xff) << 8);
                Hero.shield |= (short) (in.read() & 0xff);
                Hero.health = (short) ((in.read() & 0xff) << 8);
                Hero.health |= (short) (in.read() & 0xff);
                in.skip(1L);
                Hero.weaponIndex = (byte) (in.read() & 0xff);

                for (short i = 0; i < 8; ++i) {
                    Hero.ammo[i] = (short) ((in.read() & 0xff) << 8);
                    Hero.ammo[i] |= (short) (in.read() & 0xff);
                }

                Hero.switchWeapon((byte) 0);
            } catch (Exception e) {
                return;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }

            }

        }
    }

    static {
        tick = 0;
        cheatsUsed = false;
        cheatSequence = new int[]{49, 56, 50, 52, 54, 49, 49, 55, 52};
        cheatIndex = 0;
        pendingScrollX = 0;
        pendingScrollY = 0;
        iconClips = new int[]{117965640, 118227772, 169151036};
        iconOffsets = new short[]{3078, 3332, 2560};
        enemyCount = 0;
        effectA = null;
        effectB = null;
        textSkip = false;
        selectPressed = false;
        upPressed = false;
        downPressed = false;
        levelTitle = "";
        heldKey = 0;
        sceneProgress = 0;
        sceneOffset = 0;
        reversing = false;
        listScroll = 0;
        timer = 0;
        sceneId = 1;
        // 20 entries, one per curtain column in scene 3.
        particleSpeed = new byte[20];
        particleY = new short[20];
    }
}
