/*
 * Runs the actors for enemies, pickups and short-lived effects or children on a tile map, with
 * positions in fixed point where x >> 8 gives pixels. setupType writes the shared
 * GameEngine.spawnParams, applyParams loads the type's table rows, and beginAction starts the
 * action once the type's sprite code is found in loadedSprites; spawn instead turns the same
 * object into an effect or child. Each tick updateFrame runs only while stateFlags bit 8 is set,
 * and dispatches on aiState. updateAnimation maps aiState and facing to an animTable entry, and
 * chooseDirection picks the next facing. Actors share GameEngine tables, the player object and the
 * blocking cells of TileMap layer 0.
 */
import javax.microedition.lcdui.Graphics;

public class Actor2 extends Actor {

	/**
	 * Column 0 of the pickup or enemy row; destroy always releases an actor whose value is 4 or
	 * more, and the value 10 gets its own stun and death handling.
	 */
	public int spriteIndex;
	/**
	 * Row into the per-type tables: 17 bytes per enemyData row, 5 entries per enemyFlagTable and
	 * pickupTable row, 2 per pickupFlagTable row.
	 */
	public int typeIndex;
	/**
	 * Base into animTable; each animation row holds four entries, one per facing, and
	 * updateAnimation adds a row offset such as 4, 8 or 16.
	 */
	public int frameOffset;
	public int spriteSlot;
	/**
	 * Base into animTable for the per-facing orientation passed to setOrientation.
	 */
	public int animOffset;
	/**
	 * Direction 0 to 3: 0 is negative y, 1 positive x, 2 positive y, 3 negative x, as tryStep,
	 * chooseDirection and directionTo use it.
	 */
	public int facing;
	public int flags;
	public int extraFlags;
	/**
	 * Tick limit for animCounter: state 13 runs to the full value and state 19 to half of it.
	 */
	public int timeout;
	/**
	 * Countdown of substeps in states 12 and 20, also reused as a pause counter by the walking
	 * state.
	 */
	public int stepCount;
	/**
	 * Upper bound for hp; takeDamage ignores hits when it is 0 or less, which holds for pickups
	 * (0) and type 2 (-1).
	 */
	public int maxStrength;
	public int animCounter;
	/**
	 * Counts up toward 16 times enemyData column 6 before a child or minion may be spawned, and
	 * counts down in tryUseAbility.
	 */
	public int fireCooldown;
	public int spawnIndex;
	public int saveBit;
	/**
	 * Holds the per-substep move in state 12, knockback in applyMove, or the target point of a
	 * state 14 child.
	 */
	public int moveX;
	public int moveY;
	public int waitTicks;
	/**
	 * Distance left on the current one-tile walk; chooseDirection refills it and the walking state
	 * subtracts the speed each tick.
	 */
	public int remainX;
	public int remainY;
	public int depth;
	/**
	 * For children it holds the fields packed by spawnChild; takeDamage also compares it with
	 * another actor's slotIndex.
	 */
	public int packedSpawn;
	/**
	 * Live children of this actor, capped by enemyData column 13 and lowered when a child ends.
	 */
	public int spawnCount;
	/**
	 * Last result of TileMap.blockedSides; bit 16 stops the move for that tick.
	 */
	public int collisionFlags;
	public int fallSpeed;
	/**
	 * While positive the actor shakes and, for some flags, throws effects; it counts down each
	 * tick except in state 13.
	 */
	public int alertTimer;
	/**
	 * Queue of direction choices, one per byte with the current one in the low byte; pathBitCount
	 * holds its length in bits, 8 per entry.
	 */
	public int pathBits;
	public int pathBitCount;
	/**
	 * Tile-snapped positions of the current and previous tile in chase mode; chooseDirection
	 * avoids stepping back into the previous one, and -1 means none yet.
	 */
	public int lastTileX;
	public int lastTileY;
	public int prevTileX;
	public int prevTileY;
	/**
	 * Player weapon at the moment of death; it selects the death animation row when extraFlags bit
	 * 8 is set.
	 */
	public int killerWeapon;
	public Actor2(int slot) {
		id = slot;
	}
	public void release() {
		destroy();
	}

	/**
	 * resetState clears stateFlags bit 8, so the actor stops updating and painting before any
	 * release.
	 */
	public void destroy(boolean drop) {
		resetState();
		setTint(0);
		// An actor of sprite index 4 and above is always released fully, even without drop.
		if (drop || spriteIndex >= 4) {
			target = null;
			release();
		} 
	}

