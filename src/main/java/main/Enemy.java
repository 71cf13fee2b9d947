package main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an enemy of the game.
 */
public final class Enemy
{
	/**
	 * Shared by all enemies. Chances come from masks: "& 15 == 15" is 1 in 16, and "& 31 == 31" is
	 * 1 in 32.
	 */
	public static final Random random = new Random(System.currentTimeMillis());							//Random number generator
	
	public short health;										//Current health
	public byte kind;											//Enemy type
	public short fireBase;										//Passed on to spawned bullets
	public short dropThreshold;									//Health at which the threshold event fires
	public Image frame;											//Sprite sheet of this enemy kind
	public static Image[] frames = new Image[7];				//Shared sprite sheets per kind (can free)
	public static short[] frameRefs = new short[7];				//Number of enemies using each sheet
	public short pixelX;										//Display position
	public short pixelY;										//Display position
	public short tileCol, tileRow;								//Current column and row left-bottom
	public short rowSpan;										//Map index offset to the column right of the enemy
	public int mapIndex;										//Position in tile array
	public byte tilesWide, tilesTall;							//Size of enemy in tiles
	public byte width, height;									//Size of enemy in pixels
	public byte baseSpeedX, baseSpeedY;							//Speed multipliers for the movement direction
	public boolean grounded;									//Whether enemy walks on the ground, or flies
	public byte offsetX, offsetY;								//Current sub-tile offset
	public byte savedSpeedX, savedSpeedY;						//Speed saved while stopped
	public byte animTimer;										//Frames until next animation step
	public boolean inRangeX, inRangeY;							//Whether currently on screen

	/**
	 * Facing direction. 0 = right, any other = left.
	 */
	public int facing;
	public short flipWidth;
	public boolean justFired;									//Whether the shooting frame is shown
	public short fireDelay;										//How many frames between shots
	public short fireCooldown;									//How many frames till next shot allowed
	public byte muzzleX, muzzleY;								//Offsets of shot position
	public boolean stunned;										//Whether currently stunned
	public short stunTime;										//How long is stunned for
	public byte speedX, speedY;									//Current horizontal/vertical speed
	public byte bulletType;										//Type of bullet fired
	public boolean hurt;										//Hit by hero?
	public int hurtOffset;										//Draws hit effect in different place each time
	public byte hurtX, hurtY;									//Where the hit effect is
	public boolean dead;										//Whether killed
	public boolean gone;										//Whether the death animation has finished
	public int killerType;										//What killed it, explosion or not
	public byte frameIndex;										//Current death animation frame
	public byte labelOffset;									//Vertical offset of the hit effect after death
	public byte frameCount;										//How many parts are drawn per death frame
	public int[] animFrames;									//Death animation parts
	public static Image hitEffect;								//Hit effect sprites
	public static Image deadImage;								//Extra sprite sheet for dead monsters
	public static Image blastDeathImage;						//Extra sprite sheet for deaths by explosion
	public Image image;											//Death animation sprite sheet
	public short imageShift;									//Horizontal offset of the current animation frame
	public int dropFlags;										//Events at threshold and death, and item to drop, one byte each
	
	public static final byte[] DX = {0, 1, 1, 1, 0, -1, -1, -1};		//Direction x multipliers
	public static final byte[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};		//Direction y multipliers
	
	public static final int[] deathFrames = 			//Default death animation parts, encoded in ints.
	{
		185204736, 185532427, 184681238, 185595904, 185925643, 185665302,
		185921280, 185532427, 186058518, 185528064, 185204747, 185206550,
		184938240, 184549387, 184747798
	};
	
	public static final int[] blastDeathFrames = 	//Death animation parts for explosions
	{
		385875968, 385875991
	};

