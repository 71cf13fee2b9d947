/*
 * Simulates one projectile on the tile map. It stores its position as a tile origin plus an offset
 * of 0..11 inside that tile, together with the matching index into GameScreen.tiles, and keeps the
 * two in step as it moves. Each render call draws the bullet and then moves it one step per axis.
 * Each step tests the tile it enters and any target it overlaps. A solid tile or a hit switches it
 * to a three-frame explosion, after which it clears its own slot in GameScreen.bullets.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bullet {
    /**
     * Converts the screen-relative x and y to map pixels by adding subTileX and subTileY, then
     * splits them into a 12-pixel tile origin and an offset inside it. For example, map pixel 30
     * gives tileX 2, baseX 24 and offsetX 6. frame picks the sprite column from type at 6 pixels
     * per type, so type 3 starts at column 12.
     */
    public Bullet(byte index, byte type, short x, short y, int dx, int dy, int variant, short damage, int power) {
        this.index = index;
        this.variant = variant;
        // Types 7 and above are fired by the hero and hit enemies. Lower types are enemy fire and
        // hit the hero.
        hitsEnemies = type >= 7;
        this.damage = damage;
        this.power = power;
        exploding = false;
        short pixelX = (short)(x + GameScreen.subTileX);
        short pixelY = (short)(y + GameScreen.subTileY);
        short tileX = (short)(pixelX / 12);
        short tileY = (short)(pixelY / 12);
        // The map is stored column by column with rows flipped. Moving one tile in x adds
        // mapRows, and moving one tile up in y adds 1.
        tileIndex = GameScreen.mapOffset + tileX * GameScreen.mapRows + (GameScreen.tilesDown - tileY - 1);
        baseX = (short)(tileX * 12);
        baseY = (short)(tileY * 12);
        offsetX = (byte)(pixelX - baseX);
        offsetY = (byte)(pixelY - baseY);
        this.dx = dx;
        this.dy = dy;
        frame = (short)((type - 1) * 6);
    }

    /**
     * Returns a nonzero result only for a tile that stops bullets. Hits on enemies or the hero
     * start the explosion inside checkHit itself.
     */
    public void updateCollision() {
        if(checkHit() > 0)
            startExplosion();
    }

    public void removeSelf() {
        // Frees the bullet's slot in the shared array. index must be the slot this bullet was
        // stored in.
        GameScreen.bullets[index] = null;
    }

    public void render(Graphics graphics) {
        if(exploding) {
            drawExplosion(graphics);
            // Each explosion frame is shown for two render calls, as frameDelay counts 2, 1, 0
            // before frame moves 12 pixels. Frames 0, 12 and 24 are drawn, and the step to 36
            // removes the bullet six calls after startExplosion.
            if(--frameDelay <= 0) {
                frame += 12;
                if(frame > 24)
                    removeSelf();
                else
                    frameDelay = 2;
            }
        } else {
            // The bullet is drawn before it moves, so the image shown is one step behind the
            // position used for collisions.
            drawBullet(graphics);
            if(dx != 0)
                stepX();
            if(dy != 0)
                stepY();
        }
    }

    /**
     * Used by horizontal movement. It runs the full checkHit, including the enemy or hero test,
     * not only the tile test.
     */
    public short isBlocked() {
        return checkHit();
    }

    public short checkHit() {
        // Bits 5 to 7 of the tile byte hold the tile type, 0 to 7.
        int type = (GameScreen.tiles[tileIndex] >> 5) & 7;
        switch(type) {
            case 3: // this tile type stops bullets
                return 1;

            default:
                if(hitsEnemies) {
                    // Every living enemy whose box overlaps the 6x6 bullet box takes damage, so
                    // one call can hit several enemies. The return value still stays 0.
                    for(int enemyIndex = 0; enemyIndex < GameScreen.enemyCount; enemyIndex++) {
                        Enemy e = GameScreen.enemies[enemyIndex];
                        if(e.dead)
                            continue;
                        if(GameScreen.collides(e.pixelX + e.offsetX, e.pixelY + e.offsetY, e.width, e.height, baseX + offsetX, baseY + offsetY, 6, 6)) {
                            e.takeDamage(damage, power);
                            startExplosion();
                        }
                    }

                } else {
                    // The hero is 36 pixels tall, or 24 in state 3 unless weapons 6 or 7 are
                    // running. The box is anchored at the feet, so a shorter hero drops the top.
                    int heroH = 36;
                    if(Hero.state == 3) {
                        heroH = 24;
                        if(Hero.attacking)
                            switch(Hero.weaponIndex) {
                            case 6:
                            case 7:
                                heroH = 36;
                                break;
                            }
                    }
                    // Enemy boxes are compared in map pixels, but the hero's position is in screen
                    // coordinates, so the bullet box has subTileX and subTileY removed here.
                    if(GameScreen.collides(Hero.posX, Hero.posY + 36 - heroH, 12, heroH, baseX + offsetX - GameScreen.subTileX, baseY + offsetY - GameScreen.subTileY, 6, 6)) {
                        Hero.takeDamage(damage);
                        startExplosion();
                    }
                }
                break;
        }
        return 0;
    }

    public final void startExplosion() {
        exploding = true;
        frame = 0;
        frameDelay = 2;
    }

    /**
     * Adds dx to the offset. When the offset leaves 0..11, tileIndex moves one column (mapRows
     * entries) and the offset wraps by 12. For example, offsetX 10 with dx 4 gives 14, so
     * tileIndex gains mapRows, offsetX becomes 2 and baseX gains 12. If the entered tile blocks,
     * index and offset are restored and the bullet explodes where it was. Only one tile is crossed
     * per step, so the offset stays in range only while the speed is below 12.
     */
    public final void stepX() {
        offsetX += dx;
        if(offsetX < 0) {
            tileIndex -= GameScreen.mapRows;
            if(isBlocked() > 0) {
                tileIndex += GameScreen.mapRows;
                offsetX -= dx;
                startExplosion();
                return;
            }
            offsetX += 12;
            shiftX(-12);
        } else
        if(offsetX >= 12) {
            tileIndex += GameScreen.mapRows;
            if(isBlocked() > 0) {
                tileIndex -= GameScreen.mapRows;
                offsetX -= dx;
                startExplosion();
                return;
            }
            offsetX -= 12;
            shiftX(12);
        }
    }

    /**
     * Works like stepX, but rows are stored flipped. Moving down a tile (offset reaching 12)
     * lowers tileIndex by one, and moving up raises it.
     */
    public final void stepY() {
        offsetY += dy;
        if(offsetY < 0) {
            tileIndex++;
            if(checkHit() > 0) {
                tileIndex--;
                offsetY -= dy;
                startExplosion();
                return;
            }
            offsetY += 12;
            shiftY(-12);
        } else
        if(offsetY >= 12) {
            tileIndex--;
            if(checkHit() > 0) {
                tileIndex++;
                offsetY -= dy;
                startExplosion();
                return;
            }
            offsetY -= 12;
            shiftY(12);
        }
    }

    public final void shiftX(int amount) {
        baseX += amount;
    }

    public final void shiftY(int amount) {
        baseY += amount;
    }

    public void drawExplosion(Graphics graphics) {
        // The 12x12 clip, raised 3 pixels, frames one explosion cell. The image is shifted left by
        // frame so that cell falls inside the clip.
        graphics.setClip(baseX + offsetX - GameScreen.subTileX, (baseY + offsetY - GameScreen.subTileY) - 3, 12, 12);
        // Positions are map pixels. Subtracting subTileX/subTileY converts them to screen
        // coordinates.
        graphics.drawImage(hitImage, (baseX - frame + offsetX) - GameScreen.subTileX, (baseY + offsetY - GameScreen.subTileY) - 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The 6x6 clip exposes one sheet cell. Variant 0 uses column frame of the top row; for type 2
     * the sheet is drawn 6 pixels left, so its pixels 6..11 show. Other variants use column 48
     * minus frame, from the row 6 pixels lower.
     */
    public final void drawBullet(Graphics graphics) {
        graphics.setClip(baseX + offsetX - GameScreen.subTileX, baseY + offsetY - GameScreen.subTileY, 6, 6);
        if(variant == 0)
            graphics.drawImage(bulletImage, (baseX - frame + offsetX) - GameScreen.subTileX, baseY + offsetY - GameScreen.subTileY, Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawImage(bulletImage, ((baseX - (48 - frame)) + offsetX) - GameScreen.subTileX, (baseY + offsetY - GameScreen.subTileY) - 6, Graphics.TOP | Graphics.LEFT);
    }
    public int power;
    public short damage;
    public boolean hitsEnemies;
    /**
     * Render calls left before the next explosion frame.
     */
    public byte frameDelay;
    public boolean exploding;
    public byte index;
    /**
     * Horizontal pixel offset of the current cell in the sprite sheet. It is reset to 0 and reused
     * for explosion frames once exploding.
     */
    public short frame;
    public int variant;
    public static Image bulletImage;
    public static Image hitImage;
    public static Image flashImage;
    /**
     * Index into GameScreen.tiles of the tile that holds the bullet. stepX and stepY keep it
     * matching baseX and baseY.
     */
    public int tileIndex;
    /**
     * Map-pixel origin of that tile, a multiple of 12.
     */
    public short baseX;
    public short baseY;
    /**
     * Position inside the tile, 0..11 between steps.
     */
    public byte offsetX;
    public byte offsetY;
    public int dx;
    public int dy;
}
