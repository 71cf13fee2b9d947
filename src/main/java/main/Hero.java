/*
 * Holds the player character as static state and advances it once per frame. render decodes the
 * packed frame word for the current state. It moves the hero through moveX and moveY, runs any
 * active attack and draws body, arm and weapon. Position is kept twice and both copies must stay
 * in step: posX/posY in screen pixels, and tileIndex plus subX/subY in the column-major
 * GameScreen.tiles map. canEnter both answers whether a tile can be entered and applies that
 * tile's effects. Weapons are picked by switchWeapon, started by tryAttack, advanced per frame by
 * updateAttack and stopped by cancelAttack.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero {
    /**
     * Body sheet: render clips a 12x36 cell and picks the frame by x offset, with unmirrored
     * frames in the top row and mirrored frames in the row 36 pixels below.
     */
    public static Image heroImage;
    /**
     * Weapon sheet: unmirrored weapons in the top 12-pixel row, mirrored ones in the row below,
     * and the firing frame 32 pixels right of the resting one.
     */
    public static Image weaponsImage;
    /**
     * Loaded only by die, cleared by placeAt, and drawn by render while dying is set.
     */
    public static Image deadImage;

    public static byte frameIndex;
    /**
     * Counts trail segments for weapon 4 (capped at 7) and indexes castFrames for weapon 7;
     * tryAttack resets it to 0.
     */
    public static byte stepCounter;
    /**
     * X offset of the current body frame in heroImage; drawSprites XORs it with mirrorX when
     * facing left.
     */
    public static short spriteFrame;
    /**
     * Resting x offset in weaponsImage from the low 12 bits of weaponParams; weaponOffset is this
     * value or this plus 32 while firing.
     */
    public static short restWeaponOffset;
    public static short weaponOffset;
    /**
     * Ticks between shots for weapons 0 to 2, taken from the top byte of weaponParams.
     */
    public static byte reloadTime;
    /**
     * Render calls left before the next frame; setState(0) leaves it at -1, so the idle sprite is
     * reset on every call.
     */
    public static int frameDelay;
    /**
     * Tick of the last weapon action, compared against GameScreen.tick by updateAttack; the death
     * sequence in render reuses it as a countdown.
     */
    public static int lastActionTime;
    /**
     * Tick of the last hazard hit in canEnter, limiting such damage to once per 20 ticks.
     */
    public static int lastHitTime;

    /**
     * Top-left of the 12x36 hero sprite in screen pixels.
     */
    public static short posX;
    public static short posY;
    /**
     * Screen row around which moveY scrolls the map instead of moving the sprite.
     */
    public static short groundY;

    /**
     * Signs applied to the per-frame steps in render: a negative value flips the step, otherwise
     * it is kept.
     */
    public static int dirX;
    public static int dirY;
    /**
     * dirX saved on first entry to state 7 and restored by recoverState on landing.
     */
    public static int savedDirX;
    /**
     * Vertical pixels moved in states 1 and 7; recoverState converts it to tiles for fall damage.
     */
    public static short fallDistance;

    /**
     * 0 to 7 select a weapon slot; 8 means no weapon and uses the eighth entry of weaponParams.
     */
    public static byte weaponIndex;
    public static int handBase;
    /**
     * Weapon y relative to posY: handBase minus bits 12 to 15 of weaponParams.
     */
    public static int handY;
    /**
     * Bits 16 to 19 of weaponParams when facing right, 20 minus that value when facing left.
     */
    public static int weaponAnchorX;
    public static int swingOffset;
    /**
     * Set to -1 by a downward step and 1 by an upward one; drawTrail uses it to slope the trail.
     */
    public static byte verticalStep;
    /**
     * Countdown for the yellow rings in drawSprites; set by weapon 6 and reduced by 45 per draw.
     */
    public static short effectRadius;

    /**
     * Hand position relative to posX/posY, set by tryAttack and used as the origin for shots, hit
     * boxes and effects.
     */
    public static byte yOffset;
    public static byte xOffset;

    /**
     * High byte (arithmetic shift) is the y offset, low byte cast to a signed byte is the x
     * offset; 788 = 0x314 gives y 3 and x 20.
     */
    public static final short[] weaponOffsets = {788, 788, 792, 33, -486, -479, -2806, -2804};
    /**
     * Low 16 bits are the reach in pixels and the high 16 bits the height; 65776 = 0x100F0 gives
     * reach 240 (20 tiles for scanTiles) and height 1.
     */
    public static final int[] weaponSize = {65776, 131312, 196848, 0, 786492, 655600, 2359536, 0};
    public static byte damage;
    public static final byte[] weaponDamages = {5, 15, 20, 35, 10, 30, 40, 45};

    /**
     * Amount added to a slot's count by each pickup, indexed by slot.
     */
    public static final byte[] ammoAmounts = {9, 25, 55, 5, 15, 20, 1, 5};
    /**
     * Low 15 bits are the count and bit 15 the owned flag, so an owned slot reads negative as a
     * short. For example 0x8005 is owned with 5 left. Slot 8 pairs with weaponIndex 8.
     */
    public static short[] ammo = new short[9];
    /**
     * Set only through setState; 1 uses jumpFrames, 2 walkFrames, 3 crouchFrames, 6 runFrames, 7
     * fallFrames, 8 climbFrames, and 0 the idle frame.
     */
    public static byte state;
    public static byte prevState;
    /**
     * Last of states 2, 3 or 6 entered, which recoverState returns to when dirX was saved.
     */
    public static byte resumeState;
    public static boolean attacking;
    /**
     * 0 draws unmirrored; any other value, including the 255 made by the flip in render, selects
     * mirrored images.
     */
    public static int facing;
    /**
     * Column-major index of the tile one column left of the hero's own column, at its lowest row;
     * rows count up from the bottom.
     */
    public static int tileIndex;
    public static short probeAhead;
    public static short probeBelow;
    public static short probeAbove;
    /**
     * Pixels moved into the current tile, kept between -11 and 11 and zeroed whenever a boundary
     * is crossed.
     */
    public static byte subX;
    public static byte subY;
    /**
     * Mirroring terms: mirrorX is XORed into body offsets, and weapon offsets are subtracted from
     * mirrorWidth.
     */
    public static short mirrorX;
    public static short mirrorWidth;

    /**
     * Pickups cap both at 100; takeDamage drains shield first.
     */
    public static short health;
    public static short shield;

    public static short armBase;
    /**
     * X offset of the arm overlay frame in heroImage; 0 means no overlay is drawn.
     */
    public static short armOffset;
    /**
     * Arm frame that updateAttack shows on each shot of the default weapons.
     */
    public static short attackArmOffset;

    /**
     * While set, render leaves the hurt sprite from takeDamage in place until frameDelay runs out.
     */
    public static boolean hurt;
    public static boolean dying;
    public static Graphics graphics;

    /**
     * Reach in pixels used for hit boxes; switchWeapon sets it from weaponSize, and scanTiles and
     * drawTrail shorten it.
     */
    public static short weaponWidth;
    public static short weaponHeight;

    /**
     * Frame word: bits 28 to 31 x step, 24 to 27 y step, 20 to 23 delay, 0 to 11 sprite offset.
     */
    public static int[] frames;
    public static final int[] idleFrames = {0};
    /**
     * 271581196 = 0x1030000C gives x step 1, y step 0, delay 3 and sprite offset 12.
     */
    public static final int[] walkFrames = {538968064, 271581196, 538968088, 271581220};
    public static final int[] runFrames = {808452156, 808452144, 808452168, 808452144};
    public static final int[] jumpFrames = {238026836, 208666720, 74448992};
    public static final int[] crouchFrames = {271581292, 271581304};
    public static final int[] fallFrames = {67108948};
    public static final int[] climbFrames = {5243132};
    public static final int[] castFrames = {3145872, 3145884, 3145896};
    /**
     * Bits 24 to 31 reloadTime, 16 to 19 anchor, 12 to 15 hand lift, 0 to 11 rest offset;
     * 117440512 = 0x07000000 gives reload 7 and zeros, and the eighth entry 448 gives rest offset
     * 448 alone.
     */
    public static final int[] weaponParams = {117440512, 50331712, 33554560, 336089280, 50331904, 50331968, 384, 416, 448};

    /**
     * High byte is the signed x displacement of a trail segment and low byte its source x in
     * Bullet.hitImage; 780 = 0x30C gives 3 and 12, and -3072 gives -12 and 0.
     */
    public static short[] trailOffsets = new short[7];
    public static final short[] rightTrailOffsets = {0, 780, 2316, 4120, 6168, 8216, 10264};
    public static final short[] leftTrailOffsets = {-3072, -3828, -5364, -7144, -9192, -11240, -13288};
    /**
     * One row of per-segment vertical jitter for each trailPhase value.
     */
    public static final byte[][] trailYOffsets = {{0, -1, 1, 0, -1, 1, -2}, {0, 0, 0, 1, 0, 0, 0}, {0, 1, -1, 0, 1, -1, 2}};
    public static byte trailPhase;

    public static final void loadImages() {
        // Centres the 36-pixel sprite vertically; a playHeight of 180 gives 72.
        groundY = (short) ((GameScreen.playHeight - 36) / 2);
        heroImage = GameScreen.loadImage("/hero.png");
        weaponsImage = GameScreen.loadImage("/weapons.png");
    }

    public static final void placeAt(short mapX, short mapY) {
        // Clearing the dead image lets a placement after death start fresh.
        deadImage = null;
        // 以主角为中心滚动地图
        GameScreen.tileScrollX = (short) (mapX - (GameScreen.tilesAcross >> 1));
        // Scroll is clamped only at 0, so positions near the left or bottom edge sit off-centre.
        if (GameScreen.tileScrollX < 0) GameScreen.tileScrollX = 0;
        GameScreen.tileScrollY = (short) (mapY - (GameScreen.tilesDown >> 1));
        if (GameScreen.tileScrollY < 0) GameScreen.tileScrollY = 0;
        subX = 0;
        subY = 0;
        hurt = false;
        dying = false;
        lastHitTime = 0;
        fallDistance = 0;
        // Runs before weaponIndex is reset, so the sound check sees the weapon held before
        // placement.
        cancelAttack();
        // No weapon; 448 matches the rest offset in the eighth weaponParams entry.
        weaponIndex = 8;
        restWeaponOffset = 448;
        weaponOffset = 448;
        // setState reads weaponParams[weaponIndex], so it must follow the reset to 8; that gives
        // handY 11.
        setState((byte) 0);
        // Also after the reset, so the anchor comes from the eighth entry, which is 0.
        setFacing(0);
        health = 100;
        shield = 0;

        // Tiles are stored column by column: index = column * mapRows + row, with rows counted
        // from the bottom.
        tileIndex = (mapX - 1) * GameScreen.mapRows + mapY;

        // Probe offsets relative to tileIndex: probeAhead is two columns right, probeBelow one
        // column right and one row down, probeAbove one column right and three rows up.
        probeAhead = (short) (2 * GameScreen.mapRows);
        probeBelow = (short) (GameScreen.mapRows - 1);
        probeAbove = (short) (GameScreen.mapRows + 3);

        // 精灵在屏幕上的像素坐标
        posX = (short) ((mapX - GameScreen.tileScrollX) * 12);
        // Screen row of mapY counted from the top, minus the sprite height; with tilesDown 15,
        // mapY 3 and scroll 0 this is 12*12-36 = 108.
        posY = (short) ((GameScreen.tilesDown - mapY + GameScreen.tileScrollY) * 12 - 36);
    }

    public static final void tryAttack() {
        int startDy = 0;
        int endDy = 0;

        // 切换到有弹药的武器
        if (!cycleWeapon()) {
            // cycleWeapon returns false when it had to change weapon or no slot has ammo, so the
            // attack starts only on a later call.
            return;
        }

        // No attack is started in state 8.
        if (state == 8) {
            return;
        }

        // 进行攻击
        armOffset = armBase;

        switch (weaponIndex) {
            case 0:
                // attackArmOffset is the arm frame that updateAttack shows on each shot of weapons
                // 0 to 2.
                attackArmOffset = 0;
                break;
            case 1:
                attackArmOffset = armBase;
                break;
            case 2:
                attackArmOffset = (short) (armBase + 12);
                break;
            case 3:
                // Weapon 3 is refused in states 1 and 7; elsewhere it fires without an arm
                // overlay.
                if (state != 1 && state != 7) {
                    armOffset = 0;
                    break;
                }
                return;
            case 6:
            case 7:
                armOffset = 0;
                // In state 3, weapons 6 and 7 need the tile at probeAbove-1 to be enterable;
                // canEnter also applies that tile's effects.
                if (state == 3 && !canEnter(tileIndex + probeAbove - 1)) {
                    return;
                }
                weaponOffset = 448;
                break;
            default:
                break;
        }

        // weaponOffsets[0] = 788 gives yOffset = handY + 3 and, facing right, xOffset = 20 -
        // weaponAnchorX.
        yOffset = (byte) (handY + (weaponOffsets[weaponIndex] >> 8));

        if (facing == 0) {
            xOffset = (byte) ((byte) weaponOffsets[weaponIndex] - weaponAnchorX);
            // One column behind the hand is included in the wall scan below.
            startDy = startDy - GameScreen.mapRows;
        } else {
            xOffset = (byte) (-weaponAnchorX + (32 - (byte) weaponOffsets[weaponIndex]));
            endDy = endDy + GameScreen.mapRows;
        }

        // 扫描武器路径，进而发起攻击
        int idx = GameScreen.mapOffset
            + (posX + xOffset) / 12 * GameScreen.mapRows
            + (GameScreen.tilesDown - (posY + yOffset + (weaponHeight >> 1) + 5) / 12 - 1);
        // Scans the hand column plus one column behind: facing right spans idx - mapRows to idx,
        // facing left idx to idx + mapRows.
        int start = startDy + idx;
        int end = endDy + idx;

        stepCounter = 0;
        trailPhase = 0;
        attacking = true;

        if (weaponIndex != 6 && weaponIndex != 7) {
            for (int i = start; i <= end; i += GameScreen.mapRows) {
                // A scan index outside the map cancels the attack instead of reading past the
                // array.
                if (i < 0 || i >= GameScreen.mapColumns * GameScreen.mapRows) {
                    attacking = false;
                    break;
                }
                short tile;
                // Any type-3 tile other than id 20 in the scanned span cancels, because the AND
                // keeps attacking false once cleared.
                if ((((tile = GameScreen.tiles[i]) >> 5) & 0x7) == 3) {
                    attacking = attacking & ((tile & 0x1f) == 20);
                }
            }
        }

        // Restores the resting pose so nothing from the refused attack is drawn.
        if (!attacking) {
            armOffset = 0;
            weaponOffset = restWeaponOffset;
            return;
        }
        // 播放武器音效
        switch (weaponIndex) {
            // Weapons 0, 3 and 6 play their sound per shot in updateAttack instead.
            case 0:
            case 3:
            case 6:
                return;
            default:
                SoundManager.playWeapon(weaponIndex);
                return;
        }
    }

    public static final void cancelAttack() {
        attacking = false;
        armOffset = 0;
        weaponOffset = restWeaponOffset;
        // 音效处理
        switch (weaponIndex) {
            case 0:
            case 3:
            case 6:
                break;
            default:
                SoundManager.stopSounds();
                break;
        }
    }

    public static final void setState(byte s) {
        // Every state change restarts the animation; handY is recomputed before the switch so the
        // crouch +8 applies on top.
        frameIndex = 0;
        handBase = 11;
        handY = (byte) (handBase - ((weaponParams[weaponIndex] >> 12) & 0xf));
        armBase = 180;
        // Only state 0 keeps -1, because it returns before the shared delay assignment at the end.
        frameDelay = -1;
        switch (s) {
            case 0:
                dirX = 0;
                dirY = 0;
                // State 0 records prevState here because it returns before the common tail.
                prevState = state;
                state = s;
                frames = idleFrames;
                swingOffset = 0;
                verticalStep = 0;
                resumeState = 0;
                // idleFrames[0] is 0, so the idle sprite offset is 0.
                spriteFrame = (short) (frames[0] & 0xfff);
                return;
            case 1:
                frames = jumpFrames;
                swingOffset = 0;
                break;
            case 2:
                frames = walkFrames;
                // States 2, 3 and 6 are remembered for recoverState to resume after a fall.
                resumeState = s;
                break;
            case 3:
                frames = crouchFrames;
                handBase = 19;
                handY += 8;
                armBase = 204;
                spriteFrame = (short) (crouchFrames[0] & 0xfff);
                resumeState = s;
                break;
            case 6:
                frames = runFrames;
                resumeState = s;
                break;
            case 7:
                // Only the first entry into 7 saves dirX and zeroes motion and fallDistance;
                // re-entering keeps the running total.
                if (state != 7) {
                    savedDirX = dirX;
                    dirX = 0;
                    dirY = 0;
                    fallDistance = 0;
                }
                frames = fallFrames;
                swingOffset = 0;
                // Snaps a partial upward tile move downward by -subY mod 4; subY -6 gives
                // moveY(2).
                if (subY < 0) {
                    moveY((byte) (-subY % 4));
                }
                break;
            case 8:
                frames = climbFrames;
                swingOffset = 0;
                break;
            default:
                break;
        }
        prevState = state;
        state = s;
        // Delay of the first frame, from bits 20 to 23.
        frameDelay = (byte) ((frames[0] >> 20) & 0xf);
    }

    public static final void takeDamage(short dmg) {
        // 震动手机
        SoundManager.vibrate(((dmg * 50) > 1000) ? 1000 : (dmg * 50));
        // An unsupported hero starts falling, except in state 8.
        if (canEnter(tileIndex + probeBelow)) {
            if (state != 8) {
                setState((byte) 7);
            }
        }
        // 护盾先吸收伤害
        if ((shield - dmg) >= 0) {
            shield -= dmg;
            dmg = 0;
        } else {
            dmg -= shield;
            shield = 0;
        }
        health -= dmg;
        // Health is floored at -99 once it drops below -100.
        if (health < -100) {
            health = -99;
        }
        GameScreen.drawStatusBar();
        hurt = true;
        switch (state) {
            case 3:
                // Hurt pose, held while hurt is set because render skips the frame's own sprite.
                spriteFrame = 240;
                break;
            default:
                spriteFrame = 228;
                break;
        }
        // State 1 keeps its frame timing; others hold the hurt pose for 10 calls.
        if (state != 1) {
            frameDelay = 0xa;
        }
        if (health <= 0) {
            die();
        }
    }

    public static final void die() {
        // In state 8 with open space below, the hero drops into state 7 first.
        if (canEnter(tileIndex + probeBelow)) {
            if (state == 8) {
                setState((byte) 7);
            }
        }
        deadImage = GameScreen.loadImage("/dh.png");
        dying = true;
        cancelAttack();
        // setState(0) zeroes dirX, so the state-7 entry saves savedDirX 0 and recoverState lands
        // in state 0 or 3, which the dying branch of render waits for.
        setState((byte) 0);
        setState((byte) 7);
        armOffset = 0;
        // Sets the pass length for the dying branch of render.
        frameDelay = 0xa;
    }

    public static final boolean useAmmo() {
        // An empty count stops the attack and reports failure.
        if ((ammo[weaponIndex] & 0x7fff) == 0) {
            cancelAttack();
            return false;
        } else {
            // Decrements the count and keeps the owned flag; 0x8005 becomes 0x8004.
            ammo[weaponIndex] = (short) ((ammo[weaponIndex] & (0x8000)) | ((ammo[weaponIndex] & (0x7fff)) - 1));
            GameScreen.drawStatusBar();
        }
        return true;
    }

    /**
     * Searches forward from the current slot for an owned slot with ammo and switches to it; true
     * only when that slot is the current weapon.
     */
    public static final boolean cycleWeapon() {
        byte cur = weaponIndex;
        byte times = 0;
        // weaponIndex 8 starts the search at slot 0.
        if (cur > 7) {
            cur = 0;
        } else if (cur < 0) {
            cur = 7;
        }
        // Skips unowned slots (positive) and empty ones, trying at most 8 slots.
        while ((ammo[cur] > 0 || (ammo[cur] & 0x7fff) == 0) && times < 8) {
            times++;
            cur++;
            if (cur > 7) {
                cur = 0;
            } else if (cur < 0) {
                cur = 7;
            }
        }
        if (times == 8) {
            return false;
        }
        // Delta that makes switchWeapon land on cur; from slot 2 with slot 4 found this is 2, and
        // the call returns false.
        byte next = (byte) (cur - weaponIndex);
        byte temp = weaponIndex;
        switchWeapon(next);
        if (temp != cur) {
            return false;
        }
        return true;
    }

    public static final void switchWeapon(byte direction) {
        if (weaponIndex == 7) {
            // Weapon 7 cannot be swapped while its attack runs.
            if (attacking) return;
        }
        byte times = 0;
        if (direction != 0) {
            // A real switch resets the shot timer that updateAttack compares tick against.
            lastActionTime = 0;
        }
        weaponIndex += direction;
        if (weaponIndex > 7) {
            weaponIndex = 0;
        } else if (weaponIndex < 0) {
            weaponIndex = 7;
        }
        // Steps past unowned slots in the same direction, at most 8 times; with direction 0 and an
        // unowned slot it never moves and ends at slot 8.
        while (ammo[weaponIndex] >= 0 && times < 8) {
            times++;
            weaponIndex += direction;
            if (weaponIndex > 7) {
                weaponIndex = 0;
            } else if (weaponIndex < 0) {
                weaponIndex = 7;
            }
        }
        // No owned slot was found, so the hero is left with no weapon.
        if (times == 8) {
            weaponIndex = 8;
            restWeaponOffset = 448;
            weaponOffset = 448;
            // A failure while drawing the status bar is swallowed so the switch still finishes.
            try {
                GameScreen.drawStatusBar();
            } catch (Exception e) {}
            return;
        }
        try {
            GameScreen.drawStatusBar();
        } catch (Exception e) {}
        switch (weaponIndex) {
            case 3:
                // Weapon 3 forces state 3 unless the state is 1, 7 or 8.
                if (state != 1 && state != 7 && state != 8) {
                    setState((byte) 3);
                }
                break;
            default:
                break;
        }
        // Slot 0 (0x07000000) gives reload 7, anchor 0, hand lift 0 and rest offset 0, plus reach
        // 240 and height 1 from weaponSize.
        damage = weaponDamages[weaponIndex];
        restWeaponOffset = (short) (weaponParams[weaponIndex] & 0xfff);
        weaponOffset = restWeaponOffset;
        if (facing == 0) {
            weaponAnchorX = (byte) ((weaponParams[weaponIndex] >> 16) & 0xf);
        } else {
            weaponAnchorX = (byte) (20 - ((weaponParams[weaponIndex] >> 16) & 0xf));
        }
        handY = (byte) (handBase - ((weaponParams[weaponIndex] >> 12) & 0xf));
        weaponWidth = (short) (weaponSize[weaponIndex] & 0xffff);
        weaponHeight = (short) (weaponSize[weaponIndex] >> 16);
        reloadTime = (byte) (weaponParams[weaponIndex] >> 24);
    }

    public static final void setFacing(int direction) {
        facing = direction;
        if (direction == 0) {
            weaponAnchorX = (byte) ((weaponParams[weaponIndex] >> 16) & 0xf);
            mirrorX = 0x0000;
            mirrorWidth = 0x0000;
            trailOffsets = rightTrailOffsets;
        } else {
            weaponAnchorX = (byte) (20 - ((weaponParams[weaponIndex] >> 16) & 0xf));
            // For multiples of 4 up to 252, x ^ 252 equals 252 - x, so a frame at 12 maps to 240
            // in the mirrored row.
            mirrorX = 0x00fc;
            mirrorWidth = 0x01a0;
            trailOffsets = leftTrailOffsets;
        }
    }

    public static final void moveX(byte dx) {
        byte oldSubX = subX;
        subX += dx;
        // With subX 10 and dx 4 the tile is crossed, tileIndex moves one column right, dx is cut
        // to 2 and subX returns to 0.
        if (subX <= -12) {
            tileIndex -= GameScreen.mapRows;
            dx = (byte) (-12 - oldSubX);
            subX = 0;
        } else if (subX >= 12) {
            tileIndex += GameScreen.mapRows;
            dx = (byte) (12 - oldSubX);
            subX = 0;
        }
        // 开始进入新的地块
        if (oldSubX == 0) {
            if (!canAdvance() && !(prevState == 7) && state != 1) {
                subX = 0;
                return;
            }
            // 检查是否被障碍物卡住
            if (!isPathClear(dx > 0 ? tileIndex + probeAhead : tileIndex)) {
                subX = 0;
                return;
            }
        }
        // Past the edge margins the step is passed to GameScreen.advanceScrollX and posX changes
        // by what it returns.
        if (dx > 0) {
            if (posX + dx > 12) {
                posX += GameScreen.advanceScrollX(dx);
            } else {
                posX += dx;
            }
        } else {
            if (posX + dx < GameScreen.playWidth - 24) {
                posX += GameScreen.advanceScrollX(dx);
            } else {
                posX += dx;
            }
        }
    }

    public static final void moveY(byte dy) {
        byte oldSubY = subY;
        subY += dy;
        // Negative subY is upward; tileIndex + 1 is the row above because rows count from the
        // bottom.
        if (subY <= -12) {
            tileIndex++;
            dy = (byte) (-12 - oldSubY);
            subY = 0;
        } else if (subY >= 12) {
            tileIndex--;
            dy = (byte) (12 - oldSubY);
            subY = 0;
        }
        // 开始进入新的地块
        if (oldSubY == 0) {
            // Moving down checks the tile below (probeBelow). If it can be entered the fall goes
            // on; otherwise states 7 and 8 are resolved.
            if (dy > 0) {
                verticalStep = -1;
                if (!canEnter(tileIndex + probeBelow)) {
                    if (state == 7 || state == 8) {
                        recoverState();
                    }
                    subY = 0;
                    return;
                }
            } else {
                verticalStep = 1;
                // Upward moves stop under a tile that cannot be entered.
                if (!canEnter(tileIndex + probeAbove)) {
                    subY = 0;
                    return;
                }
                // In state 8, climbing up ends when isClimbable finds nothing in the column.
                if (state == 8 && !isClimbable(0)) {
                    recoverState();
                    subY = 0;
                    return;
                }
            }
        }
        // Vertical moves past groundY go to GameScreen.advanceScrollY, and posY changes by what it
        // returns.
        if (dy > 0) {
            if (posY + dy > groundY) {
                posY += GameScreen.advanceScrollY(dy);
            } else {
                posY += dy;
            }
        } else {
            if (posY + dy < groundY) {
                posY += GameScreen.advanceScrollY(dy);
            } else {
                posY += dy;
            }
        }
    }

    public static final void drawSprites() {
        // Diameter grows as effectRadius shrinks; with screenHeight 160 it starts at 0, 15 and 30
        // and the rings run for 8 draws (320 down to 5).
        if (effectRadius > 0) {
            graphics.setClip(0, 0, GameScreen.playWidth, GameScreen.playHeight);
            int diameter = (GameScreen.screenHeight << 1) - effectRadius;
            // Crouching lowers the hand by 8, so the rings are lifted to match.
            int lift = (state == 3) ? 8 : 0;
            graphics.setColor(0xffff00);
            graphics.drawArc(posX + xOffset - diameter / 2, posY + yOffset - lift - diameter / 2, diameter, diameter, 0, 360);
            diameter += 15;
            graphics.drawArc(posX + xOffset - diameter / 2, posY + yOffset - lift - diameter / 2, diameter, diameter, 0, 360);
            diameter += 15;
            graphics.drawArc(posX + xOffset - diameter / 2, posY + yOffset - lift - diameter / 2, diameter, diameter, 0, 360);
            effectRadius -= 45;
        }
        // Only the 12x36 cell at the sprite position is drawn from the sheet.
        graphics.setClip(posX, posY, 12, 36);
        if (facing == 0) {
            graphics.drawImage(heroImage, posX - (spriteFrame ^ mirrorX), posY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(heroImage, posX - (spriteFrame ^ mirrorX), posY - 36, Graphics.LEFT | Graphics.TOP);
        }
        // State 8 draws no arm or weapon.
        if (state == 8) {
            return;
        }
        if (armOffset != 0) {
            if (facing == 0) {
                graphics.drawImage(heroImage, posX - (armOffset ^ mirrorX), posY, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(heroImage, posX - (armOffset ^ mirrorX), posY - 36, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (facing == 0) {
            // Weapon clip is 32x12 at the hand, shifted by the swingOffset bob; the mirrored row
            // is read by drawing 12 pixels higher.
            graphics.setClip(-swingOffset + posX - weaponAnchorX, posY + handY, 32, 12);
            graphics.drawImage(weaponsImage, -swingOffset + posX - weaponOffset - weaponAnchorX,
                posY + handY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(swingOffset + posX - weaponAnchorX, posY + handY, 32, 12);
            graphics.drawImage(weaponsImage, swingOffset + posX - (mirrorWidth - weaponOffset) - weaponAnchorX,
                posY + handY - 12, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 产生动画
     */
    public static final void render(Graphics g) {
        graphics = g;
        // The death sequence runs once the hero has landed in state 0 or 3.
        if (dying && (state == 0 || state == 3)) {
            graphics.setClip(posX, posY + 8, 36, 28);
            graphics.drawImage(deadImage, posX - armOffset, posY + 8,
                Graphics.LEFT | Graphics.TOP);
            // Advances one pass every 10 calls.
            if (--frameDelay > 0) {
                return;
            }
            frameDelay = 0xa;
            // On the first pass the dead frame moves to offset 36, the scroll target is snapped to
            // multiples of 6 to centre the body, and a 10-pass countdown starts.
            if (armOffset == 0) {
                armOffset ^= 0x24;
                GameScreen.pendingScrollX = (posX - (GameScreen.playWidth - 36) / 2) / 6;
                GameScreen.pendingScrollX *= 6;
                GameScreen.pendingScrollY = (posY - groundY) / 6;
                GameScreen.pendingScrollY *= 6;
                lastActionTime = 10;
                GameScreen.selectPressed = false;
                SoundManager.playWeapon((byte) 4);
            }
            // The commands are queued when the countdown passes zero or select is pressed.
            if (--lastActionTime < 0 || GameScreen.selectPressed) {
                GameScreen.selectPressed = false;
                GameScreen.queueCommand(6);
                GameScreen.queueCommand(4);
                GameScreen.queueCommand(11);
                GameScreen.queueCommand(12);
                GameScreen.queueCommand(14);
                GameScreen.queueCommand(20);
                SoundManager.stopMusic();
            }
            return;
        }
        switch (state) {
            case 0:
            case 3:
                // State 3 with dirX nonzero falls through to the moving case and crawls with
                // crouchFrames.
                if (state == 0 || dirX == 0) {
                    // The result is ignored; the call is made for its side effects of starting a
                    // fall or landing.
                    canAdvance();
                    if (attacking) {
                        updateAttack();
                    }
                    drawSprites();
                    // A hurt pose is held until frameDelay reaches 0; with -1 the idle or crouch
                    // sprite is restored on every call.
                    if (frameDelay > 0) {
                        frameDelay--;
                        return;
                    }
                    hurt = false;
                    if (state == 0) {
                        spriteFrame = 0;
                    } else {
                        spriteFrame = (short) (crouchFrames[0] & 0xfff);
                    }
                    return;
                }
            default:
                // 取出帧的值
                int frameValue = frames[frameIndex];
                // 最高4位为横向位移，次4位为纵向位移，每4位中第4位为符号
                byte rawX = (byte) (frameValue >> 28);
                byte rawY = (byte) ((frameValue >> 24) & 0xf);
                // Each 4-bit step is sign-magnitude, not two's complement: 0xE gives -6.
                // walkFrames[0] = 0x20200000 gives x +2, y 0, delay 2, sprite offset 0.
                byte speedX = (byte) ((((rawX & 8) > 0) ? -(rawX & 7) : (rawX & 7)));
                byte speedY = (byte) ((((rawY & 8) > 0) ? -(rawY & 7) : (rawY & 7)));
                // Frame steps are unsigned in direction, so dirX and dirY flip them.
                byte x = (byte) ((dirX < 0) ? -speedX : speedX);
                byte y = (byte) ((dirY < 0) ? -speedY : speedY);
                // 修正数据
                switch (state) {
                    case 1:
                    case 7:
                        // fallDistance sums vertical pixels moved during states 1 and 7.
                        // recoverState turns it into fall damage.
                        x += dirX;
                        fallDistance += y;
                        break;
                    case 8:
                        y += dirY;
                        break;
                    default:
                        break;
                }
                // Moves run before the sprite and attack update so hand offsets follow the new
                // position.
                if (x != 0) {
                    moveX(x);
                }
                if (y != 0) {
                    moveY(y);
                }
                if (!hurt) {
                    // 画精灵动作
                    spriteFrame = (short) (frames[frameIndex] & 0xfff);
                }
                if (attacking) {
                    updateAttack();
                }
                drawSprites();
                if (--frameDelay > 0) {
                    return;
                }
                hurt = false;
                // Bob toggles once per frame: 0 and 2 in state 2, 0 and 1 in states 3 and 6.
                switch (state) {
                    case 2:
                        if (swingOffset == 0) {
                            swingOffset = 2;
                        } else {
                            swingOffset = 0;
                        }
                        break;
                    case 3:
                    case 6:
                        if (swingOffset == 0) {
                            swingOffset = 1;
                        } else {
                            swingOffset = 0;
                        }
                        break;
                    case 8:
                        if (dirY != 0) {
                            // Moving in state 8 flips facing between 0 and 255 on each frame.
                            setFacing(facing ^ 0xff);
                        }
                        break;
                    default:
                        break;
                }
                if (++frameIndex > frames.length - 1) {
                    frameIndex = 0;
                    // State 1 ends after its last frame and the hero enters state 7.
                    if (state == 1) {
                        setState((byte) 7);
                    }
                }
                frameDelay = (byte) ((frames[frameIndex] >> 20) & 0xf);
                return;
        }
    }

    public static final void damageEnemies() {
        // Hits every living enemy flagged in range on both axes, regardless of the weapon box,
        // skipping kinds 6 and 7.
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            if (GameScreen.enemies[i].dead || !GameScreen.enemies[i].inRangeY) {
                continue;
            }
            if (GameScreen.enemies[i].inRangeX) {
                switch (GameScreen.enemies[i].kind) {
                    case 6:
                    case 7:
                        break;
                    default:
                        GameScreen.enemies[i].takeDamage((short) damage, weaponIndex);
                        break;
                }
            }
        }
    }

    public static final void strikeNearby(boolean onlyCollision) {
        int best = -1;
        // The weapon box starts at the hand and extends right, or left by weaponWidth when facing
        // left.
        int dx = posX + xOffset + (facing == 0 ? 0 : -weaponWidth);
        int dy = posY + yOffset;
        int bestDist = 0x7fffffff;
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            if (GameScreen.enemies[i].dead || !GameScreen.enemies[i].inRangeY) {
                continue;
            }
            if (GameScreen.collides(dx, dy, weaponWidth, weaponHeight,
                GameScreen.enemies[i].pixelX + GameScreen.enemies[i].offsetX - GameScreen.subTileX,
                GameScreen.enemies[i].pixelY + GameScreen.enemies[i].offsetY - GameScreen.subTileY,
                GameScreen.enemies[i].width,
                GameScreen.enemies[i].height)) {
                // True hits every colliding enemy; false hits only the one nearest to posX
                // horizontally.
                if (onlyCollision) {
                    GameScreen.enemies[i].takeDamage((short) damage, weaponIndex);
                } else {
                    int dist = posX - GameScreen.enemies[i].pixelX - GameScreen.enemies[i].offsetX + GameScreen.subTileX;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
            }
        }
        if (best >= 0) {
            GameScreen.enemies[best].takeDamage((short) damage, weaponIndex);
        }
    }

    public static final void drawTrail() {
        int maxVisible = 0;
        int baseY = posY + yOffset;
        // Draws one segment per stepCounter, so the trail grows as updateAttack advances it.
        for (int i = 0; i < stepCounter; i++) {
            short offset = trailOffsets[i];
            // Segment y is the hand y minus this phase's jitter plus verticalStep per segment,
            // giving a slope.
            int yPos = baseY - trailYOffsets[trailPhase][i] + verticalStep * i;
            graphics.setClip(posX + (offset >> 8) + xOffset, yPos, 12, 12);
            graphics.drawImage(Bullet.hitImage, posX - (offset & 0xff) + (offset >> 8) + xOffset, yPos,
                Graphics.LEFT | Graphics.TOP);
            maxVisible = i;
            // Stops after the first segment that reaches beyond the weapon's reach.
            if (weaponWidth < ((rightTrailOffsets[i] >> 8) + 12)) {
                break;
            }
        }
        // Caps the hit reach to the drawn trail; with 2 segments and reach 100 it becomes 3 + 12 =
        // 15.
        if (weaponWidth > ((rightTrailOffsets[maxVisible] >> 8) + 12)) {
            weaponWidth = (short) ((rightTrailOffsets[maxVisible] >> 8) + 12);
        }
    }

    public static final void drawDust() {
        int yPos = posY + yOffset;
        int step;
        int start;
        switch (facing) {
            // Facing right draws cells rightward from the hand, otherwise leftward starting one
            // cell behind it.
            case 0:
                step = 12;
                start = 0;
                break;
            default:
                step = -12;
                start = -12;
                break;
        }
        int drawX = start;
        for (int i = 0; i < GameScreen.tilesAcross; i++) {
            graphics.setClip(posX + xOffset + drawX, yPos, 12, 12);
            graphics.drawImage(Bullet.hitImage,
                posX - 36 + xOffset + drawX,
                yPos + (((i & 1) ^ (GameScreen.tick & 1)) == 0 ? 1 : -1),
                Graphics.LEFT | Graphics.TOP);
            // Stops once the cells cover weaponWidth.
            if (drawX < 0) {
                if (-drawX > (weaponWidth)) {
                    break;
                }
            } else {
                if ((drawX + 12) > weaponWidth) {
                    break;
                }
            }
            drawX += step;
        }
    }

    public static final void spawnEffect() {
        // The effect starts at the hand, lifted 8 when crouching, with weapon 7's damage.
        GameScreen.effectA = new Effect(
            (short) (posX + xOffset),
            (short) (posY + yOffset - ((state == 3) ? 8 : 0)),
            facing, false, (short) weaponDamages[7]);
    }

    public static final void updateAttack() {
        // Called each frame while attacking; each weapon has its own timing, ammo use and hit
        // method.
        switch (weaponIndex) {
            case 3: {
                // Weapon 3 fires one bullet at speed 5 every 20 ticks, starting 6 pixels further
                // back when facing left.
                if (GameScreen.tick - lastActionTime < 20) {
                    weaponOffset = restWeaponOffset;
                    return;
                }
                lastActionTime = GameScreen.tick;
                weaponOffset = (short) (restWeaponOffset + 32);
                if (!useAmmo()) {
                    return;
                }
                GameScreen.spawnBullet((byte) 7,
                    (short) (posX + xOffset - ((facing == 0) ? 0 : 6)),
                    (short) (posY + yOffset),
                    facing == 0 ? 5 : -5,
                    0, facing, (short) weaponDamages[weaponIndex], weaponIndex);
                SoundManager.playWeapon(weaponIndex);
                return;
            }
            case 4: {
                // Weapon 4 scans, draws and hits every frame and spends ammo every frame; the
                // trail grows only when the tick has moved on.
                weaponOffset = (short) (restWeaponOffset + 32);
                scanTiles();
                drawTrail();
                strikeNearby(true);
                if (!useAmmo()) {
                    return;
                }
                if (GameScreen.tick - lastActionTime < 1) {
                    return;
                }
                trailPhase++;
                if (trailPhase > 2) {
                    trailPhase = 0;
                }
                stepCounter++;
                if (stepCounter > 7) {
                    stepCounter = 7;
                }
                // Toggles the arm between armBase and armBase + 12, since tryAttack starts it at
                // armBase.
                armOffset = (short) (armBase + ((armOffset - armBase) ^ 12));
                lastActionTime = GameScreen.tick;
                return;
            }
            case 5: {
                // Weapon 5 scans, draws dust and hits every frame, spending ammo each time.
                weaponOffset = (short) (restWeaponOffset + 32);
                scanTiles();
                drawDust();
                strikeNearby(true);
                useAmmo();
                return;
            }
            case 6: {
                spriteFrame = 132;
                if (GameScreen.tick - lastActionTime < 10) {
                    return;
                }
                // Every 10 ticks weapon 6 starts the rings and damages all in-range enemies.
                effectRadius = (short) (GameScreen.screenHeight << 1);
                lastActionTime = GameScreen.tick;
                damageEnemies();
                useAmmo();
                SoundManager.playWeapon(weaponIndex);
                return;
            }
            case 7: {
                // Weapon 7 waits while an effect exists; otherwise it steps through castFrames
                // every 5 ticks and spawns the effect after the last one.
                if (GameScreen.effectA != null) {
                    cancelAttack();
                    return;
                }
                spriteFrame = (short) castFrames[stepCounter];
                if (GameScreen.tick - lastActionTime < 5) {
                    return;
                }
                stepCounter++;
                if (stepCounter > castFrames.length - 1) {
                    spawnEffect();
                    cancelAttack();
                    useAmmo();
                }
                lastActionTime = GameScreen.tick;
                return;
            }
            default: {
                // Weapons 0 to 2 fire once per reloadTime ticks at the nearest struck enemy;
                // between shots the resting pose is shown.
                if (GameScreen.tick - lastActionTime >= reloadTime) {
                    weaponOffset = (short) (restWeaponOffset + 32);
                    lastActionTime = GameScreen.tick;
                    armOffset = attackArmOffset;
                    scanTiles();
                    strikeNearby(false);
                    if (weaponIndex == 0) {
                        SoundManager.playWeapon(weaponIndex);
                    }
                    useAmmo();
                    return;
                }
                armOffset = 0;
                weaponOffset = restWeaponOffset;
                return;
            }
        }
    }

    public static final void scanTiles() {
        short ix = (short) (posX + xOffset);
        short iy = (short) (posY + yOffset + (weaponHeight >> 1) + 5);
        short width = 0;
        short ox = (short) (ix / 12);
        short oy = (short) (iy / 12);
        // Same hand tile as in tryAttack, built from the column of ix and the bottom-based row of
        // iy.
        int offset = GameScreen.mapOffset + ox * GameScreen.mapRows + (GameScreen.tilesDown - oy - 1);
        int distance = 0;
        // Walks at most reach/12 tiles outward, adding the open distance into width.
        for (int i = 0; i < (weaponSize[weaponIndex] & 0xffff) / 12; i++) {
            int tileOffset = offset + (facing == 0 ? distance : -distance) * GameScreen.mapRows;
            short tile;
            if ((((tile = GameScreen.tiles[tileOffset]) >> 5) & 0x7) != 3) {
                if (distance == 0) {
                    // The first tile counts only the part ahead of the hand; ix 30 facing right
                    // adds 12 - 6 = 6.
                    width += facing == 0 ? (short) (12 - ix % 12) : (short) (ix % 12);
                } else {
                    width += (short) 12;
                }
                distance++;
                continue;
            }
            switch (weaponIndex) {
                case 0:
                case 1:
                case 2: {
                    // Weapons 0 to 2 break wall ids 14 and 15 with an explosion bullet and clear
                    // the tile's low byte.
                    if ((tile & 0x1f) <= 13 || (tile & 0x1f) >= 16) {
                        break;
                    }
                    GameScreen.bullets[GameScreen.spawnBullet((byte) 7,
                        (short) ((12 * ((ox + (facing == 0 ? distance : -distance)))) - GameScreen.subTileX),
                        (short) ((12 * oy) - GameScreen.subTileY),
                        1, 0, facing, (short) 1, 8)].startExplosion();
                    // 清除被击碎的墙块
                    GameScreen.tiles[offset + (facing == 0 ? distance : -distance) * GameScreen.mapRows] &= 0xff00;
                    GameScreen.drawTileRegion((short) (12 * ((ox + (facing == 0 ? distance : -distance)))),
                        (short) (12 * oy),
                        24, 24, true);
                    break;
                }
                default:
                    break;
            }
            // The walk stops at the first wall tile whether or not it was broken.
            break;
        }
        // The hit reach becomes the measured open distance.
        weaponWidth = width;
    }

    public static final void recoverState() {
        // Only landing from state 7 keeps fallDistance for damage.
        if (state != 7) {
            fallDistance = 0;
        }
        // A saved direction resumes the last moving state; otherwise the hero stands.
        if (savedDirX != 0) {
            dirX = savedDirX;
            savedDirX = 0;
            setState(resumeState);
        } else {
            setState((byte) 0);
        }
        // Weapon 3 always returns the hero to state 3.
        if (weaponIndex == 3) {
            setState((byte) 3);
        }
        // 下落距离过大时受到伤害
        fallDistance /= 12;
        // fallDistance is in pixels and /12 makes it tiles. Above 5 tiles, each extra tile costs
        // 10, e.g. 96 pixels gives 8 tiles and 30 damage.
        if (fallDistance > 5) {
            takeDamage((short) (10 * (fallDistance - 5)));
        }
    }

    public static final boolean canAdvance() {
        // State 1 is never interrupted by the support check.
        if (state != 1) {
            // No support below starts a fall and blocks the step.
            if (canEnter(tileIndex + probeBelow)) {
                setState((byte) 7);
                return false;
            }
            // Support found while in state 7 means landing.
            if (state == 7) {
                recoverState();
            }
        }
        return true;
    }

    public static final boolean isPathClear(int k) {
        boolean clear = true;
        // In state 3 the top probe tile k+2 is skipped, so a crouching hero fits under a lower gap.
        if (state != 3) {
            clear = clear & canEnter(k + 2);
        }
        // Rows k and k+1 are always tested, and k+2 as well outside state 3.
        clear = clear & canEnter(k + 1);
        clear = clear & canEnter(k);
        return clear;
    }

    public static final boolean isClimbable(int k) {
        short tile;
        // Reads the tile one column to the right (the next mapRows block) of tileIndex.
        if ((((tile = GameScreen.tiles[tileIndex + GameScreen.mapRows + k]) >> 5) & 0x7) == 2 && (tile & 0x1f) == 24) {
            return true;
        } else if ((((tile) >> 5) & 0x7) == 3 && (tile & 0x1f) == 20) {
            return true;
        }
        return false;
    }

    /**
     * 到达一个地块，返回该地块是否可以通过
     * 到达可以触发的地块时，触发后续的处理
     */
    public static final boolean canEnter(int k) {
        short tile;
        // Bits 5 to 7 give the tile type and bits 0 to 4 its id; the high byte is kept when a tile
        // is cleared.
        byte type = (byte) (((tile = GameScreen.tiles[k]) >> 5) & 0x7);
        byte id = (byte) (tile & 0x1f);
        switch (type) {
            case 3: {
                switch (id) {
                    case 13:
                        // Id 13 turns into low byte 0x7f and starts an effect at tile k+1's screen
                        // position with 15 damage.
                        GameScreen.tiles[k] = (short) ((GameScreen.tiles[k] & 0xff00) | 0x7f);
                        k++;
                        GameScreen.drawTileAt(k);
                        GameScreen.effectB = new Effect(
                            (short) (6 + (k / GameScreen.mapRows - GameScreen.tileScrollX) * 12),
                            (short) ((GameScreen.tilesDown - (k % GameScreen.mapRows) + GameScreen.tileScrollY) * 12),
                            facing, true, (short) 15);
                        break;
                    case 21:
                    case 22:
                    case 23:
                        // Hazard ids 21 to 23 deal 10 damage at most once per 20 ticks.
                        if (GameScreen.tick - lastHitTime >= 20) {
                            lastHitTime = GameScreen.tick;
                            takeDamage((short) 10);
                        }
                        break;
                    default:
                        break;
                }
                // A type-3 tile blocks, except id 20 while in state 8.
                if (state == 8 && id == 20) {
                    return true;
                }
                return false;
            }
            case 4: {
                // Ids 24 and up are weapon pickups for slot id - 24.
                if (id > 23) {
                    // newWeapon is true when the weapon was not owned yet (owned flag clear). A
                    // first pickup therefore always switches to it.
                    boolean newWeapon = (ammo[id - 24] >= 0);
                    ammo[id - 24] = (short) ((ammo[id - 24] & 0x7fff) + ammoAmounts[id - 24]);
                    ammo[id - 24] |= (0x8000);
                    // Switches when the current weapon is empty or the picked-up one is new.
                    if (((ammo[weaponIndex] & 0x7fff) == 0) || newWeapon) {
                        switchWeapon((byte) ((id - 24) - weaponIndex));
                    }
                } else if (id > 4 && id < 12) {
                    // Id 11 is bumped to 12, so it sets the owned flag on ammo[7], and the line
                    // after this block adds ammoAmounts[7] to that slot.
                    if ((id - 5) == 6) {
                        id++;
                        boolean newWeapon = ammo[id - 5] >= 0;
                        ammo[id - 5] |= (0x8000);
                        if ((ammo[weaponIndex] & 0x7fff) == 0 || newWeapon) {
                            switchWeapon((byte) ((id - 24) - weaponIndex));
                        }
                    }
                    ammo[id - 5] = (short) ((ammo[id - 5] & 0x8000) | ((ammo[id - 5] & 0x7fff) + ammoAmounts[id - 5]));
                } else {
                    switch (id) {
                        case 0:
                            // A full health or shield returns early, so the pickup stays on the
                            // map.
                            if (health >= 100) {
                                return true;
                            }
                            health += 25;
                            break;
                        case 1:
                            if (health >= 100) {
                                return true;
                            }
                            health += 50;
                            break;
                        case 2:
                            if (shield >= 100) {
                                return true;
                            }
                            shield += 10;
                            break;
                        case 3:
                            if (shield >= 100) {
                                return true;
                            }
                            shield += 25;
                            break;
                        case 4:
                            if (shield >= 100) {
                                return true;
                            }
                            shield += 50;
                            break;
                        case 12:
                        case 13:
                            // Exit tiles queue the scene command and advance the stage; after
                            // stage 6 a different command list is queued.
                            GameScreen.queueCommand(GameScreen.sceneParam & 0xff);
                            GameScreen.stage++;
                            if (GameScreen.stage > 6) {
                                GameScreen.queueCommand(2);
                                GameScreen.queueCommand(11);
                                if (!GameScreen.cheatsUsed) {
                                    GameScreen.queueCommand(9);
                                    GameScreen.queueCommand(10);
                                    GameScreen.queueCommand(18);
                                    GameScreen.queueCommand(29);
                                } else {
                                    GameScreen.queueCommand(12);
                                    GameScreen.queueCommand(24);
                                    GameScreen.queueCommand(27);
                                    GameScreen.queueCommand(28);
                                    GameScreen.queueCommand(14);
                                    GameScreen.queueCommand(20);
                                }
                            } else {
                                // Progress is saved only when cheatsUsed is false.
                                if (!GameScreen.cheatsUsed) {
                                    if (GameScreen.reachedStage < GameScreen.stage) {
                                        GameScreen.reachedStage = GameScreen.stage;
                                    }
                                    GameScreen.saveSettings();
                                    GameScreen.saveProgress();
                                }
                                GameScreen.queueCommand(2);
                                GameScreen.queueCommand(9);
                                GameScreen.queueCommand(11);
                                GameScreen.queueCommand(12);
                                GameScreen.queueCommand(10);
                                GameScreen.queueCommand(18);
                                GameScreen.queueCommand(13);
                                GameScreen.queueCommand(4);
                                GameScreen.queueCommand(7);
                                GameScreen.queueCommand(3);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A consumed pickup keeps its high byte, loses its low byte and is redrawn.
                GameScreen.tiles[k] &= 0xff00;
                GameScreen.drawTileAt(k);
                // Health and shield pickups are clamped; 90 health plus 25 becomes 100.
                if (id < 5) {
                    if (health > 100) {
                        health = 100;
                    }
                    if (shield > 100) {
                        shield = 100;
                    }
                }
                GameScreen.drawStatusBar();
                break;
            }
            case 6: {
                // A trigger clears every tile sharing its low byte, itself included, then queues
                // that byte as a command.
                for (int i = 0; i < GameScreen.mapColumns * GameScreen.mapRows; i++) {
                    if ((GameScreen.tiles[i] & 0xff) == (tile & 0xff)) {
                        GameScreen.tiles[i] &= 0xff00;
                    }
                }
                GameScreen.queueCommand(tile & 0xff);
                break;
            }
            default:
                break;
        }
        // Types other than 3 can always be entered.
        return true;
    }
}