	/**
	 * Creates an enemy with the given data:
	 * @param kind Specifies enemy type to use for sprites.
	 * @param tileX Left column.
	 * @param tileY Bottom row.
	 * @param health Hit points.
	 * @param baseSpeedX Horizontal speed multiplier.
	 * @param baseSpeedY Vertical speed multiplier.
	 * @param movePattern Movement direction in the low 3 bits, facing in bit 3, grounded in bit 4.
	 * @param dropFlags Events and item to drop.
	 * @param dropThreshold Health at which the threshold event fires.
	 */
	public Enemy(byte kind, short tileX, short tileY, short health, byte baseSpeedX, byte baseSpeedY, byte movePattern, int dropFlags, short dropThreshold)
	{
		this.kind = kind;									//Set kind of enemy

		this.dropFlags = dropFlags;
		this.dropThreshold = dropThreshold;
		
		this.imageShift = 0;								//Start on first animation frame
		this.animTimer = 8;

		// kind is 1-based. The first enemy of a kind loads the sheet, later ones share it, and
		// frameRefs counts the users for release().
		if(Enemy.frames[kind - 1] == null)
		{
			Enemy.frames[kind - 1] = GameScreen.loadImage("/e" + kind + ".png");
		}

		this.frame = Enemy.frames[kind - 1];
		Enemy.frameRefs[kind - 1]++;

		//Load settings for kind of enemy:
		GameScreen.loadEnemyConfig(this);

		// The config load above sets width, height and the shot settings. setFacing, labelOffset
		// and the tile sizes below read them, so they must stay after it.
		this.animFrames = Enemy.deathFrames;
		this.frameCount = 0x03;

		//Always ready to start shooting when things are set:
		this.fireCooldown = 0;

		//New enemies are never stunned:
		this.stunTime = 0;
		this.stunned = false;

		this.baseSpeedX = baseSpeedX;
		this.baseSpeedY = baseSpeedY;

		this.health = health;

		//Set speed vector from given movement direction:
		byte direction = (byte) (movePattern & 7);
		// DX and DY run clockwise from up (0 up, 2 right, 4 down, 6 left). Direction 3 with spans
		// 2 and 1 gives speedX 2 and speedY 1, moving down and right.
		this.speedX = this.savedSpeedX = (byte) (this.baseSpeedX * Enemy.DX[direction]);
		this.speedY = (byte) (this.baseSpeedY * Enemy.DY[direction]);

		this.setFacing((((movePattern >> 3) & 1) == 0) ? 0 : 0xFF);
		this.grounded = ((movePattern >> 4) & 1 ) != 0;

		//Not currently moving to next tile:
		this.offsetX = 0;
		this.offsetY = 0;
		this.justFired = false;

		this.hurt = false;
		this.hurtOffset = 0;
		this.dead = false;
		this.gone = false;

		this.labelOffset = (byte) (this.height - 14);

		//Set tile-related data:
		this.tileCol = tileX;
		this.tileRow = tileY;
		// Rounds up, so a width of 20 covers 2 tiles.
		this.tilesWide = (byte) (this.width / 12);
		if(this.width % 12 > 0) this.tilesWide++;
		this.tilesTall = (byte) (this.height / 12);
		if(this.height % 12 > 0) this.tilesTall++;
		this.updateRange();
		this.updateVerticalRange();

		//Work out map position:
		this.mapIndex = (this.tileCol - 1) * GameScreen.mapRows + this.tileRow;
		// Tiles are stored column by column, and mapIndex points at the column left of the enemy.
		// With mapRows 100, column 5, row 3 and 2 tiles wide, mapIndex is 403, and 403 + rowSpan
		// 300 lands on column 7, just right of the enemy.
		this.rowSpan = (short) (this.tilesWide * GameScreen.mapRows + GameScreen.mapRows);

		//Work out display position:
		this.pixelX = (short) ((this.tileCol - GameScreen.tileScrollX) * 12);
		// Rows count upward from the bottom of the map. Subtracting height makes pixelY the top
		// edge.
		this.pixelY = (short) ((GameScreen.tilesDown - this.tileRow + GameScreen.tileScrollY) * 12 - this.height);
	}

	/**
	 * Unloads monsters from memory.
	 */
	public final void release()
	{
		//Get rid of their sprites:
		this.frame = null;
		// frame was cleared above, so this enemy is not counted as still holding the sheet.
		int framesLoadedOfKind = 0;
		//Count enemies of this kind still holding the sheet:
		for(int i = 0; i < GameScreen.enemyCount; i++)
		{
			if(GameScreen.enemies[i] == null) continue;
			if(GameScreen.enemies[i].kind == this.kind && GameScreen.enemies[i].frame != null) framesLoadedOfKind++;
		}
		
		if(framesLoadedOfKind == 0)	Enemy.frames[this.kind - 1] = null;
		
		//Release shared sprites:
		if(--Enemy.frameRefs[this.kind - 1] == 0)
		{
			Enemy.frames[this.kind - 1] = null;
		}
	}