	/**
	 * Reads params[0..3] as x, y, type and typeIndex, resets the per-spawn state, then loads
	 * flags, sprite and animation bases from the table rows of that type.
	 */
	public void applyParams(int[] params) {
		x = params[0];
		y = params[1];
		type = (byte)params[2];
		typeIndex = params[3];
		saveBit = -1;
		// Bit 8 is the one updateFrame and paint require, so the actor becomes live here until
		// resetState clears it.
		stateFlags = 9;
		spriteSlot = -1;
		flags = 0;
		extraFlags = 0;
		pixelOffsetX = 0;
		pixelOffsetY = 0;
		prevTileX = -1;
		lastTileX = -1;
		prevTileY = -1;
		lastTileY = -1;
		if (type == 3) {
			spriteIndex = GameEngine.pickupTable[typeIndex * 5 + 0] & 0xFF;
			flags = GameEngine.pickupFlagTable[typeIndex * 2 + 0];
			extraFlags = GameEngine.pickupFlagTable[typeIndex * 2 + 1];
			Actor.setFlagBits(this, 63, GameEngine.pickupTable[typeIndex * 5 + 2] & 0xFF);
			animOffset = 0;
			maxStrength = 0;
		} else if (type == 1 || type == 2) {
			spriteIndex = GameEngine.enemyData[typeIndex * 17 + 0] & 0xFF;
			flags = GameEngine.enemyFlagTable[typeIndex * 5 + 4];
			extraFlags = GameEngine.enemyFlagTable[typeIndex * 5 + 3];
			Actor.setFlagBits(this, 63, GameEngine.enemyData[typeIndex * 17 + 11] & 0xFF);
			if (type == 2) {
				maxStrength = -1;
			} else {
				// Strength is enemyData column 5, doubled when saveData[31] bit 4 is set; a column
				// value of 10 gives 20 and hp starts there.
				maxStrength = (GameEngine.enemyData[typeIndex * 17 + 5] & 0xFF) * ((GameEngine.saveData[31] & 4) != 0 ? 2 : 1);
			}
			stateFlags &= ~4;
			frameOffset = (GameEngine.enemyData[typeIndex * 17 + 1] & 0xFF) * 4;
			animOffset = (GameEngine.enemyData[typeIndex * 17 + 12] & 0xFF) * 4;
		}
		hp = maxStrength;
		if(type == 1 || type == 2) {
			// Facing comes from extraFlags bits 128, 256, 512 and 1024 in that priority, mapping
			// to 0, 2, 3 and 1; with none of them set the actor faces 2.
			if((extraFlags & 128) != 0) {
				facing = 0;
				dir = 0;
			}
			else if((extraFlags & 256) != 0) {
				facing = 2;
				dir = 2;
			}
			else if((extraFlags & 512) != 0) {
				facing = 3;
				dir = 3;
			}
			else if((extraFlags & 1024) != 0) {
				facing = 1;
				dir = 1;
			}
			else {
				facing = 2;
				dir = 2;
			}
			// One-hot bit of the facing, e.g. facing 3 gives 8; the walking code tests these bits
			// to pick the axis and sign.
			dirBit = (byte)(1 << facing);
		} else {
			facing = 2;
			dir = 2;
		}
		// With column 6 equal to 5 the cooldown starts at 80; updateFrame needs it above 80, so
		// one more increment allows the first spawn.
		if((flags & 16) != 0) {
			fireCooldown = (GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF) * 16;
		}
	}
	/**
	 * Deactivates the actor: bit 8 off stops updateFrame and paint, aiState returns to 0 and the
	 * low six hitFlags bits are cleared.
	 */
	public void resetState() {
		stateFlags &= ~8;
		aiState = 0;
		hitFlags &= ~63;
	}
	/**
	 * Releases the spawn slot unless stateFlags bit 512 is set, and frees the blocking cell if
	 * hitFlags bit 16 is set.
	 */
	public void setIdle(boolean withEffect, boolean retreat) {
		if((stateFlags & 512) == 0) {
			GameEngine.releaseSpawn(this);
		}
		if((hitFlags & 16) != 0) {
			TileMap.setBlock(0, TileMap.snapX(0, x), TileMap.snapY(0, y), (byte)0);
		}
		if(withEffect) {
			// Reuses this same object as a kind 7 effect; spawn sets stateFlags to 9, so it stays
			// live instead of being reset.
			spawn(7, x, y, -1, 0, 0);
		} else {
			resetState();
		}
	}
	/**
	 * Skipped once stateFlags bit 131072 is set, which takeDamage sets on death, so a dead actor
	 * cannot restart its action.
	 */
	public void beginAction() {
		if ((stateFlags & 131072) == 0) {
			timer = 0;
			aiState = 0;
			if (type == 3) {
				// Pickup sprite comes from itemTable indexed by column 1 of the pickup row; -1
				// leaves the actor without an animation.
				byte itemIndex = GameEngine.pickupTable[typeIndex * 5 + 1];
				short sprite = GameEngine.itemTable[itemIndex];
				if (sprite != -1) {
					stateFlags &= ~4;
					setOrientation((byte)(1 << dir), (byte)GameEngine.animTable[animOffset + dir]);
					setAnimation(sprite);
				}
			} else if (type == 1 || type == 2) {
				if ((flags & 4) != 0) {
					// already aligned to the tile grid: wait or walk, otherwise slide onto the grid first
					if ((x == TileMap.snapX(0, x)) && (y == TileMap.snapY(0, y))
							|| (extraFlags & 65536) != 0) {
						if ((stateFlags & 16384) == 0) {
							aiState = 1;
							timer = 16;
							stepCount = 16;
						} else {
							aiState = 2;
						}
					} else {
						aiState = 20;
						// A quarter of the offset from the grid, used over four ticks of state 20;
						// an offset of 1024 gives velX 256, and state 20 snaps to the grid at the
						// end anyway.
						velX = x - TileMap.snapX(0, x) >> 2;
						velY = y - TileMap.snapY(0, y) >> 2;
						stepCount = 4;
					}
				} else {
					aiState = 1;
				}
				updateAnimation();
				// From 416 updateFrame stays in its 400 to 464 band for 49 ticks, then resets
				// eventTimer and requests the map track.
				if ((extraFlags & 131072) != 0)
					GameEngine.eventTimer = 416;
			}
			// Marks the actor's body box as blocked (value 1) on layer 0 while hitFlags bit 16 is
			// set.
			if ((hitFlags & 16) != 0)
				TileMap.setBlockRect(0, x + bbox[0], y + bbox[1], x + bbox[2], y + bbox[3], (byte) 1);
			// Caches the projected screen position; updateDepth and paint read screenX and
			// screenY.
			screenX = TileMap.projectX(0, x);
			screenY = TileMap.projectY(0, y);
		}
	}
	/**
	 * Reinitialises this actor by kind: 6 shows a pickup popup (packed is the pickup index), 7 a
	 * hit effect, 10 and 11 a child with packed fields, and any other kind a plain state 17
	 * effect.
	 */
	public void spawn(int kind, int x, int y, int depth, int packed, int extra) {
		alertTimer = 0;
		int spriteSet;
		short sprite;
		int orientation;
		int frameIndex;
		int layerFlags;
		this.x = x;
		this.y = y;
		sprite = 0;
		frameIndex = -1;
		spriteIndex = -1;
		orientation = 0;
		stateFlags = 9;
		flags = 0;
		extraFlags = 0;
		switch(kind) {
			case 6:
				spawnIndex = packed;
				spriteSet = 1;
				aiState = 9;
				timer = 144;
				timeout = 48;
				// The popup sprite goes through the pickup row's item index, the same lookup
				// beginAction uses for pickups.
				sprite = GameEngine.itemTable[GameEngine.pickupTable[spawnIndex * 5 + 1]];
				frameIndex = -1;
				layerFlags = 4;
				orientation = 0;
				break;
			case 7:
				aiState = 8;
				spriteSet = 2;
				sprite = 230;
				frameIndex = -1;
				layerFlags = 0;
				// The effect is drawn with orientation 2 when the player faces 3 and with 0
				// otherwise.
				if (GameEngine.player.facing == 3) {
					orientation = 2;
				} else {
					orientation = 0;
				}
				break;
			case 10:
			case 11:
				spriteSet = GameEngine.enemyData[(packed >> 20 & 63) * 17 + 0] & 63;
				aiState = 14;
				packedSpawn = packed;
				frameOffset = (GameEngine.enemyData[(packed >> 20 & 63) * 17 + 8] & 255) * 4;
				animOffset = 0;
				stateFlags |= 2048;
				if (kind == 11) {
					moveX = GameEngine.player.x;
					moveY = GameEngine.player.y;
				} else {
					// Kind 10 aims at a point shifted by the same distance on both axes; a field
					// value of 2 gives 576 pixels each way.
					moveX = this.x + ((packed >> 14 & 63) * 288 << 8);
					moveY = this.y + ((packed >> 14 & 63) * 288 << 8);
				}
				layerFlags = 2;
				// A nonzero speed field (bits 8 to 13) adds layer flag 32.
				if (((packedSpawn >> 8) & 63) > 0) {
					layerFlags |= 32;
				}
				facing = 1;
				break;
			default:
				spriteSet = 2;
				aiState = 17;
				sprite = 0;
				frameIndex = -1;
				layerFlags = 0;
				orientation = 0;
				break;
		} 
		GameEngine.initActor(kind, id, GameEngine.imageIds[spriteSet]);
		screenX = TileMap.projectX(0, this.x);
		screenY = TileMap.projectY(0, this.y);
		Actor.setFlagBits(this, 63, layerFlags);
		setTint(-65536);
		if ((stateFlags & 2048) != 0) {
			updateAnimation();
		} else {
			// Orientation 0 goes with dirBit 0; any other orientation uses dirBit 8.
			if (orientation == 0) {
				setOrientation((byte) 0, (byte) orientation);
			} else {
				setOrientation((byte) 8, (byte) orientation);
			}
			stateFlags &= ~4;
			setAnimation(sprite);
			if (frameIndex != -1) {
				setFrame(frameIndex);
				stateFlags |= 4;
			}
		}
		// A depth of -1 asks updateDepth to work it out from the current state and position.
		if (depth == -1) {
			this.depth = updateDepth();
		} else {
			this.depth = depth;
		}
	}
	/**
	 * Fills the four shared spawn parameters and applies them, then looks up column 0 of the
	 * type's row (the sprite code) in loadedSprites.
	 */
	public void setupType(int x, int y, int kind, int typeCode) {
		alertTimer = 0;
		int matchCode;
		GameEngine.spawnParams[0] = x;
		GameEngine.spawnParams[1] = y;
		GameEngine.spawnParams[2] = kind;
		// spawnParams is shared, so this must stay in step with applyParams, which reads it right
		// away.
		GameEngine.spawnParams[3] = typeCode;
		applyParams(GameEngine.spawnParams);
		if((type == 1) || (type == 2))
		{
			matchCode = GameEngine.enemyData[typeCode * 17 + 0] & 255;
		}
		else
		{
			matchCode = GameEngine.pickupTable[typeCode * 5 + 0] & 255;
		}
		// Depth is set even when no sprite slot matches, so an unloaded actor still sorts
		// correctly.
		depth = updateDepth();
		// Sprites load and the action starts only when the code appears in loadedSprites; otherwise
		// the actor keeps its params and no action.
		for (int k = 0; k < GameEngine.loadedSprites.length; k++) {
			if (GameEngine.loadedSprites[k] == matchCode) {
				GameEngine.initActor(type, id, GameEngine.imageIds[matchCode]);
				spriteSlot = k;
				beginAction();
				break;
			} 
		}
	}
	/**
	 * Returns false with no effect when extraFlags bit 16384 is set; otherwise it marks the actor
	 * alerted (bit 128) before checking maxStrength, so even actors that cannot be hurt react.
	 */
	public boolean takeDamage(int damage, boolean fromPlayer, int knockback, int unused, int direction) {
		int xPos = 0;
		int yPos = 0;
		if ((extraFlags & 16384) != 0) {
			return false;
		}
		stateFlags |= 128;
		if (maxStrength <= 0) {
			return false;
		}
		// The number is not used, but drawing it moves the shared random sequence on.
		MathUtil.random();
		if ((stateFlags & 16) != 0) {
			// While stunned (bit 16) hits deal nothing; a negative damage heals, capped at
			// maxStrength.
			damage = 0;
		}
		hp -= damage;
		if (hp < 0) {
			hp = 0;
		} else if (hp > maxStrength) {
			hp = maxStrength;
		} 
		if ((flags & 2) != 0) {
			GameEngine.gameFlags |= 2;
		}
		if (damage > 0) {
			GameEngine.saveData[9]++;
		}
		// Example: hp 5 taking 8 gives -3, clamped to 0, so the actor dies here; aiState 21 is
		// handled on its next updateFrame.
		if (hp <= 0) {
			if ((extraFlags & 8) != 0) {
				stateFlags |= 262144;
			}
			stateFlags |= 131072;
			aiState = 21;
			killerWeapon = GameEngine.player.weapon;
			// For an actor with stateFlags bit 512, the first of actors 1 to 16 whose slotIndex
			// equals packedSpawn gets its count lowered and its cooldown restarted.
			if ((stateFlags & 512) != 0) {
				for (int n = 0; n < 16; n++) {
					Actor2 other = (Actor2)GameEngine.actors[1+n];
					if(other.slotIndex == packedSpawn) {
						other.fireCooldown = 0;
						other.spawnCount--;
						break;
					}
				}
			}
			stepCount = 0;
			updateAnimation();
			// Raises the counter in saveData[1], stores the matching base health as a short at
			// offset 2, and refreshes the player's maximum health.
			if ((extraFlags & 4) != 0) {
				GameEngine.saveData[1]++;
				TileMap.writeShort(GameEngine.saveData, 2, (short)GameEngine.baseHealth(GameEngine.saveData[1] & 0xFF));
				GameEngine.player.updateMaxHealth();
			}
		} else {
			// Knockback only applies to hits from the player on actors with flags bit 8; applyMove
			// then uses up moveX or moveY over the following ticks.
			if (fromPlayer && ((flags & 8) != 0)) {
				moveY = 0;
				moveX = 0;
				if (direction == 3) {
					moveX += -knockback;
				} else if (direction == 1) {
					moveX += knockback;
				} else if (direction == 2) {
					moveY += knockback;
				} else {
					moveY += -knockback;
				}
				dir = direction;
				dirBit = 0;
			}
		// Centre of the body box, or of the attack box when the body box is empty, in pixels
		// relative to the actor.
		if (this.bbox[0] != this.bbox[2]) {
			xPos = (this.bbox[0] + this.bbox[2]) / 2 >> 8;
			yPos = (this.bbox[1] + this.bbox[3]) / 2 >> 8;
		} else {
			xPos = ((this.bbox[8] + this.bbox[10]) / 2) >> 8;
			yPos = ((this.bbox[9] + this.bbox[11]) / 2) >> 8;
		}
		// When the player faces 0 or 2 the effect sits on the player's x; otherwise it uses the
		// player's y and the actor's x, with the box centre added or subtracted by facing.
		if((GameEngine.player.facing == 0) || (GameEngine.player.facing == 2))
		{
			xPos = GameEngine.player.x >> 8;
			yPos = (y >> 8) + yPos;
			if(Player.attackCount(GameEngine.player) > 0)
			{
				xPos += Player.attackOffsetX(GameEngine.player, 0);
			}
		} 
		else
		{
			yPos = (GameEngine.player.y >> 8) + GameEngine.player.pixelOffsetY;
			if(GameEngine.player.facing == 1)
			{
				xPos = (x >> 8) + xPos;
			} 
			else
			{
				xPos = (x >> 8) - xPos;
			}

			if(Player.attackCount(GameEngine.player) > 0)
			{
				yPos += Player.attackOffsetY(GameEngine.player, 0);
			}
		}
			if (damage > 0) {
				GameEngine.spawnEffect(xPos, yPos, 2, 230, 0, 4, 0);
			}
			// An actor of sprite index 10 becomes stunned only when it takes real damage.
			if ((spriteIndex != 10) || (damage > 0)) {
				stateFlags |= 16;
			} 
		} 
		// True for every hit that reached the damage step, including hits that dealt zero.
		return true;
	}
	/**
	 * Steps one tile in the direction given by dirMask (1 up, 4 down, 8 left, 2 right) when the
	 * target cell reads 0, moving the blocking mark with it.
	 */
	public void tryStep(int dirMask) {
		moveX = 0;
		moveY = 0;
		if (dirMask == 1) {
			moveY = -(TileMap.metrics[7] << 8);
		} else if (dirMask == 4) {
			moveY = (TileMap.metrics[7] << 8);
		} else if (dirMask == 8) {
			moveX = -(TileMap.metrics[6] << 8);
		} else if (dirMask == 2) {
			moveX = (TileMap.metrics[6] << 8);
		} 
		if (TileMap.tileAt(0, x + moveX, y + moveY) == 0) {
			int tileX = TileMap.snapX(0, x);
			int tileY = TileMap.snapY(0, y);
			TileMap.setBlock(0, tileX, tileY, (byte)0);
			TileMap.setBlock(0, tileX + moveX, tileY + moveY, (byte)1);
			aiState = 12;
			// State 12 applies a quarter tile per tick for four ticks; a 16-pixel tile gives moveX
			// 4096, then 1024 per tick.
			stepCount = 4;
			moveX >>= 2;
			moveY >>= 2;
		} 
	}
	/**
	 * Starts the state 10 flight with velX 3072 and records bit 1 in this actor's spawnInfo entry.
	 */
	public void die() {
		GameEngine.setFreeze(true, -1, true);
		hitFlags &= ~63;
		velX = 3072;
		aiState = 10;
		stateFlags &= ~2;
		if (slotIndex != -1) {
			GameEngine.spawnInfo[slotIndex] |= 1;
		}
	}
	public int updateFrame() {
		// Drawn before the active check, so the random sequence moves on for inactive actors too.
		int rnd = MathUtil.rng.nextInt() & 255;
		if ((stateFlags & 8) == 0) {
			return 0;
		} 
		// Bit 2 skips all behaviour, and the method returns 0 whatever happens.
		if ((stateFlags & 2) == 0) {
			if ((flags & 65536) != 0) {
				attackTarget(7);
			} 
			// bbox[8] == bbox[10] means the actor has no attack box.
			if (((flags & 16777216) != 0) && (bbox[8] != bbox[10]) && ((aiState == 12) || ((flags & 1048578) != 0))) {
				attackTarget(5);
			} 
			// The bit 4 written to saveData[31] here is the one applyParams reads to double enemy
			// strength.
			if ((GameEngine.gameState == 9) && ((extraFlags & 32) != 0) && Actor.isAnimationDone(this)) {
				if ((extraFlags & 64) != 0) {
					GameEngine.gameFlags |= 64;
					GameEngine.gameState = 4;
					if (typeIndex == 60) {
						GameEngine.saveData[31] |= 2;
					} else {
						GameEngine.saveData[31] |= 4;
					}
					GameEngine.saveData[32] = 1;
					GameEngine.saveGame();
				} else {
					GameEngine.gameFlags |= 524288;
					GameEngine.advanceStory(6, GameEngine.getMapId(6));
				}
				setIdle(false, false);
			}
			// When the animation ends the actor turns into the enemy type in column 13 of its row,
			// or goes idle if that column is -1.
			if (((flags & 1048576) != 0) && Actor.isAnimationDone(this)) {
				if ((stateFlags & 512) == 0) {
					GameEngine.spawnInfo[slotIndex] |= 16;
				}
				alertTimer = 0;
				if (GameEngine.enemyData[typeIndex * 17 + 13] != -1) {
					setupType(x, y, 1, GameEngine.enemyData[typeIndex * 17 + 13]);
				} else {
					setIdle(false, false);
				}
			}
			if (alertTimer > 0) {
				// The actor shakes by toggling bit 32768 each tick, so shakeOffset alternates +512
				// and -512 around its rest position.
				if ((flags & 268435456) != 0) {
					if ((GameEngine.animTable[frameOffset + 8 + dir] != -1) && ((stateFlags & 16) == 0)) {
						stepCount = 32;
						stateFlags |= 16;
						timer = GameEngine.enemyData[typeIndex * 17 + 16] & 255;
						updateAnimation();
					} 
					stateFlags ^= 32768;
					if ((stateFlags & 32768) != 0)
						shakeOffset += 512;
					else
						shakeOffset -= 512;
					Actor.applyShake(this);
					int cx;
					int cy;
					if (bbox[0] != bbox[2]) {
						cx = (bbox[0] + bbox[2]) / 2;
						cy = (bbox[1] + bbox[3]) / 2;
					} else {
						cx = ((bbox[8] + bbox[10]) / 2);
						cy = ((bbox[9] + bbox[11]) / 2);
					} 
					GameEngine.spawnEffect((x + cx) >> 8, (y + cy) >> 8, 2, 151, 0, 4, 0);
				}
				// The countdown pauses in state 13; at zero the shake offset is reset.
				if (aiState != 13) {
					alertTimer--;
					if (alertTimer <= 0) {
						alertTimer = 0;
						Actor.resetShake(this);
					}
				} 
			} else {
				shakeOffset = 0;
			} 
			// Ability use never happens after death because bit 131072 blocks it.
			if (((flags & 512) != 0) && ((stateFlags & 131072) == 0)) {
				stateFlags |= 256;
				tryUseAbility(rnd);
			} 
			if ((stateFlags & 16) != 0) {
				if (((flags & 8) != 0) && applyMove()) {
				} 
				stateFlags |= 128;
			} 
			// The timer cycles: ticks 1 to 399 do nothing, 400 forces state 24 (unless in state 1)
			// and clears the alert bits, 401 to 464 keep bit 4194304 set, and 465 resets it to 0
			// and requests the map track.
			if (((extraFlags & 131072) != 0) && ((stateFlags & 131072) == 0)) {
				if (GameEngine.eventTimer >= 400) {
					if (GameEngine.eventTimer == 400) {
						if (aiState != 1) {
							aiState = 24;
						} 
						stateFlags &= ~(1048576 | 128 | 32 | 16);
						stateFlags |= 4194304;
					} else if (GameEngine.eventTimer <= 464) {
						stateFlags &= ~(1048576 | 128 | 32);
						stateFlags |= 4194304;
					} else {
						GameEngine.eventTimer = 0;
						GameEngine.requestTrack(TileMap.mapMusic, 6);
						stateFlags &= ~4194304;
					} 
				} 
				GameEngine.eventTimer++;
			} 
			int cx;
			int cy;
			// Cases that return 0 skip the rest of the tick, including the AI block below; cases
			// that break go on to it.
			switch (aiState) {
				case 4: {
						updateAnimation();
						if (Actor.isAnimationDone(this)) {
							aiState = 2;
							updateAnimation();
						} 
					}
					break;
				case 5: {
						updateAnimation();
						if (Actor.isAnimationDone(this)) {
							aiState = 2;
							updateAnimation();
						} else if (Actor.isActionFrame(this)) {
							// Each spawn point of the current frame, given in pixels, becomes one
							// child in world fixed point.
							if (Actor.getSpawnPointCount(this) != 0) {
								for (int k = 0; k < Actor.getSpawnPointCount(this); k++) {
									spawnChild((Actor.getSpawnPointX(this, k) << 8) + x, (Actor.getSpawnPointY(this, k) << 8) + y);
								} 
							} 
						} 
					}
					break;
				case 6: {
						updateAnimation();
						if (Actor.isAnimationDone(this)) {
							aiState = 2;
							updateAnimation();
						} else if (Actor.isActionFrame(this)) {
							spawnMinion();
						} 
					}
					break;
				case 8: {
						if (Actor.isAnimationDone(this)) {
							resetState();
						} 
					}
					break;
				case 9: {
						timer--;
						// Packs pixel x into the high 16 bits and y into the low 16; x 100 and y
						// 50 give 6553650.
						GameEngine.itemPopupPos = ((x >> 8) << 16) + ((y >> 8) & 65535);
						if (timer <= 0) {
							GameEngine.setFreeze(false, 0, false);
							GameEngine.itemPopupValue = -1;
							resetState();
						} 
						return 0;
					} 
				// Accelerates by 512 per tick toward a point 48 pixels (12288) above the player,
				// then holds in state 9 for 8 ticks.
				case 10: {
						if ((GameEngine.player.stateFlags & 2) == 0) {
							GameEngine.setFreeze(true, -1, true);
							stateFlags &= ~2;
						} 
						cx = GameEngine.player.x;
						cy = GameEngine.player.y - 12288;
						velX += 512;
						moveToward(cx, cy, velX);
						GameEngine.itemPopupPos = ((x >> 8) << 16) + ((y >> 8) & 65535);
						if (y <= cy) {
							aiState = 9;
							timer = 8;
						} 
						depth = 1028;
						return 0;
					} 
				// Also writes the pixel position into this actor's spawn slot, so the step is
				// recorded there; after four substeps beginAction picks the next state.
				case 12: {
						x += moveX;
						y += moveY;
						GameEngine.spawnX[slotIndex] = (short)(x >> 8);
						GameEngine.spawnY[slotIndex] = (short)(y >> 8);
						stepCount--;
						if (stepCount <= 0) {
							stepCount = 0;
							beginAction();
						} 
						depth = TileMap.depthAt(0, y >> 8);
						return 0;
					} 
				// Runs for timeout ticks (64 when set by state 21) with random effects inside the
				// body or attack box, then records the kill and resumes play.
				case 13: {
						GameEngine.shakeScreen();
						GameEngine.player.stateFlags |= 2 | 32;
						animCounter++;
						if (animCounter >= timeout) {
							GameEngine.setFreeze(false, 0, false);
							GameEngine.recordKill(-1, this);
							GameEngine.gameFlags &= ~512;
							GameEngine.player.stateFlags &= ~(2 | 32);
							GameEngine.gameFlags |= 4096;
							setIdle(false, false);
							if (spriteIndex == 10) {
								GameEngine.triggerEvent(343);
								GameEngine.requestTrack(TileMap.mapMusic, 6);
							} else if ((flags & 2) != 0) {
								GameEngine.openAllChests();
							} 
						} else {
							updateAnimation();
							int ex;
							int ey;
							if (bbox[0] != bbox[2]) {
								ex = x + TileMap.randomRange(bbox[0], bbox[2]) >> 8;
								ey = y + TileMap.randomRange(bbox[1], bbox[3]) >> 8;
							} else {
								ex = x + TileMap.randomRange(bbox[8], bbox[10]) >> 8;
								ey = y + TileMap.randomRange(bbox[9], bbox[11]) >> 8;
							} 
							GameEngine.spawnEffect(ex, ey, 2, 0, 0, 1, 0);
						} 
						return 0;
					} 
				// The child ends when its animation is done or when it reaches its target at the
				// speed in bits 8 to 13; the owner (id in bits 26 to 31) then has its count
				// lowered.
				case 14: {
						if (Actor.isAnimationDone(this)) {
							for (int k = 0; k < 16; k++) {
								Actor2 other = (Actor2)GameEngine.actors[1 + k];
								if (other.id == (packedSpawn >> 26 & 63)) {
									other.spawnCount--;
									break;
								} 
							} 
							resetState();
						} 
						if ((((packedSpawn >> 8) & 63) != 0) && moveToward(moveX, moveY, (((packedSpawn >> 8) & 63) << 8))) {
							GameEngine.spawnEffect(x >> 8, y >> 8, 2, 92, 0, 4, 0);
							resetState();
							for (int k = 0; k < 16; k++) {
								Actor2 other = (Actor2)GameEngine.actors[1 + k];
								if (other.id == (packedSpawn >> 26 & 63)) {
									other.spawnCount--;
									break;
								} 
							} 
						} 
						depth = 1028;
						return 0;
					} 
				case 17: {
						if (Actor.isAnimationDone(this)) {
							resetState();
						} 
					}
					break;
				// With extraFlags bit 2097152 the actor sinks while fallSpeed drops by 512 per
				// tick; from 4608 it moves 512 × 45 = 23040, that is 90 pixels, before it stops.
				case 19: {
						animCounter++;
						if (animCounter >= timeout >> 1) {
							GameEngine.recordKill(-1, this);
							GameEngine.gameFlags &= ~512;
							GameEngine.player.stateFlags &= ~(2 | 32);
							GameEngine.gameFlags |= 4096;
							setIdle(false, false);
						} else {
							int ex = x + TileMap.randomRange(bbox[8], bbox[10]) >> 8;
							int ey = y + TileMap.randomRange(bbox[9], bbox[11]) >> 8;
							int sound;
							if ((extraFlags & 2097152) != 0) {
								y += fallSpeed;
								fallSpeed -= 512;
								if (fallSpeed < 0) {
									fallSpeed = 0;
								} 
								sound = 92;
							} else {
								sound = 0;
							} 
							GameEngine.spawnEffect(ex, ey, 2, sound, 0, 4, 0);
						} 
						return 0;
					} 
				// Slides back toward the grid by velX and velY unless bit 16 of the blocked sides
				// is set, then snaps and waits in state 1.
				case 20: {
						collisionFlags = TileMap.blockedSides(0, (x - velX), (y - velY), (((stateFlags & 1048576) != 0) && ((extraFlags & 1) == 0)));
						if ((collisionFlags & 16) == 0) {
							x -= velX;
							y -= velY;
						}
						stepCount--;
						if (stepCount <= 0) {
							x = TileMap.snapX(0, x);
							y = TileMap.snapY(0, y);
							aiState = 1;
						} 
					}
					break;
				// Picks the death path: flags 2048 goes to state 13 (optionally killing other
				// active type 1, 10 and 11 actors), flags 262144 to state 19, extraFlags 8 waits
				// for the death animation, and the rest die at once with an effect.
				case 21: {
						velY = velX = 0;
						moveX = moveY = 0;
						updateAnimation();
						alertTimer = 0;
						stateFlags &= ~(2 | 4);
						if ((flags & 524288) != 0) {
							GameEngine.requestTrack(16, 0);
						} 
						if ((flags & 2048) != 0) {
							GameEngine.gameFlags |= 512;
							if ((extraFlags & 262144) != 0) {
								for (int k = 0; k < 16; k++) {
									Actor2 other = (Actor2)GameEngine.actors[1 + k];
									if ((other != this) && ((other.stateFlags & 8) != 0) && ((other.type == 1 || other.type == 10) || (other.type == 11))) {
										GameEngine.recordKill(-1, other);
										other.setIdle(true, false);
									} 
								} 
							} 
							GameEngine.player.stateFlags |= 2;
							Actor.setFlagBits(this, 63, 0);
							aiState = 13;
							GameEngine.setFreeze(true, -1, true);
							stateFlags &= ~(2 | 4);
							timer = 0;
							animCounter = 1;
							timeout = 64;
							stateFlags |= 4;
						} else if ((flags & 262144) != 0) {
							Actor.setFlagBits(this, 63, 0);
							aiState = 19;
							timer = 0;
							animCounter = 1;
							timeout = 64;
							fallSpeed = 4608;
						} else if (((extraFlags & 8) != 0) && Actor.isAnimationDone(this)) {
							setIdle(false, false);
						} else if ((extraFlags & 8) == 0) {
							GameEngine.recordKill(-1, this);
							setIdle(true, false);
						} 
						return 0;
					} 
			} 
			
			// Overlap between the player's body box and this actor's box 4 to 7 hands control to
			// player.interact and ends the tick.
			if (((flags & 32768) != 0) && (bbox[4] != bbox[6]) && (GameEngine.player.x + GameEngine.player.bbox[2] >= x + bbox[4]) && (GameEngine.player.y + GameEngine.player.bbox[3] >= y + bbox[5]) && (GameEngine.player.x + GameEngine.player.bbox[0] <= x + bbox[6]) && (GameEngine.player.y + GameEngine.player.bbox[1] <= y + bbox[7])) {
				GameEngine.player.interact(this);
				return 0;
			} 
			// Only type 1 actors run this AI, and not while gameFlags bit 512 is set or in state
			// 19.
			if ((type == 1) && (GameEngine.gameFlags & 512) == 0 && (aiState != 19)) {
				stateFlags &= ~256;
				if ((flags & 16) != 0) {
					// Same threshold as spawnMinion: the cooldown must pass 16 times column 6 with
					// fewer children than column 13; only a walking actor (state 2) switches to
					// state 6.
					if ((fireCooldown > (16 * (GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF))) && (spawnCount < (GameEngine.enemyData[typeIndex * 17 + 13] & 0xFF))) {
						if (aiState == 2)
							aiState = 6;
					} else {
						fireCooldown++;
					} 
				} 
				
				if (((flags & 64) != 0)
						&& (((extraFlags & 8192) == 0) || ((stateFlags & 1048576) != 0))) {
					if ((fireCooldown > (16 * (GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF))) && (spawnCount < (GameEngine.enemyData[typeIndex * 17 + 13] & 0xFF))) {
						if (aiState == 2)
							aiState = 5;
					} else {
						fireCooldown++;
					} 
				} 
				
				// States 23 and 24 play row 20, or end at once if that row is -1; 24 returns to
				// waiting and 23 to walking.
				if ((aiState == 23) || (aiState == 24)) {
					updateAnimation();
					if (Actor.isAnimationDone(this) || (GameEngine.animTable[frameOffset + 20 + dir] == -1)) {
						if (aiState == 24) {
							aiState = 1;
						} 
						if (aiState == 23) {
							aiState = 2;
						} 
					} 
				} 
				
				// warningSpot packs pixel x in the high half and y in the low half; both are
				// turned back into fixed point for canSee.
				if ((GameEngine.player.stateFlags & 16384) != 0 && (GameEngine.player.warningSpot != 0) && ((extraFlags & 2048) != 0)
						&& GameEngine.canSee(this, 3, 8, facing, (GameEngine.player.warningSpot >> 16) << 8, (short)GameEngine.player.warningSpot << 8))
					stateFlags |= 128;

				if ((GameEngine.player.aiState != 3)
						&& ((GameEngine.player.stateFlags & (1024 | 2048)) == 0 || ((GameEngine.player.stateFlags & 512) != 0))) {
					int dx = MathUtil.abs((x >> 8) - (GameEngine.player.x >> 8));
					int dy = MathUtil.abs((y >> 8) - (GameEngine.player.y >> 8));
					// Sight radius in pixels from column 2, compared squared; with 40, dx 30 and
					// dy 20 give 1300 < 1600, so the player is in range.
					if ((dx * dx + dy * dy) < ((GameEngine.enemyData[typeIndex * 17 + 2] & 0xFF) *
							(GameEngine.enemyData[typeIndex * 17 + 2] & 0xFF))) {
						// Without a detection box the actor relies on player bit 4096 or canSee;
						// with one, overlap sets both 128 and 256.
						if (bbox[4] == bbox[6]) {
							if ((GameEngine.player.stateFlags & 4096) != 0) {
								stateFlags |= 128;
							}
							if ((GameEngine.player.stateFlags & 512) == 0
									&& (extraFlags & 2048) != 0
									&& (GameEngine.canSee(this, 3, 8, facing, GameEngine.player.x, GameEngine.player.y))) {
								stateFlags |= 128;
							}
						} else if ((GameEngine.player.x + GameEngine.player.bbox[2] >= x + bbox[4])
								&& (GameEngine.player.y + GameEngine.player.bbox[3] >= y + bbox[5])
								&& (GameEngine.player.x + GameEngine.player.bbox[0] <= x + bbox[6])
								&& (GameEngine.player.y + GameEngine.player.bbox[1] <= y + bbox[7])) {
							stateFlags |= 128 | 256;
						}
						if ((GameEngine.player.stateFlags & 512) != 0
								&& (dx * dx + dy * dy) < ((GameEngine.enemyData[typeIndex * 17 + 3] & 0xFF) *
										(GameEngine.enemyData[typeIndex * 17 + 3] & 0xFF))) {
							stateFlags |= 256;
						}
					}
				}
				
				// Turns the first alert (bit 128) into the chase bit 32 exactly once.
				if (((stateFlags & 128) != 0) && ((stateFlags & 32) == 0)) {
					stateFlags |= 32;
					updateAnimation();
					if (((flags & 134217728) != 0) && (GameEngine.countFlaggedActors() == 0)) {
						GameEngine.freezeAll();
						GameEngine.requestTrack(TileMap.mapMusic, 6);
					} 
				} 
				
				// A turn takes two waits of column 16 ticks: the first chooseDirection call only
				// sets bit 2097152 and returns, the call after the first wait changes facing and
				// this branch shows the standing frame, and after the second wait an unchanged
				// facing leaves bit 2097152 clear and sends the actor to state 2.
				if (aiState == 15) {
					if ((stateFlags & 1048576) != 0) {
						aiState = 2;
						stateFlags &= ~2097152;
					} else {
						timer--;
						if (timer <= 0) {
							chooseDirection(facing);
							if ((stateFlags & 2097152) != 0) {
								setOrientation(dirBit, (byte)GameEngine.animTable[animOffset + facing]);
								setAnimation(GameEngine.animTable[frameOffset + 0 + facing]);
								stateFlags &= ~2097152;
								timer = GameEngine.enemyData[typeIndex * 17 + 16] & 0xFF;
							} else {
								aiState = 2;
							} 
						} 
					} 
				} 
				
				// Bit 1048576 keeps this from firing again, so the state 23 animation plays once
				// per chase.
				if (((stateFlags & 32) != 0) && ((extraFlags & 32768) == 0) && ((stateFlags & 1048576) == 0)) {
					aiState = 23;
					stateFlags |= 1048576;
				} 
				
				// Only actors with flags bit 4 leave waiting here; setting bit 16384 makes later
				// beginAction calls go straight to walking.
				if (aiState == 1) {
					timer--;
					if ((timer <= 0) && ((flags & 4) != 0)) {
						if (((extraFlags & 65536) == 0) || ((stateFlags & 1048576) != 0)) {
							stateFlags |= 16384;
							aiState = 2;
						} 
					} 
					updateAnimation();
				} else if (aiState == 2) {
					if ((stateFlags & 16) == 0) {
						int dx = 0;
						int dy = 0;
						if (alertTimer > 0) {
							velX = velY = 0;
						} else {
							// Speed is column 2 of the flag table times 1.5, and three times that
							// while chasing; 256 becomes 384, then 1152.
							velX = GameEngine.enemyFlagTable[typeIndex * 5 + 2];
							velX += velX >> 1;
							velY = velX;
						}
						
						if ((stateFlags & 32) != 0 && ((extraFlags & 4194304) == 0)) {
							velX += velX << 1;
							velY += velY << 1;
						}
						remainX = (remainX - velX);
						remainY = (remainY - velY);
						if ((dirBit & 1) != 0) {
							dy = (-velY);
						} else if ((dirBit & 4) != 0) {
							dy = velY;
						} 
						if ((dirBit & 8) != 0) {
							dx = (-velX);
						} else if ((dirBit & 2) != 0) {
							dx = velX;
						} 
						
						// Walking continues while both remaining distances are non-negative;
						// otherwise the tile segment has ended.
						if (remainX >= 0 && remainY >= 0) {
							// pull back toward the tile centre while walking
							if ((dirBit & 5) != 0) {
								int dd = x - TileMap.snapX(0, x);
								if (dd > 0) {
									dx -= 128;
								} else if (dd < 0) {
									dx += 128;
								} 
							} 
							if ((dirBit & 10) != 0) {
								int dd = y - TileMap.snapY(0, y);
								if (dd > 0) {
									dy -= 128;
								} else if (dd < 0) {
									dy += 128;
								} 
							} 
							
							// extraFlags bit 4096 ignores both collision and the map bounds clamp.
							if ((extraFlags & 4096) == 0)
								collisionFlags = TileMap.blockedSides(0, (x + dx), (y + dy), (((stateFlags & 1048576) != 0) && ((extraFlags & 1) == 0)));
							else
								collisionFlags = 0;
							if ((collisionFlags & 16) == 0) {
								x += dx;
								y += dy;
							} 
							if ((extraFlags & 4096) == 0) {
								if (x < 0) {
									x = 0;
								} else if (x > (TileMap.metrics[4] << 8)) {
									x = (TileMap.metrics[4] << 8);
								} 
								if (y < 0) {
									y = 0;
								} else if (y > (TileMap.metrics[5] << 8)) {
									y = (TileMap.metrics[5] << 8);
								} 
							} 
						} else {
							// At the end of a segment a new direction is chosen while still
							// walking, and a random pause in state 1 may start first.
							remainY = remainX = 0;
							 if (((stateFlags & 32) == 0) || ((flags & 64) != 0)) {
								stepCount++;
								if (stepCount <= 0) {
									stepCount = TileMap.randomRange(2, 12);
									timer = TileMap.randomRange(0, 16);
									aiState = 1;
								} 
							} 
							 if (aiState == 2) {
								chooseDirection(facing);
							} 
						} 
					} 
					updateAnimation();
				} 
			} 
		} 
		return 0;
	}
	/**
	 * Counts the cooldown down; at zero it resets to 16 times column 6 and, when stateFlags bit
	 * 256 is set, picks one available ability by seed.
	 */
	public boolean tryUseAbility(int seed) {
		fireCooldown--;
		boolean used = false;
		if (fireCooldown <= 0) {
			if ((GameEngine.player.aiState == 3) || (((GameEngine.player.stateFlags & 1024) != 0) && ((GameEngine.player.stateFlags & 512) == 0))) {
				return false;
			} 
			fireCooldown = (16 * (GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF));
			if ((stateFlags & 256) != 0) {
				int bits = 0;
				int bitShift = 0;
				int count = 0;
				boolean canUse = GameEngine.hasFreeActor();
				// each available ability takes one byte of bits; seed picks one of them
				if (((flags & 16) != 0) && (GameEngine.countFlaggedActors() + 1 <= 6) && canUse) {
					bits = (2 << bitShift);
					bitShift += 8;
					count++;
				} 
				if (((flags & 320) != 0) && (GameEngine.countActiveOfType(10) == 0) && (GameEngine.countActiveOfType(11) == 0) && canUse) {
					bits |= (3 << bitShift);
					bitShift += 8;
					count++;
				} 
				if ((flags & 512) != 0) {
					bits |= (1 << bitShift);
					bitShift += 8;
					count++;
				} 
				if (count > 0) {
					used = true;
					// Example: flags 16 and 512 available give bits 2 | (1 << 8) = 258 and count
					// 2; seed 5 picks byte 1, which is case 1, state 4.
					switch ((bits >> ((seed % count) << 3)) & 255) {
						case 1:
							if (GameEngine.animTable[frameOffset + 12 + facing] != -1) {
								aiState = 4;
							} 
							break;
						case 2:
							if (GameEngine.animTable[frameOffset + 16 + facing] != -1) {
								aiState = 6;
							} 
							break;
						case 3:
							if (GameEngine.animTable[frameOffset + 16 + facing] != -1) {
								aiState = 5;
							} 
							break;
					} 
					updateAnimation();
				} else {
					// With nothing available the cooldown restarts at column 6 only, not 16 times
					// it, so the next try comes sooner.
					fireCooldown = GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF;
				} 
			} 
		} 
		return used;
	}
	public void spawnChild(int x, int y) {
		byte b = GameEngine.enemyData[typeIndex * 17 + 7];
		// Column 7 of -1 means the type has no child.
		if ((b != -1) && (spawnCount < (GameEngine.enemyData[typeIndex * 17 + 13] & 0xFF))) {
			// Packed layout: bits 0-7 table byte, 8-13 speed, 14-19 damage, 20-25 type index,
			// 26-31 owner id. Each 6-bit field is masked, so values above 63 wrap.
			GameEngine.spawnActor(x, y, 11, ((b & 255) | ((GameEngine.enemyData[typeIndex * 17 + 9] & 63) << 8) | ((GameEngine.enemyData[typeIndex * 17 + 10] & 63) << 14) | ((typeIndex & 63) << 20) | ((id & 63) << 26)), 1028, 1028, 0);
			// Example: table byte 5, speed 3, damage 2, type 7 and owner 4 pack to 275809029; ids
			// of 32 or more set bit 31, but each field is read back masked.
			spawnCount++;
		} 
		// The count-up restarts even when nothing was spawned.
		fireCooldown = 0;
	}
	/**
	 * Offset from columns 14 and 15 in pixels, mirrored when transform bit 2 is set, plus the body
	 * centre for type 1; x is kept inside the map width.
	 */
	public void spawnMinion() {
		if (GameEngine.countFlaggedActors() < 6) {
			int mx = GameEngine.enemyData[typeIndex * 17 + 14];
			int my = GameEngine.enemyData[typeIndex * 17 + 15];
			if ((transform & 2) != 0)
				mx = (-mx);
			mx <<= 8;
			my <<= 8;
			if (type == 1) {
				mx += (bbox[0] + bbox[2]) >> 1;
				my += (bbox[1] + bbox[3]) >> 1;
			} 
			mx += x;
			my += y;
			if (mx < 0)
				mx = 0;
			else if (mx >= (TileMap.metrics[4] << 8))
				mx = ((TileMap.metrics[4] - 1) << 8);
			if ((fireCooldown > (16 * (GameEngine.enemyData[typeIndex * 17 + 6] & 0xFF))) && (spawnCount < (GameEngine.enemyData[typeIndex * 17 + 13] & 0xFF))) {
				GameEngine.spawnActor(mx, my, 1, typeIndex, -1, slotIndex, 1);
				spawnCount++;
			} 
		} 
		fireCooldown = 0;
	}
	/**
	 * Direction from this actor toward the point; ties go horizontal, e.g. dx -300 and dy 200
	 * return 1.
	 */
	public int directionTo(int tx, int ty) {
		int dx = x - tx;
		int dy = y - ty;
		if (Math.abs(dx) < Math.abs(dy)) {
			if (dy > 0) {
				return 0;
			} 
			return 2;
		} 
		if (dx > 0) {
			return 3;
		} 
		return 1;
	}
	/**
	 * Maps aiState to an animation row (walking 4, state 4 uses 12, states 5, 6 and 24 use 16,
	 * state 23 uses 20), falling back to row 0 when the entry is -1.
	 */
	public void updateAnimation() {
		int spriteFacing = 0;
		int frame = 0;
		switch (aiState) {
			case 2: 
			case 20: frame = 4; break;
			case 4: frame = 12; break;
			case 5:
			case 6: frame = 16; break;
			case 13:
			case 19:
			case 21:
				if ((extraFlags & 8) != 0) 
					frame = (114 + killerWeapon) * 4 - frameOffset;
				else 
					frame = 8; 
				break;
			case 14: frame = 0; break;
			case 23: frame = 20; break;
			case 24: frame = 16; break;
		} 
		// Stunned actors with flags bit 8 recover after four calls and go back to state 1 (state 2
		// with extraFlags bit 1048576); the others show row 8 until it finishes.
		if (((stateFlags & 16) != 0) && ((stateFlags & 131072) == 0)) {
			if ((flags & 8) != 0) {
				if (waitTicks >= 4) {
					stateFlags &= ~16;
					aiState = 1;
					if ((extraFlags & 1048576) != 0)
						aiState = 2;
					timer = 4;
					moveY = moveX = 0;
					waitTicks = 0;
				} else {
					waitTicks++;
				} 
			} else {
				if ((aiState != 23) && (aiState != 24)) {
					frame = 8;
					if (Actor.isAnimationDone(this))
						stateFlags &= ~16;
				} 
			} 
		} 
		if ((typeIndex == 3) && (alertTimer <= 0)) {
			stateFlags &= ~16;
		} 
		if (((stateFlags & 32) != 0) && ((flags & 64) == 0) && ((flags & 536870912) == 0)) {
			spriteFacing = facing;
		} else if ((flags & 536870912) != 0) {
			spriteFacing = 1;
		} else {
			spriteFacing = facing;
		} 
		short sprite = GameEngine.animTable[frameOffset + frame + spriteFacing];
		if (sprite == -1) {
			sprite = GameEngine.animTable[frameOffset + 0 + spriteFacing];
		} 
		// The animation is restarted only when the sprite or orientation changes, so repeated
		// calls do not reset it.
		if ((Actor.getAnimation(this) != sprite) || (this.transform != GameEngine.animTable[animOffset + spriteFacing])) {
			setOrientation(dirBit, (byte) GameEngine.animTable[animOffset + spriteFacing]);
			setAnimation(sprite);
		} 
	}
	/**
	 * In chase mode it steers toward the player's cell through the pathBits queue; otherwise it
	 * takes the first unblocked of four directions from the directionTable row of preferred.
	 */
	public void chooseDirection(int preferred) {
			int offIdx = preferred * 4;
			int c0 = 0;
			int c1 = 0;
			int c2 = 0;
			int c3 = 0;
			int newFacing = -1;
			int blockMask;
			if ((extraFlags & 4096) == 0)
				blockMask = TileMap.blockedSides(0, x, y, ((stateFlags & 32) != 0) && ((extraFlags & 1) == 0));
			else
				blockMask = 0;
			stateFlags &= ~64;
			if ((extraFlags & 4096) != 0)
				newFacing = facing;
			else {
				if (((stateFlags & 32) != 0) && ((extraFlags & 4194304) == 0)) {
					// chase the player; pathBits keeps a queue of directions still to try
					int tgtCellX = (GameEngine.player.x >> 8) / TileMap.metrics[6];
					// Cells are pixel coordinates divided by the tile size in metrics[6] and
					// metrics[7].
					int tgtCellY = (GameEngine.player.y >> 8) / TileMap.metrics[7];
					int tileX = TileMap.snapX(0, x);
					int tileY = TileMap.snapY(0, y);
					if (tileX != lastTileX || tileY != lastTileY) {
						prevTileX = lastTileX;
						prevTileY = lastTileY;
						lastTileX = tileX;
						lastTileY = tileY;
					}
					int myCellX = (x >> 8) / TileMap.metrics[6];
					int myCellY = (y >> 8) / TileMap.metrics[7];
					int ddx = MathUtil.abs(myCellX - tgtCellX);
					int ddy = MathUtil.abs(myCellY - tgtCellY);
					if (ddx == 0 && ddy == 0)
						newFacing = directionTo(GameEngine.player.x, GameEngine.player.y);
					else {
						// A single queued vertical move is dropped once the rows match, and a
						// horizontal one once the columns match, so the queue refills below.
						if (pathBitCount == 8) {
							int low = pathBits & 255;
							if (low == 2 || low == 0) {
								if (ddy == 0) {
									pathBits >>= 8;
									pathBitCount -= 8;
								}
							} else if (ddx == 0) {
								pathBits >>= 8;
								pathBitCount -= 8;
							}
						}				
						
						if (pathBitCount <= 8)
						{
							// The larger gap picks the axis, and equal gaps go vertical; ddx 3 and
							// ddy 1 give a horizontal move.
							if (ddx != 0 && (ddy == 0 || ddy < ddx))
							{
								pathBits = ((myCellX < tgtCellX) ? 1 : 3);
							}
							else
							{
								pathBits = ((myCellY < tgtCellY) ? 2 : 0);
							}
							pathBitCount = 8;
						}
						
						boolean found;
						int pick;
						do
						{
							found = false;
							pick = pathBits & 255;
							int cxTry = lastTileX;
							int cyTry = lastTileY;
							switch (pick)
							{
								case 0:
									// Neighbour positions are taken 36 pixels away in the chosen
									// direction.
									cyTry = cyTry - 36 * 256;
									break;
								case 1:
									cxTry = cxTry + 36 * 256;
									break;
								case 2:
									cyTry = cyTry + 36 * 256;
									break;
								case 3:
									cxTry = cxTry - 36 * 256;
									break;
							}
							// A blocked choice, or one leading back to the previous tile, pushes a
							// fallback: first across toward the target, then the reverse, then
							// across away from it.
							if((blockMask & (1 << pick)) != 0 || (cxTry == prevTileX && cyTry == prevTileY))
							{
								pathBits = pathBits << 8;
								switch (pathBitCount)
								{
									case 8:
										if (pick == 0 || pick == 2)
										{
											pick = ((tgtCellX - myCellX < 0) ? 3 : 1);
										}
										else
										{
											pick = ((tgtCellY - myCellY < 0) ? 0 : 2);
										}
										break;
									case 16:
										switch (pick)
										{
											case 0:
												pick = 2;
												break;
											case 1:
												pick = 3;
												break;
											case 2:
												pick = 0;
												break;
											case 3:
												pick = 1;
												break;
										}
										break;
									case 24:
										if (pick == 0 || pick == 2)
										{
											pick = ((tgtCellX - myCellX < 0) ? 1 : 3);
										}
										else
										{
											pick = ((tgtCellY - myCellY < 0) ? 2 : 0);
										}
										break;
									// After four entries it gives up: the queue length becomes
									// zero, the current tile becomes the one to avoid, and the
									// last choice is returned.
									case 32:
										prevTileX = lastTileX;
										prevTileY = lastTileY;
										pathBitCount = -8;
										found = true;
										break;
								}
								pathBitCount += 8;
								pathBits = (pathBits | pick);
							}
							else
							{
								// While on a fallback, the earlier queued direction is taken again
								// as soon as it is open.
								if (pathBitCount > 8)
								{
									int alt = (pathBits >> 8) & 255;
									int axTry = lastTileX + (alt == 1 ? 36 * 256 : alt == 3 ? -36 * 256 : 0);
									int ayTry = lastTileY + (alt == 2 ? 36 * 256 : alt == 0 ? -36 * 256 : 0);
									if ((blockMask & (1 << alt)) == 0 && (axTry != prevTileX || ayTry != prevTileY))
									{
										pick = alt;
										pathBits = pathBits >> 8;
										pathBitCount = pathBitCount - 8;
									}
									found = true;
								}
								else
								{
									found = true;
								}
							}
						} while (!found);
						newFacing = pick;
					}
				} else {
					int turn = 0;
					c0 = GameEngine.directionTable[offIdx + (0 + turn) % 4];
					c1 = GameEngine.directionTable[offIdx + (1 + turn) % 4];
					c2 = GameEngine.directionTable[offIdx + (2 + turn) % 4];
					c3 = GameEngine.directionTable[offIdx + (3 + turn) % 4];
					if ((blockMask & (1 << c0)) == 0) {
						newFacing = c0;
					} else if ((blockMask & (1 << c1)) == 0) {
						newFacing = c1;
					} else if ((blockMask & (1 << c2)) == 0) {
						newFacing = c2;
					} else if ((blockMask & (1 << c3)) == 0) {
						newFacing = c3;
					} else {
						newFacing = -1;
					} 
				} 
			}
			
			// Each new segment is one tile on both axes.
			remainY = (TileMap.metrics[7] << 8);
			remainX = (TileMap.metrics[6] << 8);
			// With every direction blocked, bit 64 is set and the actor waits a random 0 to 16
			// ticks in state 1.
			if (newFacing == -1) {
				stateFlags |= 64;
				remainY = remainX = 0;
				dir = facing;
				aiState = 1;
				timer = TileMap.randomRange(0, 16);
				stepCount = TileMap.randomRange(2, 12);
			} else {
				// Changing facing outside chase (bits 128 and 1048576 clear) with the timer run
				// out goes through the state 15 turning pause instead.
				if ((newFacing != facing) && ((stateFlags & 1048704) == 0) && ((extraFlags & 4096) == 0) && (timer <= 0)) {
					aiState = 15;
					timer = GameEngine.enemyData[typeIndex * 17 + 16] & 255;
					if ((stateFlags & 2097152) == 0) {
						stateFlags |= 2097152;
						return;
					} 
				} 
				facing = newFacing;
				dirBit = (byte)(1 << newFacing);
			} 
	}
	/**
	 * Applies knockback, first clamped to ±5120 and then decayed by 768 per call on one axis, x
	 * first; once the magnitude falls under 256 it stays at 256. From 1000 it becomes 256.
	 */
	public boolean applyMove() {
		int nx = 0;
		int ny = 0;
		boolean blocked = false;
		velY = velX = 0;
		if (moveX >= 5120) {
			moveX = 5120;
		} else if (moveX <= -5120) {
			moveX = -5120;
		} 
		if (moveY >= 5120) {
			moveY = 5120;
		} else if (moveY <= -5120) {
			moveY = -5120;
		} 
		if (Math.abs(moveX) > 256) {
			moveX -= ((moveX > 0) ? 768 : -768);
			if (Math.abs(moveX) < 256) {
				moveX = (moveX > 0) ? 256 : -256;
			} 
		} else if (Math.abs(moveY) > 256) {
			moveY -= ((moveY > 0) ? 768 : -768);
			if (Math.abs(moveY) < 256) {
				moveY = (moveY > 0) ? 256 : -256;
			} 
		} 
		nx = x + moveX;
		ny = y + moveY;
		if (moveX != 0) {
			// Tiles 1 and 2 always block, tile 3 blocks unless bit 1048576 is set, and flags bit
			// 268435456 keeps the actor within half a view of the player on x and within the view
			// height on y.
			if ((TileMap.tileAt(0, nx, ny) == 1) || (TileMap.tileAt(0, nx, ny) == 2) || ((TileMap.tileAt(0, nx, ny) == 3) && ((stateFlags & 1048576) == 0)) || ((nx <= (GameEngine.player.x - (((TileMap.viewWidth << 8) >> 1) - GameEngine.player.offsetX))) && ((flags & 268435456) != 0)) || ((nx >= (GameEngine.player.x + (((TileMap.viewWidth << 8) >> 1) + GameEngine.player.offsetX))) && ((flags & 268435456) != 0))) {
				nx = x;
			} 
		} 
		if (moveY != 0) {
			if ((TileMap.tileAt(0, nx, ny) == 1) || (TileMap.tileAt(0, nx, ny) == 2) || ((TileMap.tileAt(0, nx, ny) == 3) && ((stateFlags & 1048576) == 0)) || ((ny >= (TileMap.viewHeight << 8)) && ((flags & 268435456) != 0)) || ((ny <= 0) && ((flags & 268435456) != 0))) {
				ny = y;
			} 
		} 
		// Kept inside the map, with the last pixel column and row as the upper limits.
		if (nx < 0) {
			nx = 0;
		} else if (nx >= (TileMap.metrics[4] << 8)) {
			nx = ((TileMap.metrics[4] - 1) << 8);
		} 
		if (ny < 0) {
			ny = 0;
		} else if (ny >= (TileMap.metrics[5] << 8)) {
			ny = ((TileMap.metrics[5] - 1) << 8);
		} 

		int sides;
		if ((extraFlags & 4096) == 0)
			sides = TileMap.blockedSides(0, nx, ny, ((stateFlags & 1048576) != 0) && ((extraFlags & 1) == 0));
		else
			sides = 0;
		if ((sides & 16) != 0) {
			return blocked;
		} 
		x = nx;
		y = ny;
		return blocked;
	}
	/**
	 * Moves toward the point and returns true on arrival: within one pixel on both axes it snaps,
	 * and with one axis already aligned it moves the other by at most half the speed.
	 */
	public boolean moveToward(int tx, int ty, int speed) {
		int px = x;
		int py = y;
		int dx = tx - px;
		int dy = ty - py;
		int newX = x;
		int newY = y;
		boolean arrived = false;
		int stepX = (dx < 0) ? -1 : 1;
		int stepY = (dy < 0) ? -1 : 1;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		if ((absX <= 256) && (absY <= 256)) {
			x = tx;
			y = ty;
			return true;
		} 
		if (absX < 256) {
			int dist = Math.min(absY, speed >> 1);
			if (absY != 0) {
				py += (dist * stepY);
			} 
			newY = py;
		} else if (absY < 256) {
			int dist = Math.min(absX, speed >> 1);
			if (absX != 0) {
				px += (dist * stepX);
			} 
			newX = px;
		} else {
			// Bresenham steps, limited by speed
			int horiz = (px > tx) ? -256 : 256;
			int vert = (py > ty) ? -256 : 256;
			int steps = speed >> 8;
			if (absX >= absY) {
				int e0 = absY << 1;
				int e1 = e0 - (absX << 1);
				int e2 = e0 - absX;
				for (; (absX >= 0) && (steps > 0); absX--) {
					px = newX;
					py = newY;
					newX += horiz;
					steps--;
					if (e2 > 0) {
						newY += vert;
						steps--;
						e2 += e1;
					} else {
						e2 += e0;
					} 
				} 
				// Arrival is counted once the major axis reaches or passes the target; touching a
				// map edge also counts.
				if (horiz > 0) {
					if (px >= tx) {
						arrived = true;
						py = ty;
					} 
				} else if (px <= tx) {
					arrived = true;
					py = ty;
				} 
			} else {
				int e0 = absX << 1;
				int e1 = e0 - (absY << 1);
				int e2 = e0 - absY;
				for (; (absY >= 0) && (steps > 0); absY--) {
					px = newX;
					py = newY;
					newY += vert;
					steps--;
					if (e2 > 0) {
						newX += horiz;
						steps--;
						e2 += e1;
					} else {
						e2 += e0;
					} 
				} 
				if (vert > 0) {
					if (py >= ty) {
						arrived = true;
						px = tx;
					} 
				} else if (py <= ty) {
					arrived = true;
					px = tx;
				} 
			}
		} 
		if (px <= 0) {
			arrived = true;
		} else if (px >= (TileMap.metrics[4] << 8)) {
			arrived = true;
		} 
		if (py <= 0) {
			arrived = true;
		} else if (py >= (TileMap.metrics[5] << 8)) {
			arrived = true;
		} 
		if (absX >= absY) {
			facing = (tx - px < 0) ? 3 : 1;
		} else {
			facing = (ty - py < 0) ? 0 : 2;
		} 
		x = newX;
		y = newY;
		updateDepth();
		return arrived;
	}
	/**
	 * State 14 children sort by their attack box centre on screen, flags bit 1048576 puts the
	 * actor at fixed depth 1028, and all others sort by pixel y.
	 */
	public int updateDepth() {
		if (aiState == 14) {
			depth = TileMap.depthAt(0, (TileMap.viewY + ((((bbox[9] + bbox[11]) >> 1) + screenY) >> 8)));
		} else if ((flags & 1048576) != 0) {
			depth = 1028;
		} else {
			depth = TileMap.depthAt(0, (y >> 8));
		} 
		return depth;
	}
	public void paint(Graphics graphics) {
		if ((stateFlags & 8) == 0) {
			return;
		} 
		// The marker is drawn 10 pixels left and 4 up from the attack box centre, for living
		// actors and for type 2.
		if (((flags & 131072) != 0) && ((type == 2) || (hp > 0))) {
			int ix = ((TileMap.viewX + ((((bbox[8] + bbox[10]) >> 1) + screenX) >> 8)) - 10);
			int iy = ((TileMap.viewY + ((((bbox[9] + bbox[11]) >> 1) + screenY) >> 8)) - 4);
			graphics.drawImage(GameEngine.hudImages[0].images[0], (ix + GameEngine.shakeX), (iy + GameEngine.shakeY), Graphics.TOP | Graphics.LEFT);
		} 
		// The screen shake is added only for the draw and removed afterward, so the stored offsets
		// stay the same.
		pixelOffsetX += GameEngine.shakeX;
		pixelOffsetY += GameEngine.shakeY;
		super.paint(graphics);
		pixelOffsetX -= GameEngine.shakeX;
		pixelOffsetY -= GameEngine.shakeY;
	}
	public int contactDamage(int seed) {
		// A type 10 actor is used up on contact; any other actor deals weaponDamage of flag table
		// column 1.
		if (this.type == 10) {
			resetState();
			timer = 0;
			// Projectiles give the damage from bits 14-19 of their packed value.
			return (packedSpawn >> 14) & 63;
		} else {
			return GameEngine.weaponDamage(GameEngine.enemyFlagTable[typeIndex * 5 + 1], 6);
		} 
	}
	public void attackTarget(int kind) {
		// Passes the attack box (bbox 8 to 11) in world fixed point to the player's hit check.
		GameEngine.player.checkHits((x + bbox[8]), (y + bbox[9]), (x + bbox[10]), (y + bbox[11]), this, kind);
	}
}
