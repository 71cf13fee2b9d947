package main;

import javax.microedition.lcdui.Graphics;

/**
 * Bullet effect that damages enemies and the hero when it explodes.
 */
public final class Effect extends Bullet
{
	/**
	 * Offsets of each frame of the effect, Y in the high byte and X in the low byte.
	 */
	public static final short[] OFFSETS = 
	{ 
			-1020, -508, 2,
			514, 1026, 1537,
	};
	
	public short[] frames =			{0, 0, 0, 0, 0, 0};	//Current offsets for each frame
	public byte frameIndex;									//Current frame
	
	/**
	 * @param dir 0 keeps the frame offsets, any other value mirrors them horizontally.
	 */
	public Effect(short tileX, short tileY, int dir, boolean begin, short damage)
	{
		super((byte) 0, (byte) 9, tileX, tileY, 0, 0, dir, damage, 7);
		this.frameDelay = 5;

		this.setFrames(dir);
		this.frameIndex = 0;

		// With begin set, the blast starts where the effect is created instead of travelling
		// first.
		if(begin)
		{
			super.startExplosion();
		}
	}

	public final void drawExplosion(Graphics g)
	{
		g.setClip(super.baseX + this.offsetX - GameScreen.subTileX - 12, this.dy + this.offsetY + this.baseY - GameScreen.subTileY - 24, 24, 24);
		g.drawImage(Bullet.flashImage, super.baseX - this.frame + this.offsetX - GameScreen.subTileX - 12, this.dy + this.offsetY + this.baseY - GameScreen.subTileY - 24, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Overrides render method of Bullet to use different sprites.
	 */
	public final void render(Graphics g)
	{
		// Each entry packs a signed X step in the low byte and a signed Y step in the high byte.
		// For example, -508 is 0xFE04, giving dx 4 and dy -2.
		this.dx = (byte) (this.frames[frameIndex] & 0xFF);
		this.dy = (byte) ((this.frames[frameIndex] >> 8) & 0xFF);

		if(this.exploding)
		{
			this.drawExplosion(g);

			if (--this.frameDelay > 0) return;

			//Hit monsters when the first explosion frame ends:
			if (this.frame == 0)
			{
				// Runs once per blast, because frame is 0 only until the first advance below.
				SoundManager.playMusic(20);
				this.hitMonsters();
			}

			// frame is the source x in flashImage, in 24-pixel cells. After 72 it is removed, so
			// the cells 0, 24, 48 and 72 are shown.
			this.frame += 24;

			//Remove effect once finished with that:
			if (this.frame > 72)
			{
				this.removeSelf();
				return;
			}

			this.frameDelay = 2;
		}
		else
		{
			this.drawBullet(g);
			if(this.dy != 0) this.stepY();
			if(this.dx != 0) this.stepX();
		}

		if (--this.frameDelay > 0) return;

		this.frameDelay = 5;

		// After the last entry the effect keeps moving with the final offset.
		if(this.frameIndex == this.frames.length - 1) return; 
		this.frameIndex++;
	}

	//Not used by effects:
	
	public final void updateCollision() {}
	
	/**
	 * On a solid tile the effect steps back one column, mirrors its offsets so it heads the other
	 * way, and undoes this tick's horizontal step. It always returns 0.
	 */
	public final short isBlocked()
	{
		//Turn back at solid tiles:
		if (((GameScreen.tiles[this.tileIndex] >> 5) & 7) == 3)
		{
			if (this.offsetX < 0)
			{
				this.tileIndex += GameScreen.mapRows;
				this.offsetX -= 12;
				this.baseX += 12;

				this.setFrames(0);
			}
			else
			{
				this.tileIndex -= GameScreen.mapRows;
				this.offsetX += 12;
				this.baseX -= 12;

				this.setFrames(255);
			}

			this.offsetX -= this.dx;
		}

		return 0;
	}

	/**
	 * Returns 1 only when a solid tile is hit while moving down. Otherwise it jumps to offset
	 * entry 4 and undoes the vertical step.
	 */
	public final short checkHit()
	{
		switch((GameScreen.tiles[this.tileIndex] >> 5) & 7)
		{
		case 3:
			if(this.dy > 0) return 1;
			this.frameIndex = 4;
			this.offsetY -= this.dy;
		// Case 3 falls through on purpose to return 0.
		default:
			return 0;
		}
	}

	/**
	 * Sets the offsets for each frame in given direction.
	 * @param facing 0 keeps the offsets, any other value mirrors them horizontally.
	 */
	public final void setFrames(int facing)
	{
		switch(facing)
		{
		case 0:
			//Set same as offsets array:
			for(int i = 0; i < OFFSETS.length; i++)
			{
				this.frames[i] = OFFSETS[i];
			}
			break;
		default:
			//Flip offsets of X:
			for(int i = 0; i < OFFSETS.length; i++)
			{
				// 256 minus the low byte negates X as a byte and keeps Y. For example, -508
				// (0xFE04) becomes 0xFEFC, giving dx -4 and dy -2.
				this.frames[i] = (short) (OFFSETS[i] & 0xFF00 | (short) (256 - (OFFSETS[i] & 0xFF)));
			}
			break;
		}		
	}
	
	public final void removeSelf()
	{
		// The effect may sit in either slot, so both are checked.
		if(this == GameScreen.effectA)
			GameScreen.effectA = null;
		if(this == GameScreen.effectB)
			GameScreen.effectB = null;
	}
	
	//Damages enemies and the hero inside the blast area:
	public final void hitMonsters()
	{
		int tx = this.baseX + this.offsetX - 27;
		int ty = this.baseY + this.offsetY - 36 + 6;
		
		for(int i = 0; i < GameScreen.enemyCount; i++)
		{
			if(GameScreen.enemies[i].dead) continue;
			
			if(GameScreen.collides(GameScreen.enemies[i].pixelX + GameScreen.enemies[i].offsetX, GameScreen.enemies[i].pixelY + GameScreen.enemies[i].offsetY, GameScreen.enemies[i].width, GameScreen.enemies[i].height, tx, ty, 60, 36))
			{
				GameScreen.enemies[i].takeDamage(damage, 7);
			}
		}
		
		// The hero is tested against the same 60x36 blast area, shifted by the sub-tile scroll.
		if(GameScreen.collides(Hero.posX, Hero.posY, 12, 36, tx - GameScreen.subTileX, ty - GameScreen.subTileY, 60, 36)) Hero.takeDamage(this.damage);
	}
}