	/**
	 * Makes the enemy lose health and react as needed.
	 * @param damage Hit points lost.
	 * @param killerType Cause of the damage; 4 and 5 use the explosion death animation.
	 */

	public final void takeDamage(short damage, int killerType)
	{
		//Lose health:
		this.health -= damage;
		this.killerType = killerType;

		//Fire the threshold event once health reaches the threshold:
		if(this.dropThreshold > 0 && this.health <= this.dropThreshold)
		{
			// The threshold event is in bits 8-15. Clearing that byte makes later hits pass 0,
			// which queueEvent ignores, so the event fires only once.
			this.queueEvent((this.dropFlags >> 8) & 0xFF);
			this.dropFlags &= 0xFFFF00FF;
		}

		//If health is depleted, kill.
		if(this.health <= 0)
		{
			this.die();
			return;
		}

		//Play flinch no matter what:
		this.hurt = true;
		// Alternates between the first two 22-pixel cells of hitEffect.
		this.hurtOffset = (this.hurtOffset == 0) ? 22 : 0;

		//Turn towards the hero:
		this.setFacing((Hero.posX - this.pixelX - this.offsetX) > 0 ? 0 : 0xFF);

		//If already stunned, end the stun:
		if(this.stunned)
		{
			// A hit while already stunned makes the next think() resume movement.
			this.stunTime = 0;
			return;
		}

		this.stun((short) (Enemy.random.nextInt() & 7));
	}

	//Make enemy stop moving...
	public final void stun(short time)
	{
		this.stunTime = time;
		// The speed is saved only on the first stun, so a repeated stun does not save zero.
		if(!this.stunned)
		{
			this.savedSpeedX = this.speedX;
			this.savedSpeedY = this.speedY;
		}
		this.stunned = true;
		this.speedX = this.speedY = 0;
	}

	//Kill this enemy:
	public final void die()
	{
		this.dead = true;
		this.image = Enemy.deadImage;

		//Explosions use their own death animation:
		switch(this.killerType)
		{
		case 4:
		case 5:
			this.image = Enemy.blastDeathImage;
			this.animFrames = Enemy.blastDeathFrames;
			this.frameCount = 0x01;
		}

		// grounded is set so that only horizontal direction tiles act on the corpse. If the tile
		// below is not solid, startFall starts the fall at speed 3.
		this.grounded = true;
		this.startFall(this.mapIndex + GameScreen.mapRows - 1);

		this.release();

		//If off display, finish immediately:
		if(!this.inRangeX || !this.inRangeY)
			this.gone = true;

		// Death frames advance every 3 ticks.
		this.animTimer = 3;
		this.frameIndex = 0;
	}

	public final void paintDying(Graphics g)
	{
		int baseX = this.pixelX + this.offsetX - GameScreen.subTileX + this.hurtX;
		int baseY = this.pixelY + this.offsetY - GameScreen.subTileY;

		//Display hit effect:
		if(this.gone)
		{
			g.setClip(baseX, baseY + this.labelOffset, 22, 14);
			g.drawImage(Enemy.hitEffect, baseX - 44, baseY + this.labelOffset, Graphics.TOP | Graphics.LEFT);

			//Wait for corpse to finish falling, when that happens deal with special drops.
			if(this.speedY != 0)
			{
				this.moveVertically();
			}
			else
			{
				// This runs every tick after landing. Both the death event byte and the drop byte
				// are cleared, so each acts only once.
				this.queueEvent(this.dropFlags & 0xFF);
				this.dropFlags &= 0xFFFFFF00;
				this.dropItem();
			}

			return;
		}

		//Draw parts of corpse:
		for(int i = 0; i < this.frameCount; i++)
		{
			// Each part packs four bytes, low to high: source x, part x, height raised from the
			// bottom, and clip width.
			int currentFrame = this.animFrames[this.frameIndex + i];
			byte frameX = (byte) currentFrame;
			byte partX = (byte) (currentFrame >> 8);
			// height minus the image height aligns the sheet's bottom with the enemy's bottom.
			byte partY = (byte) (-(currentFrame >> 16) + this.height - this.image.getHeight());

			g.setClip(baseX + partX, baseY + partY, currentFrame >> 24, this.image.getHeight());
			g.drawImage(this.image, baseX + partX - frameX, baseY + partY, Graphics.TOP | Graphics.LEFT);
		}

		//Advance the death animation:
		if(--this.animTimer > 0) return;

		this.animTimer = 3;
		this.frameIndex += this.frameCount;
		
		// frameIndex advances by frameCount. Fifteen deathFrames entries in threes give 5 steps,
		// and the two blastDeathFrames entries singly give 2.
		if(this.frameIndex > this.animFrames.length - 1)
		{
			this.gone = true;
		}
	}

	/**
	 * Makes this enemy fire.
	 * @param direction Facing to shoot in.
	 */
	public final void shoot(int direction)
	{
		//Wait until next shot is allowed:
		if(--this.fireCooldown > 0) return;
		// The cooldown is pre-decremented, so a cooldown of 0 fires at once.
		this.fireCooldown = this.fireDelay;

		this.justFired = true;
		this.animTimer = 16;	//Reserve extra time for after shoot

		this.setFacing(direction);
		// The shooting frame is the third cell. animTimer 16 holds it twice as long as a normal
		// step.
		this.imageShift = (short) (this.width << 1);

		//Start the bullet at the gun's muzzle:
		GameScreen.spawnBullet(this.bulletType, (short) (this.pixelX + this.offsetX - GameScreen.subTileX + (this.facing == 0 ? this.muzzleX : this.width - this.muzzleX - 6)), (short) (this.pixelY + this.offsetY - GameScreen.subTileY + this.muzzleY), (this.facing == 0 ? 5 : -5), this.grounded ? 0 : 5, this.facing, this.fireBase, 8); 
	}

	/**
	 * Turns to face left/right.
	 * @param val 0 = right, all else = left.
	 */
	public final void setFacing(int val)
	{
		this.facing = val;

		if(val == 0)
		{
			this.flipWidth = 0;
		}
		else
		{
			this.flipWidth = (short) (this.width * 2);
		}
	}

	public final void paint(Graphics g)
	{
		//Work out current x and y and apply sub-tile offset:
		int baseX = this.pixelX + this.offsetX - GameScreen.subTileX;
		int baseY = this.pixelY + this.offsetY - GameScreen.subTileY;

		g.setClip(baseX, baseY, this.width, this.height);

		//Draw monster:
		if(this.facing == 0)
		{
			g.drawImage(this.frame, baseX - this.imageShift, baseY, Graphics.TOP | Graphics.LEFT);

		}
		else
		{
			// Left-facing cells sit one row lower in reverse order. With width 20, the first frame
			// is read from x 40.
			g.drawImage(this.frame, baseX - (this.flipWidth - this.imageShift), baseY - this.height, Graphics.TOP | Graphics.LEFT);
		}

		//Position and flinch effect:
		if(this.hurt)
		{
			g.setClip(baseX + this.hurtX, baseY + this.hurtY, 22, 14);
			g.drawImage(Enemy.hitEffect, baseX - this.hurtOffset + this.hurtX, baseY + this.hurtY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the enemy and moves if possible.
	 * @param g
	 */
	public final void paintAndAct(Graphics g)
	{
		//Dead enemies just display their death animation:
		if(this.dead)
		{
			if(this.inRangeX && this.inRangeY)
			{
				this.paintDying(g);
			}
			return;
		}

		//Move if can:
		if(this.speedX != 0)
			this.moveHorizontally();
		if(this.speedY != 0)
			this.moveVertically();

		//Paint if on-screen, and think if next frame:
		if(this.inRangeX && this.inRangeY)
		{
			this.paint(g);
			if(--this.animTimer > 0) return;
			// The animation steps every 8 ticks, and think() runs only on those ticks while the
			// enemy is on screen.
			this.animTimer = 8;
			this.hurt = false;
			if(this.justFired)
			{
				this.justFired = false;
				this.imageShift = 0;
			}
			else
			{
				// Toggles between the two walk cells, 0 and width.
				this.imageShift ^= this.width;
			}

			this.think();
			return;
		}
		else
		{
			this.hurt = false;
		}
	}

	//Moves along horizontal axis
	public final void moveHorizontally()
	{
		// offsetX moves within 0..11. Crossing either edge moves one whole tile and shifts pixelX
		// by 12.
		this.offsetX += this.speedX;

		//Slide left
		if(this.offsetX < 0)
		{
			//Check the tile below the next position
			if(this.grounded && this.startFall(this.mapIndex + this.rowSpan - 1 - GameScreen.mapRows))
			{
				//Stop moving
				this.offsetX -= this.speedX;
				return;
			}

			//Check if can move left by seeing if all blocking tiles are clear.
			//If not, turn around.
			if( !this.clearColumn(this.mapIndex))
			{
				// A blocked column undoes the step, reverses direction and faces the new way.
				this.offsetX -= this.speedX;
				this.speedX = (byte) -this.speedX;
				this.setFacing(0);
				return;
			}

			//Otherwise move left by tile and modify destination:
			this.tileCol--;
			this.mapIndex -= GameScreen.mapRows;
			this.offsetX += 12;

			//Moving to partially new tiles can affect whether on-screen or not:
			this.updateRange();

			this.moveX(-12);
			return;
		}

		//Slide right
		if(this.offsetX >= 12)
		{
			//Check the tile below the next position
			if(this.grounded && this.startFall(this.mapIndex - 1 + GameScreen.mapRows + GameScreen.mapRows))
			{
				//Stop moving
				this.offsetX -= this.speedX;
				return;
			}

			//Turn around if hit an obstacle:
			if ( !this.clearColumn(this.mapIndex + this.rowSpan + GameScreen.mapRows))
			{
				this.offsetX -= this.speedX;
				this.speedX = (byte) -this.speedX;
				this.setFacing(0xFF);
				return;
			}

			this.tileCol++;
			this.mapIndex += GameScreen.mapRows;
			this.offsetX -= 12;

			this.updateRange();

			this.moveX(12);
			return;
		}
	}

	public final void moveVertically()
	{
		this.offsetY += this.speedY;

		//Moving up
		if(this.offsetY < 0)
		{
			//Check if can move and turn back if can't
			if( !this.clearRow(this.mapIndex + this.tilesTall + GameScreen.mapRows))
			{
				this.offsetY -= this.speedY;
				this.speedY = (byte) -this.speedY;
				return;
			}

			//Update state
			this.tileRow++;
			// Rows are consecutive within a column, so one row up is mapIndex + 1.
			this.mapIndex++;
			this.offsetY += 12;

			this.updateVerticalRange();

			this.moveY(-12);
			return;
		}

		//Moving down
		if(this.offsetY >= 12)
		{
			//Blocked below
			if( !this.clearRow(this.mapIndex - 2 + GameScreen.mapRows))
			{
				//Land and resume walking
				if(this.grounded)
				{
					// A falling enemy with grounded set lands, takes back its saved horizontal
					// speed, and snaps to the tile edge.
					this.speedX = this.savedSpeedX;
					this.speedY = 0;
					this.offsetY = 12;

				}
				//Otherwise turn back
				else
				{
					this.offsetY -= this.speedY;
					this.speedY = (byte) -this.speedY;
					return;
				}
			}

			this.tileRow--;
			this.mapIndex--;
			this.offsetY -= 12;

			this.updateVerticalRange();

			this.moveY(12);
			return;
		}
	}

	/**
	 * Shifts the display X position.
	 * @param val Number of pixel to add (can be negative).
	 */
	public final void moveX(int val)
	{
		this.pixelX += val;
	}

	/**
	 * Shifts the display Y position.
	 * @param val Number of pixels to add (can be negative).
	 */
	public final void moveY(int val)
	{
		this.pixelY += val;
	}

	//Checks if display rectangle is in X range of display, for minimal painting:
	public final void updateRange()
	{
		// The enemy counts as visible if either its left or its right column lies within the
		// scrolled window.
		this.inRangeX = (this.tileCol >= GameScreen.tileScrollX && this.tileCol < (GameScreen.tileScrollX + GameScreen.tilesAcross)) || (this.tileCol + this.tilesWide > GameScreen.tileScrollX && this.tileCol + this.tilesWide < GameScreen.tileScrollX + GameScreen.tilesAcross);
	}

	//Checks Y range
	public final void updateVerticalRange()
	{
		this.inRangeY = (this.tileRow >= GameScreen.tileScrollY && this.tileRow < (GameScreen.tileScrollY + GameScreen.tilesDown)) || (this.tileRow + this.tilesTall > GameScreen.tileScrollY && this.tileRow + this.tilesTall < GameScreen.tileScrollY + GameScreen.tilesDown);
	}

	public final void think()
	{
		//Randomly play enemy sound:
		if((Enemy.random.nextInt() & 15) == 15) SoundManager.playEnemy(this.kind);

		//Count down while stunned:
		if(this.stunTime > 0)
		{
			this.stunTime--;

			// With grounded set, a stunned enemy stays on its first cell.
			if(this.grounded) this.imageShift = 0;

			//Sometimes turn around:
			if((Enemy.random.nextInt() & 15) == 15)
			{
				this.setFacing(this.facing == 0xFF ? 0 : 0xFF);
				// The saved speed is flipped as well, so it resumes in the direction it now faces.
				this.savedSpeedX = (byte) -this.savedSpeedX;
				this.savedSpeedY = (byte) -this.savedSpeedY;
			}

			this.chaseHero();
			return;
		}

		//Resume moving if no longer stunned:
		if(this.stunned)
		{
			this.speedX = this.savedSpeedX;
			this.speedY = this.savedSpeedY;
			// The sign bit of speedX picks the facing.
			this.setFacing((this.speedX & 0x80) == 0 ? 0 : 0xFF);
			this.stunned = false;
		}

		//Sometimes pause for a random time:
		if((Enemy.random.nextInt() & 31) == 31)
		{
			// Random pause of 0 to 63 think ticks.
			this.stun((short) (Enemy.random.nextInt() & 63));
		}

		this.chaseHero();

	}

	public final void chaseHero()
	{
		//Do nothing while the hero is dying.
		if(Hero.dying) return;

		//These only act if the hero overlaps them vertically
		if(this.grounded)
		{
			// With grounded set, it acts only when its vertical span overlaps the hero's 36-pixel
			// body.
			int bodyTop = this.pixelY + this.height + this.offsetY - GameScreen.subTileY;
			int bodyBottom = Hero.posY + 36;
			int headTop = this.pixelY + this.offsetY - GameScreen.subTileY;

			//Only continue if can see hero
			if( !((Hero.posY >= headTop && Hero.posY < bodyTop) || (bodyBottom > headTop && bodyBottom < bodyTop) || (headTop >= Hero.posY && headTop < bodyBottom) || (bodyTop > Hero.posY && bodyTop < bodyBottom)))
			{
				//Wait until can shoot again
				if(this.fireCooldown > 0) this.fireCooldown--;

				return;
			}
		}

		// Measured from the enemy's left edge to the hero's position.
		short distanceToHero = (short) (Hero.posX - this.pixelX - this.offsetX);

		if(this.facing == 0)
		{
			//Shoot if in front
			if(distanceToHero > 0)
			{
				//Sometimes stop for a moment
				if((Enemy.random.nextInt() & 31) < 15)
				{
					this.stun((short) (Enemy.random.nextInt() & 3));
				}

				this.shoot(0);
			}
			//Turn around if hero is close behind
			else if(distanceToHero > -(this.width + 24))
			{
				// Turns if the hero is behind it within its width plus 24 pixels.
				this.setFacing(0xFF);
			}
		}
		else
		{
			if(distanceToHero < 0)
			{
				if((Enemy.random.nextInt() & 31) < 15)
				{
					this.stun((short) (Enemy.random.nextInt() & 3));
				}

				this.shoot(0xFF);
			}
			else if(distanceToHero < 36)
			{
				// Facing left, it turns if the hero is within 36 pixels to its right.
				this.setFacing(0);
			}
		}

		//Also wait until can shoot again
		if(this.fireCooldown > 0) this.fireCooldown--;
	}

	public final boolean startFall(int index)
	{
		// canEnter is true for any tile that is not solid, so this starts a fall when the tile
		// can be entered.
		if(this.canEnter(index))
		{
			//Stop walking and start falling:
			this.savedSpeedX = this.speedX;
			this.speedX = 0;
			this.speedY = 3;

			return true;
		}

		return false;
	}

	public final boolean clearColumn(int index)
	{
		//Check that all tiles in column vertically are clear:
		boolean result = true;
		byte offset = 0;

		for(byte i = 0; i < this.tilesTall; i++)
		{
			// This is true only when every tile in the column can be entered.
			result &= this.canEnter(index + offset);
			offset++;
		}

		return result;
	}

	public final boolean clearRow(int index)
	{
		//Check that all horizontally contiguous tiles are clear:
		boolean result = true;
		int offset = 0;

		for(byte i = 0; i < this.tilesWide; i++)
		{
			result &= this.canEnter(index + offset);
			offset += GameScreen.mapRows;
		}

		return result;
	}

	//Returns whether the tile can be entered, applying direction tiles:
	public final boolean canEnter(int index)
	{
		// Bits 5-7 hold the tile class. Class 3 is solid and 5 is a direction tile.
		switch((GameScreen.tiles[index] >> 5) & 7)
		{
		case 3:
			//Solid tile:
			return false;
		// For a direction tile, the low 3 bits index DX and DY, and bits 3-4 add to the span. Tile
		// bits 0x0A with baseSpeedX 2 give direction 2 and speedX 3.
		case 5:

			//Finished corpses ignore direction tiles:
			if(this.gone) return true;

			//With grounded set, only horizontal direction tiles apply:
			if(this.grounded && (GameScreen.tiles[index] & 7) != 2 && (GameScreen.tiles[index] & 7) != 6)
				return true;

			//Take the direction given by the tile:
			this.speedX = (byte) (Enemy.DX[GameScreen.tiles[index] & 7] * (this.baseSpeedX + ((GameScreen.tiles[index] >> 3) & 3)));

			if(this.speedX != 0)
				this.setFacing((this.speedX & 0x80) == 0 ? 0 : 0xFF);

			// Vertical speed changes only for enemies with a vertical span.
			if(this.baseSpeedY > 0)
				this.speedY = (byte) (Enemy.DY[GameScreen.tiles[index] & 7] * (this.baseSpeedY + ((GameScreen.tiles[index] >> 3) & 3)));

		// Case 5 falls through on purpose, so direction tiles can be entered.
		default:
			break;
		}

		return true;
	}

	//Passes the given event on unless the hero is dying:
	public final void queueEvent(int val)
	{
		// 0 means no event. Events are dropped while the hero is dying.
		if(!Hero.dying && val > 0)
		{
			GameScreen.queueCommand(val);
		}
	}

	/**
	 * Spawns a dropped item at this position, or on a free neighbouring tile.
	 */
	public final void dropItem()
	{
		//Get drop type:
		short dropIndex = 0;

		// The item to drop is in bits 16-23.
		dropIndex = (short) ((this.dropFlags >> 16) & 0xFF);

		if(dropIndex == 0) return;

		//Check there is no item tile here:
		int tileIndex = this.tileCol * GameScreen.mapRows + this.tileRow;
		// A low byte of 0 means the tile holds no item. The left column is tried, then the right
		// one.
		if((GameScreen.tiles[tileIndex] & 0xFF) != 0)
		{
			//Try the previous column:
			if((GameScreen.tiles[tileIndex - GameScreen.mapRows] & 0xFF) == 0)
			{
				tileIndex -= GameScreen.mapRows;
			}
			//Try the next column:
			else if((GameScreen.tiles[tileIndex + GameScreen.mapRows] & 0xFF) == 0)
			{
				tileIndex += GameScreen.mapRows;
			}
			else
			{
				//Don't make object here:
				this.dropFlags &= 0xFF00FFFF;
				return;
			}
		}

		//Place the item:
		GameScreen.tiles[tileIndex] = (short) ((GameScreen.tiles[tileIndex] & 0xFF00) | dropIndex);
		// The item replaces the low byte and keeps the high byte.
		GameScreen.drawTileAt(tileIndex);

		// Cleared so that later calls drop nothing.
		this.dropFlags &= 0xFF00FFFF;
	}
}
