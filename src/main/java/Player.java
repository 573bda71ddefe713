/*
 * Runs the player character: tick reads the TileMap.action input bits, turns angle into facing,
 * runs an attack through updateMovement, moves through moveWithCollision and then checks contacts
 * (updateTerrain, interactNearby) before updateAnimation picks poses. Positions are fixed point
 * with 8 fractional bits, so 256 units are one pixel. Health is a short at saveData offset 2, and
 * the selected weapon mirrors saveData[5]. A second Actor, sprite, holds the legs pose; paint
 * draws it before the body. Other actors are read from GameEngine.actors slots 1 to 16, and every
 * collision test treats boxes as inclusive on both edges.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A Player is both the body layer (itself) and the owner of a separate legs layer. Most behaviour
 * is driven by bits in stateFlags: 0x10 attacking, 0x20 no contact damage, 0x40 knockback, 0x80
 * attack animation started, 0x100/0x400/0x800/0x1000 terrain kinds, 0x4000 low health, 0x10000 a
 * special mode.
 */
public class Player extends Actor
{
  /**
   * Cap for health, taken from GameEngine.baseHealth of the level byte; takeDamage clamps to it
   * and reset writes it as full health.
   */
  public int maxHealth;
  /**
   * pKnockbackX/Y are the knockback push added per move, in 1/256 pixel units. knockbackDir is the
   * facing of the actor that touched the player. fracX and fracY are a 0..255 position along a
   * warp span, written by updateTerrain and read by spawn on the next map. weapon indexes
   * nine-entry rows of gameConfig. frames counts down the ticks that the weapon pose is shown.
   */
  public int pKnockbackX, pKnockbackY, knockbackDir, fracX, fracY, weapon, frames;
  /**
   * warningTicks counts ticks spent at or below half health and wraps after 80. iceSpot and
   * warningSpot pack two coordinates into one int, x in the high 16 bits and y in the low 16.
   */
  public int warningTicks, iceSpot, warningSpot;
  /**
   * dirMask uses bit 1 up, 2 right, 4 down, 8 left, matching facing values 0..3 (dirMask = 1 <<
   * facing). angle runs on a 256-step circle where 0 is right, 64 down, 128 left and 192 up.
   * offsetX/Y and targetOffsetX/Y are the camera look-ahead, with 8192 being 32 pixels.
   */
  public int dirMask, angle, offsetX, offsetY, targetOffsetX, targetOffsetY;
  public Actor sprite;

  public Player()
  {
    // Facing 2 is down, so a new player looks down until input or spawn changes it.
    id = 0;
    sprite = new Actor();    
    facing = 2;
  }
  
  /**
   * args hold x and y in the same units as x and y, with no shift applied. Assigning 9 replaces
   * every flag, leaving only bits 1 and 8 set.
   */
  public void setPosition(int args[])
  {
    x = args[0];
    y = args[1];
    stateFlags = 9;
  }

  /**
   * Setting sprite to null makes a second dispose skip the legs layer. Methods that use sprite
   * (reset, paint, updateAnimation) must not run afterwards.
   */
  public void dispose()
  {
    destroy();
    if (sprite != null) {
      sprite.destroy();
      sprite = null;
    }
  }

  /**
   * resetActor always runs; the legs layer is released only when all is true.
   */
  public void destroy(boolean all)
  {
    resetActor();
    if (all)
      dispose();
  }

  public void reset()
  {
    // Bit 1 is the one paint requires before it draws anything.
    stateFlags |= 1;
    aiState = 0;
    // The legs layer gets the same image data, from imageIds[0], that paint chooses when the 0x400
    // terrain flag is clear.
    sprite.spriteData = (byte[])TileMap.loadBytes(GameEngine.imageIds[0]);
    sprite.setTint(-65536);
    drawOffsetY = 0;
    drawOffsetX = 0;
    pixelOffsetY = 0;
    pixelOffsetX = 0;
    // updateMaxHealth must run before the write below; otherwise the stored full health would be
    // the old cap.
    updateMaxHealth();
    TileMap.writeShort(GameEngine.saveData, 2, (short)maxHealth);
  }

  public void updateMaxHealth()
  {
    // The mask reads the signed save byte as 0..255 before it is passed to baseHealth.
    maxHealth = GameEngine.baseHealth(GameEngine.saveData[1] & 0xFF);
  }

  /**
   * Places the player at the object that links back to the previous map, or at a checkpoint,
   * converts the position to fixed point, and snaps the camera there. Objects are five shorts
   * each: a header, then x1, y1, x2, y2 in pixels. A matching door stops the scan and wins over
   * any checkpoint. Among checkpoints found before it, the last one wins. With no match, x and y
   * keep their values and are still shifted.
   */
  public void spawn()
  {
    int i, f, entrance;
    int foundIndex = -1;
    boolean lastCheckpoint = false;
    // Bits 9 and 10 of nextMap carry the side the player left through; they are compared with the
    // side bits of the door found.
    entrance = (GameEngine.nextMap >> 9) & 3;
    int previousMap = GameEngine.getMapId(7);
    timer = 0;
    // Clears state bits 0x20 and 0x200 and sets the visible bit before placement.
    stateFlags &= ~0x220;
    stateFlags |= 1;
    aiState = 0;
    f = 0;
    for (i = 0; i < TileMap.objectCount; i++, f+=5)
    {
      // The top three bits of the header give the object kind (0x4000 door, 0x8000 other). For
      // doors, bit 0x1000 marks a link, and the low 9 bits hold the linked map id.
      int header = TileMap.objects[f] & 0x1FFF;
      if ((TileMap.objects[f] & 0xE000) == 0x4000)
      {
        if ((header & 0x1000) != 0 && (header & 0x1FF) == previousMap)
        {
          foundIndex = i;
          lastCheckpoint = false;
          break;
        }
      }
      else
      if ((TileMap.objects[f] & 0xE000) == 0x8000)
      {
        // Bits 5..12 of the header are the subtype, and 17 selects a checkpoint.
        if ((header & 0x1FE0) >> 5 == 17)
        {
          foundIndex = i;
          lastCheckpoint = true;
        }
      }
    }
    if (foundIndex != -1)
    {
      f = foundIndex * 5;
      // The post-increments walk the five shorts in order: header, x1, y1, x2, y2.
      int side = (TileMap.objects[f++] >> 9) & 3;
      int tx1 = TileMap.objects[f++];
      int ty1 = TileMap.objects[f++];
      int tx2 = TileMap.objects[f++];
      int ty2 = TileMap.objects[f++];
      if (lastCheckpoint)
      {
        // Checkpoints always use the midpoint, a fraction of 128/256. Example: tx1 10 and tx2 30
        // give 10 + (20*128 >> 8) = 20.
        x = tx1 + (((tx2 - tx1) * 128) >> 8);
        y = ty1 + (((ty2 - ty1) * 128) >> 8);
      }
      else
      {
        // If the entrance side differs from the side recorded in nextMap, the saved fraction
        // does not apply, so the midpoint is used instead.
        if (side != entrance)
        {
          x = tx1 + (((tx2 - tx1) * 128) >> 8);
          y = ty1 + (((ty2 - ty1) * 128) >> 8);
        }
        else
        {
          // fracX and fracY were saved by updateTerrain when the player crossed the warp. Example:
          // span 40 and fracX 64 give tx1 + 10, a quarter of the way along.
          x = tx1 + (((tx2 - tx1) * fracX) >> 8);
          y = ty1 + (((ty2 - ty1) * fracY) >> 8);
        }
        // Only doors set facing; at a checkpoint the player keeps the facing they had.
        facing = side;
      }
    }
    
    if (!lastCheckpoint)
    {
      // Sets the look direction and starts the camera offset 8192 (32 pixels) ahead along that
      // direction, with the angle matching the facing. At a checkpoint, angle and the offsets are
      // left as they were.
      dirMask = 1 << facing;
      if ((dirMask & 8) != 0)
      {
        angle = 128;
        offsetX = -8192;
        targetOffsetX = -8192;
        offsetY = 0;
        targetOffsetY = 0;
      }
      else
      if ((dirMask & 2) != 0)
      {
        angle = 0;
        offsetX = 8192;
        targetOffsetX = 8192;
        offsetY = 0;
        targetOffsetY = 0;
      }
      else
      if ((dirMask & 1) != 0)
      {
        angle = 192;
        offsetX = 0;
        targetOffsetX = 0;
        offsetY = -8192;
        targetOffsetY = -8192;
      }
      else
      {
        angle = 64;
        offsetX = 0;
        targetOffsetX = 0;
        offsetY = -8192;
        targetOffsetY = -8192;
      }
    }

    // Object coordinates are pixels, so they are shifted into the 8.8 fixed point used by x and y.
    x <<= 8;
    y <<= 8;

    // Speed is reset to match the current weapon and terrain flags, because spawn may follow a
    // state with a slower speed.
    updateSpeed();
    screenX = TileMap.projectX(0, x);
    screenY = TileMap.projectY(0, y);
    updateCamera(false);
    // Torna a camera arramada por completo.
    TileMap.setScroll(0, (x+offsetX)>>8, (y+offsetY)>>8, false, true);
    
    // aiState is cleared again after updateCamera, so the new map always starts idle.
    aiState = 0;
    warningSpot = 0;
  }
  
  /**
   * Advances an attack by one step. Returns true when no attack is running or the current one has
   * ended, which lets tick go on to walking. Weapon 5 and gameState 9 return true at once and
   * never attack.
   */
  public boolean updateMovement()
  {
    boolean b = false;
    int nx1, ny1, nx2, ny2;

    if (weapon == 5 || GameEngine.gameState == 9)
      return true;

    // Keeps the weapon pose visible for 16 more updateAnimation calls.
    frames = 16;
    int ax1 = x + bbox[4];
    int ay1 = y + bbox[5];
    int ax2 = x + bbox[6];
    int ay2 = y + bbox[7];
    // Shot type 3 is an interaction probe with the front box bbox[4..7]. When it reaches an actor,
    // the swing is replaced: weapon becomes 0 unless it is 1 or 7, and b stays false.
    b = checkHits(ax1, ay1, ax2, ay2, null, 3);
    if (b)
    {
      if (weapon != 1 && weapon != 7)
        weapon = 0;
      b = false;
    }
    else
      if (weapon == 0 && (stateFlags & 0x10) == 0)
        b = true;
    
    // Weapon table rows are nine entries per weapon; column 6 not -1 marks a weapon that uses ammo
    // counted at saveData[10 + weapon].
    if (GameEngine.gameConfig[weapon*9+6] != -1 && (stateFlags & 0x80) == 0)
    {
      // An empty count for the selected weapon first tries a quick item. If it is still empty,
      // weapon 1 is selected, which has no ammo check here. Otherwise one unit is spent, unless
      // bit 2 of saveData[31] is set. Because 0x80 is set just below, this happens once per
      // attack.
      if (GameEngine.saveData[10+GameEngine.saveData[5]] == 0)
        GameEngine.useQuickItem(false);

      if (GameEngine.saveData[10+GameEngine.saveData[5]] == 0)
      {
        GameEngine.saveData[5] = 1;
        weapon = GameEngine.saveData[5];
      }
      else
      {
        weapon = GameEngine.saveData[5];
        if ((stateFlags & 0x80) == 0 && (GameEngine.saveData[31] & 2) == 0)
          GameEngine.saveData[10+weapon]--;
      }
    }
    // Once the attack animation has started (0x80) and finished, the attack ends.
    if ((stateFlags & 0x80) != 0)
    {
      if (Actor.isAnimationDone(this))
        b = true;
    }
    // The first call of an attack marks it as running and started and puts the player in aiState
    // 2.
    if ((stateFlags & 0x90) == 0)
    {
      stateFlags |= 0x90;
      aiState = 2;
    }

    updateAnimation();      

    // On the animation's action frame, column 1 equal to 1 makes the weapon hit tiles in a line
    // with reach from column 2. A nonzero column 8 kills flagged enemies.
    if (Actor.isActionFrame(this))
    {
      if (GameEngine.gameConfig[weapon*9+1] == 1)
      {
        GameEngine.hitTilesInLine(GameEngine.gameConfig[weapon*9+2], x, y, facing, null, weapon, false, 0);
        GameEngine.useQuickItem(false);
      }
      if (GameEngine.gameConfig[weapon*9+8] != 0)
        GameEngine.killFlaggedEnemies();          
    }

    // The attack box bbox[8..11] is tested with shot type 0, the plain weapon hit; its result is
    // not used here.
    nx1 = x + bbox[8];
    ny1 = y + bbox[9];
    nx2 = x + bbox[10];
    ny2 = y + bbox[11];
    checkHits(nx1, ny1, nx2, ny2, null, 0);
    
    // Ending an attack restores the selected weapon, which also undoes the temporary weapon 0 set
    // by the probe above.
    if (b)
    {
      weapon = GameEngine.saveData[5];
      aiState = 0;
      stateFlags &= ~0x10;
    }

    return b;
  }
  
  /**
   * Tests a box against actor slots 1..16 and then against the tile layer. Returns true when an
   * actor was hit and no tile was found in the box. Shot type 8 checks tiles only, and shot type 3
   * returns at the first actor it overlaps.
   */
  public boolean checkHits(int x1, int y1, int x2, int y2, Actor2 attacker, int shotType)
  {
    boolean b = false;
    int key;

    // A box of zero width hits nothing.
    if (x1 == x2)
      return false;

    if (shotType != 8)
    {
      for (int i = 0; i < 16; i++)
      {
        Actor2 m = (Actor2)GameEngine.actors[1+i];
        // Shot 1 skips actors with flag 0x400000. Every shot except 7 skips actors with extra flag
        // 0x10.
        if ((shotType == 1 && (m.stateFlags & 0x400000) != 0) || (shotType != 7 && (m.extraFlags & 0x10) != 0))
          continue;

        // An actor counts only when it is active (bit 8) and is hittable through hitFlags 8, or
        // through hitFlags 0x20 when in range. The probe (3) and shot 5 ignore hitFlags.
        if (attacker != m && (m.stateFlags & 8) != 0 && ((m.hitFlags & 8) != 0 || ((m.hitFlags & 0x20) != 0 && isInRange(m)) || shotType == 3 || shotType == 5))
        {
          // Selects which four bbox entries are the target's box: 0 by default, 4 for type 11
          // under shots 3 and 0, and 8 for actors hittable through 0x20.
          int ix = 0;
          if (m.type == 11 && (shotType == 3 || shotType == 0))
            ix = 4;
          else
          if ((m.hitFlags & 0x20) != 0)
            ix = 8;
          // A target box of zero width is skipped, as for the caller's box.
          if (m.x+m.bbox[ix+2] == m.x+m.bbox[ix+0])
            continue;
          if (m.x+m.bbox[ix+2] >= x1 && m.y+m.bbox[ix+3] >= y1 && m.x+m.bbox[ix+0] <= x2 && m.y+m.bbox[ix+1] <= y2)
          {
            b = true;
            if (attacker != null)
            {
              if (shotType == 5 && m.type == 1)
              {
                // Attacker-driven shot 5 hits a type 1 actor for 250, or for 50 when the attacker
                // is in aiState 12.
                int power = 250;
                if (attacker.aiState == 12)
                  power = 50;
                m.takeDamage(power, false, 0, 1, attacker.facing);
              }
            }
            if (shotType == 3)
            {
              // The probe reports true for ordinary actors but false for type 11. Actors of type
              // 3, or with flag 0x10000, are handled by interact with weapon 0.
              if (m.type != 3 && (m.flags & 0x10000) == 0)
              {
                if (m.type == 11)
                  return false;
                else
                  return true;
              }
              else
              {
                weapon = 0;
                interact(m);
                return true;
              }
            }
            else
            {
              if ((m.flags & 0x10000) == 0)
              {
                if (attacker != null)
                {
                  GameEngine.weaponDamage(GameEngine.enemyFlagTable[5*attacker.typeIndex+1], shotType);
                  if ((m.extraFlags & 0x10) != 0)
                    GameEngine.saveData[9]++;
                }
                else
                if (m.type == 1)
                {
                  // Player hits on type 1 actors record hit type 5 for shot 1 and 2 otherwise.
                  // They push the enemy back by gameConfig column 5 in pixels, negated, in the
                  // direction from the enemy to the player.
                  if (shotType == 1)
                    m.hitType = 5;
                  else
                    m.hitType = 2;
                  m.takeDamage(GameEngine.weaponDamage(0, shotType), weapon >= 0, -GameEngine.gameConfig[weapon*9+5] << 8, GameEngine.enemyFlagTable[5*m.typeIndex+0], m.directionTo(x, y));
                }
              }
            }
          }
        }
      }
    }

    if (shotType != 3 && TileMap.findTiles(0, GameEngine.tileHits, x1, y1, x2, y2) > 0)
    {
      // A tile hit cancels any actor hit result; tiles are destroyed only when the current weapon
      // matches the tile attribute pairs listed.
      b = false;
      // The first tile hit gives the tile key in its high bits; the collision entry shifted right
      // by 2 is its attribute.
      key = GameEngine.tileHits[0] >> 8;
      int attribute = TileMap.collision[key] >> 2;
      if (((weapon == 3 || weapon == 7) && (attribute == 3 || attribute == 27)) ||
         ((weapon == 5 || weapon == 7) && (attribute == 5 || attribute == 18)))
          GameEngine.openChestsAround(0, key);
    }
      
    return b;
  }
  
  /**
   * Applies damage and returns true when health reaches zero. Sets 0x20 (no further contact
   * damage) and 0x40 (knockback) even for zero damage. Negative damage heals, up to maxHealth.
   */
  public boolean takeDamage(int damage, boolean forceBounce, int angle)
  {
    boolean b = false;
    
    stateFlags |= 0x60;
    if (damage > 0)
    {
      // Health lives as a short at saveData offset 2 and is clamped to 0..maxHealth.
      int health = TileMap.readShort(GameEngine.saveData, 2);
      // Example with maxHealth 20: health 10 and damage 3 leave 7; damage 15 clamps to 0.
      health -= damage;
      if (health < 0)
        health = 0;
      else
      if (health > maxHealth)
        health = maxHealth;
      TileMap.writeShort(GameEngine.saveData, 2, (short)health);
      GameEngine.gameFlags |= 2;
      if ((GameEngine.vibrationFlag & 1) != 0)
        Host.display.vibrate(1000);
    }
    // A quick item is tried on every call, whether or not health changed.
    GameEngine.useQuickItem(true);

    // Death sets aiState 3 with a 32-tick timer that tick counts down before starting the game-over
    // event.
    if (TileMap.readShort(GameEngine.saveData, 2) <= 0)
    {
      GameEngine.gameFlags |= 0x10;
      GameEngine.setFreeze(true, -1, false);
      timer = 32;
      aiState = 3;
      GameEngine.gameFlags |= 0x4000000;
      b = true;
    }
    else
    if (forceBounce)
    {
      // Each push is 2048, eight pixels per move before moveWithCollision decays it. A
      // knockbackDir other than 0 to 3 leaves both pushes at zero.
      pKnockbackY = pKnockbackX = 0;
      // Knockback pushes the player the way the attacker moves and turns the player to face it.
      if (knockbackDir == 0)
      {
        pKnockbackY = -2048;
        facing = 2;
        dirMask = 4;
      }
      else
      if (knockbackDir == 2)
      {
        pKnockbackY = 2048;
        facing = 0;
        dirMask = 1;
      }
      else
      if (knockbackDir == 3)
      {
        pKnockbackX = -2048;
        facing = 1;
        dirMask = 2;
      }
      else
      if (knockbackDir == 1)
      {
        pKnockbackX = 2048;
        facing = 3;
        dirMask = 8;
      }
    }
    
    return b;
  }
  
  /**
   * Applies the player's probe to an actor, by the first matching flag. Flag 0x4000000 stops the
   * actor with an effect, and only in the 0x10000 mode. Flag 0x10000 steps the actor in the
   * player's direction mask unless it is in aiState 12. Flag 0x8000 may change the actor's
   * animation to an item pose.
   */
  public void interact(Actor2 creature)
  {
    if ((creature.flags & 0x4000000) != 0)
    {
      if ((stateFlags & 0x10000) != 0)
      {
        creature.setIdle(false, false);
        GameEngine.spawnEffect(creature.x >> 8, creature.y >> 8, 2, 261, 0, 4, 0);
      }
    }
    else
    if ((creature.flags & 0x10000) != 0)
    {
      if (creature.aiState != 12)
        creature.tryStep(dirMask);
    }
    else
    if ((creature.flags & 0x8000) != 0)
    {
      // Pickup rows have five entries per type: column 3 is the required save flag, column 4 the
      // item. -2 always raises event 290, -1 needs no flag, any other value raises event 290 while
      // saveData at that index is zero.
      int eventId = GameEngine.pickupTable[creature.typeIndex*5+3];
      int itemIndex = GameEngine.pickupTable[creature.typeIndex*5+4];
      short item = -1;
      
      if (eventId != -2)
        item = GameEngine.itemTable[itemIndex];
        
      if (eventId == -2)
        GameEngine.pendingEvent = 290;
      else
      if (eventId != -1)
      {
        if (GameEngine.saveData[eventId] == 0)
        {
          GameEngine.pendingEvent = 290;
        }
        else
        if (item != -1)
        {
          // The pose changes only when the low byte of the item differs from the current
          // animation. For actors at y 9216 or more (36 pixels), a block in layer 0 is cleared at
          // their column.
          if (getAnimation(creature) != (item & 0xFF))
          {
            creature.setAnimation(item);
            if (creature.y >= 9216)
              TileMap.setBlock(0, TileMap.snapX(0, creature.x), TileMap.snapY(0, creature.y), (byte)0);
          }
        }
      }
      else
      if (item != -1)
      {
        if (getAnimation(creature) != (item & 0xFF))
        {
          creature.setAnimation(item);
          if (creature.y >= 9216)
            TileMap.setBlock(0, TileMap.snapX(0, creature.x), creature.y - 9216, (byte)0);
        }
      }
    }
  }
  
  /**
   * Collects an item actor and always returns 0. A saveBit of -1 means nothing is recorded in the
   * save bits; the first recorded pickup also starts event 339 once, guarded by saveData[26].
   */
  public int pickUp(Actor2 creature)
  {
    if (creature.saveBit != -1)
    {
      if (GameEngine.saveData[26] == 0)
      {
        GameEngine.saveData[26] = 1;
        GameEngine.startEvent(339);
      }
      TileMap.setBit(GameEngine.saveData, creature.saveBit, 0, 1, 33);
    }
    // Seven rows are checked, and the first match ends the loop: gameConfig from 88 lists
    // collectible types (five entries each) counted in saveData[18 + n]. Column 0 of the weapon
    // rows lists ammo types counted in saveData[10 + n].
    for (int n = 0; n < 7; n++)
    {
      if (GameEngine.gameConfig[88+n*5+0] == creature.typeIndex)
      {
        GameEngine.saveData[n+18]++;
        GameEngine.itemPopupValue = GameEngine.saveData[n+18];
        break;
      }
      else
      if (GameEngine.gameConfig[n*9+0] == creature.typeIndex)
      {
        GameEngine.saveData[n+10]++;
        GameEngine.refreshItemFlags();
        break;
      }
    }
    // The story, actor visibility and removal steps run even when no row matched.
    GameEngine.advanceStory(2, creature.typeIndex);
    GameEngine.hideBlockedActors();
    creature.die();

    return 0;
  }
  
  /**
   * Checks the body box bbox[0..3] against each nearby actor's box bbox[8..11]. The first damaging
   * contact ends the loop; pickups overlapping before it are collected.
   */
  public boolean interactNearby()
  {
    int ix1, iy1, ix2, iy2;
    boolean damagingTouch = false;
    Actor2 m;
    ix1 = x + bbox[0];
    iy1 = y + bbox[1];
    ix2 = x + bbox[2];
    iy2 = y + bbox[3];
    int oldAiState = aiState;
    
    for (int i = 0; i < 16; i++)
    {
      m = (Actor2)GameEngine.actors[1+i];
      if ((m.extraFlags & 0x10) == 0 && (m.stateFlags & 8) != 0 && isInRange(m))
      {
        if ((m.x+m.bbox[10] >= ix1 && m.y+m.bbox[11] >= iy1) && (m.x+m.bbox[8] <= ix2 && m.y+m.bbox[9] <= iy2))
        {
          // Contact damage needs the player not to be in the 0x20 state and the actor to have
          // hitFlags bit 2. In the 0x10000 mode the player takes no damage, but the other effects
          // of the touch still happen.
          if ((stateFlags & 0x20) == 0 && (m.hitFlags & 2) != 0)
          {
            knockbackDir = m.facing;
            if ((stateFlags & 0x10000) == 0)
              takeDamage(m.contactDamage(0), true, GameEngine.scratchValue);
            if (m.type == 1)
              m.takeDamage(0, true, -2560, GameEngine.enemyFlagTable[5*m.typeIndex+0], m.facing);
            else
            if (m.type == 11)
            {
              m.resetState();
              for (int k = 0; k < 16; k++)
              {
                Actor2 spawner = (Actor2)GameEngine.actors[1+k];
                // Bits 26..31 of packedSpawn identify the spawner whose live count is decreased.
                if (spawner.id == ((m.packedSpawn >> 26) & 0x3F))
                {
                  spawner.spawnCount--;
                  break;
                }
              }
            }
            damagingTouch = true;
            break;
          }
          else
          if ((m.hitFlags & 4) != 0)
            pickUp(m);
        }
      }
    }

    // Returns true when contact changed aiState or a damaging touch occurred, which makes tick
    // stop for this frame.
    if (aiState != oldAiState || damagingTouch)
      return true;

    return false;    
  }
  
  /**
   * Runs trigger checks for a box and updates terrain flags; it always returns false. A hotspot
   * with bit 0x1000 queues event 262 plus its low 12 bits, for example 0x1005 gives 267, unless
   * gameFlags bit 0x80 is set. A warp records where along its span the player stood.
   */
  public boolean updateTerrain(int ix1, int iy1, int ix2, int iy2)
  {
    short warpTarget;
    int objectIndex, oi;

    if (TileMap.checkTriggers(ix1, iy1, ix2, iy2) != 0)
    {
      if (TileMap.hotspot != -1 && 
          (GameEngine.gameFlags & 0x80) == 0 && ((TileMap.hotspot & 0xFFFF) & 0x1000) != 0)
      {
        GameEngine.eventDelay = 0;
        GameEngine.pendingEvent = 262 + ((TileMap.hotspot & 0xFFFF) & 0xFFF);
        oi = GameEngine.findRule(0, GameEngine.pendingEvent);
        // findRule result -2 cancels the event, -1 keeps it, and any other value replaces it. The
        // event is also cancelled when its bit is already set in the save bits.
        if (oi == -2 || TileMap.testBit(GameEngine.saveData, GameEngine.pendingEvent-262, 0, 1, GameEngine.eventBitsOffset))
          GameEngine.pendingEvent = -1;
        else
        if (oi != -1)
          GameEngine.pendingEvent = oi;
      }
      if ((warpTarget = (short)(TileMap.triggerObject & 0xFFFF)) != -1)
      {
        // When the warp is accepted the method returns at once, so the terrain flags below keep
        // their old values.
        if (GameEngine.requestWarp(warpTarget))
          return false;
        objectIndex = (short)((TileMap.triggerObject >> 16) & 0xFFFF);
        oi = objectIndex * 5;
        oi++;
        int px1 = TileMap.objects[oi++];
        int py1 = TileMap.objects[oi++];
        int px2 = TileMap.objects[oi++];
        int py2 = TileMap.objects[oi++];
        // Fraction of the span in 1/256 steps, clamped to 0..255. Example: px1 100, px2 140 and
        // player pixel x 120 give (20 << 8) / 40 = 128.
        fracX = (((x>>8)-px1) << 8) / (px2-px1);
        fracY = (((y>>8)-py1) << 8) / (py2-py1);
        if (fracY > 255)
          fracY = 255;
        if (fracY < 0)
          fracY = 0;
        if (fracX > 255)
          fracX = 255;
        if (fracX < 0)
          fracX = 0;
      }

      // All four terrain bits are cleared first, so at most one of them is set afterwards.
      stateFlags &= ~0x1D00;
      if (TileMap.triggerTerrain != -1)
      switch (TileMap.triggerTerrain)
      {
        case 4:
          stateFlags |= 0x400;
          break;
        case 5:
          stateFlags |= 0x100;
          break;
        case 7:
          stateFlags |= 0x800;
          break;
        case 8:
          stateFlags |= 0x1000;
          break;
      }
    }
    else
    {
      stateFlags &= ~0x1D00;
    }

    return false;
  }
    
  /**
   * Advances the player one step; always returns 0. The order matters: mode upkeep, the terrain
   * effect, knockback, the low-health warning (which can end the step early), the state switch
   * with input and movement, then the 0x100 terrain transition and animation.
   */
  public int tick()
  {
    int ix1, iy1, ix2, iy2;
    int dx, dy, targetAngle, choice;
    boolean walking = true;

    if (shouldSkipTick(this))
      return 0;

    dx = dy = 0;

    if (aiState != 3)
    {
      // The 0x10000 mode forces weapon 7 and refills health every step. When the story row has
      // flag 0x2000 and the 0x400 terrain flag is clear, timerValue counts down; when it drops
      // below zero, health is zeroed and takeDamage(0) starts the death state.
      if ((stateFlags & 0x10000) != 0)
      {
        GameEngine.saveData[5] = 7;
        weapon = GameEngine.saveData[5];
        TileMap.writeShort(GameEngine.saveData, 2, (short)maxHealth);
        updateMaxHealth();
        if ((GameEngine.storyTable[GameEngine.saveData[8]*8+3] & 0x2000) != 0 && (stateFlags & 0x400) == 0)
          GameEngine.timerValue--;
        if (GameEngine.timerValue < 0)
        {
          GameEngine.timerValue = 0;
          TileMap.writeShort(GameEngine.saveData, 2, (short)0);
          takeDamage(0, false, 0);
        }
      }
      else
      if (weapon == 7)
      {
        GameEngine.saveData[5] = 0;
        weapon = GameEngine.saveData[5];
      }
      else
      if ((stateFlags & 0x40) != 0)
        aiState = 5;
    }
    if ((stateFlags & 0x1000) != 0)
    {
      if (aiState == 1)
      {
        // On the 0x1000 terrain, walking leaves an effect once per tile entered. dx and dy are
        // reused as scratch and zeroed again for later use.
        dx = TileMap.snapX(0, x) >> 8;
        dy = TileMap.snapY(0, y) >> 8;
        // iceSpot packs tile x in the high 16 bits and tile y in the low 16, so the effect spawns
        // only on entering a new tile.
        if (dx != iceSpot >> 16 || (short)dy != (short)iceSpot)
        {
          GameEngine.spawnEffect(x >> 8, y >> 8, 2, 111, 0, 4, 0);
          iceSpot = (dx << 16) + (short)dy;
        }
        dx = dy = 0;
      }
    }
    else
      iceSpot = 0;
    // gameFlags 0x200 cancels knockback and keeps contact damage off. During knockback a zero move
    // still applies the push. Otherwise the 0x20 state ends together with knockback.
    if ((GameEngine.gameFlags & 0x200) != 0)
    {
      stateFlags &= ~0x40;
      stateFlags |= 0x20;
    }
    else
    if ((stateFlags & 0x40) != 0)
    {
      moveWithCollision(0, 0, facing, true);
    }
    else
      stateFlags &= ~0x20;

    // Example: maxHealth 20 gives a threshold of 10. Ticks 77 and 78 shake by 512, ticks 79 and 80
    // by 256, and each toggles 0x8000, so starting from a clear bit the four shakes add up to
    // zero. At 81 an effect is spawned and the count restarts.
    if (TileMap.readShort(GameEngine.saveData, 2) <= (short)(maxHealth >> 1) && aiState != 3)
    {
      stateFlags |= 0x4000;
      if (++warningTicks > 80)
      {
        if ((GameEngine.player.stateFlags & 0x400) == 0)
        {
          GameEngine.spawnEffect(x >> 8, y >> 8, 2, 151, 0, 4, 0);
          warningSpot = (x >> 8 << 16) + ((y >> 8) & 0xFFFF);
        }
        else
        {
          GameEngine.spawnEffect(x >> 8, y >> 8, 2, 172, 0, 4, 0);
          warningSpot = 0;
        }
        warningTicks = 0;
      }
      else
      if (warningTicks > 76)
      {
        // Treme o sprite alternando o deslocamento de desenho.
        if (warningTicks > 78)
        {
          stateFlags ^= 0x8000;
          if ((stateFlags & 0x8000) != 0)
            drawOffsetX += 256;
          else
            drawOffsetX -= 256;
        }
        else
        {
          stateFlags ^= 0x8000;
          if ((stateFlags & 0x8000) != 0)
            drawOffsetX += 512;
          else
            drawOffsetX -= 512;
        }
        sprite.drawOffsetX = drawOffsetX;
        // Returning here skips input, movement and animation during the shake ticks.
        return 0;
      }
    }
    else
    {
      warningSpot = 0;
      stateFlags &= ~0x4000;
      warningTicks = 0;
    }

    switch (aiState)
    {
      // Death state: gameFlags bit 0x4000000 stays set while the timer is below 32. From the tick
      // the timer reaches zero, event 291 is started on each tick.
      case 3:
      {
        stateFlags &= ~0x2170;
        facing = 1;
        if (timer >= 32)
          GameEngine.gameFlags &= ~0x4000000;
        else
          GameEngine.gameFlags |= 0x4000000;
        if (timer <= 0)
          GameEngine.startEvent(291);
        GameEngine.saveData[5] = 0;
        weapon = 0;
        timer--;
        break;
      }
      // State 4 holds until its timer runs out, then leaves the timer at 16 and returns to idle.
      case 4:
      {
        timer--;
        if (timer <= 0)
        {
          timer = 16;
          aiState = 0;
        }
      }
      break;
      case 5:
      {
        stateFlags &= ~0x10;
        stateFlags |= 0x20;
        // State 5 waits until the hit pose for the current facing has played to its end.
        if (getAnimation(this) != GameEngine.animTable[232+facing] || !isAnimationDone(this))
          break;
        stateFlags &= ~0x60;
        aiState = 0;
      }
      break;

      default:
      {
        // Weapon 5 moves the player forward 3584 (14 pixels) whenever its shot-1 box hits an
        // actor.
        if (weapon == 5)
        {
          ix1 = x + bbox[8];
          iy1 = y + bbox[9];
          ix2 = x + bbox[10];
          iy2 = y + bbox[11];
          if (checkHits(ix1, iy1, ix2, iy2, null, 1))
          {
            switch (facing)
            {
              case 0: dy = 3584; break;
              case 1: dx = -3584; break;
              case 2: dy = -3584; break;
              case 3: dx = 3584; break;
            }
            moveWithCollision(dx, dy, facing, true);
          }
        }
        if ((stateFlags & 0x800) != 0)
        {
          // On the 0x800 terrain only left and right are used: angles 65..192 face left.
          if (angle > 64 && angle <= 192)
            facing = 3;
          else
            facing = 1;
        }
        else
        {
          // Turns angle into the nearest of four facings. Examples: 0 gives 1 (right), 64 gives 2
          // (down), 128 gives 3 (left), 192 gives 0 (up).
          targetAngle = angle + 32;
          if (targetAngle > 256)
            targetAngle -= 256;
          facing = (targetAngle >> 6);
          facing += 1;
          if (facing > 3)
            facing = 0;
          if (angle < 0)
            facing = 1;
        }

        // If the attack branch is not entered, walking stays true.
        if (GameEngine.inputDelay <= 0 && ((TileMap.action & 1) != 0 || (stateFlags & 0x10) != 0))
          walking = updateMovement();

        // Andando.
        if (walking)
        {
          if ((TileMap.action & 1) == 0)
            stateFlags &= ~0x80;
          
          choice = -1;
          dx = dy = 0;
          if (GameEngine.gameState != 9)
          {
            // Vertical keys are read first and horizontal keys second, so pressing both gives a
            // diagonal move, and choice ends as the horizontal direction. dirMask keeps the
            // diagonal bits and drops the axis not pressed.
            if ((TileMap.action & 2) != 0)
            {
              dirMask |= 1;
              dirMask &= ~4;
              if ((TileMap.action & 0x10) == 0 && (TileMap.action & 8) == 0)
                dirMask &= ~(2|8);
              choice = 0;
              dy = -velY;
            }
            else
            if ((TileMap.action & 4) != 0)
            {
              dirMask |= 4;
              dirMask &= ~1;
              if ((TileMap.action & 0x10) == 0 && (TileMap.action & 8) == 0)
                dirMask &= ~(2|8);
              choice = 2;
              dy = velY;
            }

            if ((TileMap.action & 8) != 0)
            {
              dirMask |= 8;
              dirMask &= ~2;
              if ((TileMap.action & 2) == 0 && (TileMap.action & 4) == 0)
                dirMask &= ~5;
              choice = 3;
              dx = -velX;
            }
            else
            if ((TileMap.action & 0x10) != 0)
            {
              dirMask |= 2;
              dirMask &= ~8;
              if ((TileMap.action & 2) == 0 && (TileMap.action & 4) == 0)
                dirMask &= ~5;
              choice = 1;
              dx = velX;
            }

          }
          // With no direction pressed the player idles and speed is recomputed. A direction
          // pressed during an attack changes dirMask but does not move the player.
          if (choice == -1)
          {
            aiState = 0;
            updateSpeed();
          }
          else
          {
            if ((stateFlags & 0x10) == 0)
            {
              aiState = 1;
              frames = 16;
              moveWithCollision(dx, dy, choice, true);
            }
          }

          // The trigger box reaches 1792 (seven pixels) around the centre, and the check is
          // skipped during knockback.
          if ((stateFlags & 0x40) == 0)
            updateTerrain(x-1792, y-1792, x+1792, y+1792);
        }

        if (interactNearby())
          return 0;
      }
    }

    // On entering and on leaving the 0x100 terrain, speed is recomputed and effect 66 is spawned
    // once each time; 0x2000 remembers the previous state.
    if ((stateFlags & 0x100) != 0)
    {
      if ((stateFlags & 0x2000) == 0)
      {
        updateSpeed();
        GameEngine.spawnEffect(x>>8, y>>8, 2, 66, 0, 4, 0);
        stateFlags |= 0x2000;
      }
    }
    else
    if ((stateFlags & 0x2000) != 0)
    {
      updateSpeed();
      GameEngine.spawnEffect(x>>8, y>>8, 2, 66, 0, 4, 0);
      stateFlags &= ~0x2000;
    }
    updateAnimation();      

    return 0;
  }
  
  /**
   * Normal speed is 1024, four pixels per move. Weapon 5 or the 0x100 terrain slows this to 384,
   * and both together to 192.
   */
  public void updateSpeed()
  {
    if (weapon == 5 || (stateFlags & 0x100) != 0)
    {
      velX = velY = (weapon == 5 && (stateFlags & 0x100) != 0) ? 192 : 384;
    }
    else
    {
      velY = 1024;
      velX = 1024;
    }
  }
  
  /**
   * Moves by dx, dy plus any knockback and returns true after moving. Returns false without moving
   * when a blocking actor is met or a corner pattern is not handled. Tiles are found from the four
   * corners of the box, so the box is checked only at those points.
   */
  public boolean moveWithCollision(int dx, int dy, int curDir, boolean checkActors)
  {
    Actor2 m;
    int newx2;
    int newx1;
    int oldy2;
    int newy2;
    int newy1;
    int oldy1;
    int oldx1;
    int oldx2;
    int py2;
    int py1;
    int px2;
    int blockedCorners;
    int tile;
    int yoff, xoff;
    int edge, depth;
    int px1;
    int newx, newy;
    int mapW, mapH, maxX, maxY;
    int tileW = 0;
    int tileH = 0;
    int minX = 0;
    int minY = 0;
      
    newx1 = newx2 = newy1 = newy2 = oldx1 = oldx2 = oldy1 = oldy2 = px1 = px2 = py1 = py2 = 0;
 
    oldx1 = x + bbox[0];
    oldy1 = y + bbox[1];
    oldx2 = x + bbox[2];
    oldy2 = y + bbox[3];

    // Knock back.
    if ((stateFlags & 0x40) != 0)
    {
      dx += pKnockbackX;
      dy += pKnockbackY;
      if (Math.abs(pKnockbackX) > 256)
      {
        // The push shrinks by 1280 per move but stops at 256. Example: 2048, then 768, then 256
        // from then on. Y decays only once X is at or below 256.
        pKnockbackX = (pKnockbackX > 0) ? Math.max(pKnockbackX - 1280, 256) : Math.min(pKnockbackX + 1280, -256);
      }
      else if (Math.abs(pKnockbackY) > 256)
      {
        pKnockbackY = (pKnockbackY > 0) ? Math.max(pKnockbackY - 1280, 256) : Math.min(pKnockbackY + 1280, -256);
      }
    }

    newx = x + dx;
    newy = y + dy;

    // Verifica os limites do mapa.
    if (newx < 0)
      newx = 0;
    else
    if (newx > (TileMap.metrics[4] << 8))
      newx = TileMap.metrics[4]-1<<8;
      
    if (newy < 0)
      newy = 0;
    else
    if (newy > (TileMap.metrics[5] << 8))
      newy = TileMap.metrics[5]-1<<8;

    // Calcula a caixa para testar...
    newx1 = newx + bbox[0];
    newy1 = newy + bbox[1];
    newx2 = newx + bbox[2];
    newy2 = newy + bbox[3];

    // Verifica colisões com sprites.
    if (checkActors)
    {
      for (int i = 0; i < 16; i++)
      {
        m = (Actor2)GameEngine.actors[1+i];
        // Only actors with mode bit 2, the active bit and hitFlags bit 1 block movement.
        if ((m.mode & 2) == 0 || (m.stateFlags & 8) == 0 || (m.hitFlags & 1) == 0)
          continue;

        if ((m.extraFlags & 0x10) != 0)
          continue;

        if ((m.x + m.bbox[2] >= newx1 && m.y + m.bbox[3] >= newy1) && 
          (m.x + m.bbox[0] <= newx2 && m.y + m.bbox[1] <= newy2))
        {
          // When the player already overlapped the actor before this move, the move is undone
          // instead of blocked.
          if ((m.x + m.bbox[2] >= oldx1 && m.y + m.bbox[3] >= oldy1) && 
            (m.x + m.bbox[0] <= oldx2 && m.y + m.bbox[1] <= oldy2))
          {
            newx -= dx;
            newy -= dy;
          }
          else
          {
            if (m.type == 1)
            {
              // A type 1 actor that is walked into gets flag 0x80 before the move is refused.
              m.stateFlags |= 0x80;
              if (!checkActors)
                continue;
            }
            if ((m.flags & 0x10000000) != 0 && (m.extraFlags & 0x10) != 0)
              continue;

            return false;
          }
        }
      }
    }

    // Verifica colisões com os limites de tiles.
    mapW = TileMap.metrics[1];
    mapH = TileMap.metrics[2];
    tileW = TileMap.metrics[6];
    tileH = TileMap.metrics[7];
    // Limites do cenário...
    minX = 0;
    minY = 0;
    // Scene limits in fixed point, from the tile count times the tile size in pixels.
    maxX = mapW * tileW << 8;
    maxY = mapH * tileH << 8;
    // Colisão com as bordas do cenário.
    if (newx1 >= minX)
    {
      if (newx2 >= maxX)
      {
        xoff = newx2 - maxX + 1;
        newx -= xoff;
        newx1 -= xoff;
        newx2 -= xoff;
      }
    }
    else
    if (newx1 < minX)
    {
      xoff = newx1 - minX;
      newx -= xoff;
      newx1 -= xoff;
      newx2 -= xoff;
    }
    
    if (newy1 >= minY)
    {
      if (newy2 >= maxY)
      {
        yoff = newy2 - maxY + 1;
        newy -= yoff;
        newy1 -= yoff;
        newy2 -= yoff;
      }
    }
    else
    if (newy1 < minY)
    {
      yoff = newy1 - minY;
      newy -= yoff;
      newy1 -= yoff;
      newy2 -= yoff;
    }
    
    // Verificar colisão com os principais detalhes do cenário.
    px1 = (newx1>>8) / tileW;
    py1 = (newy1>>8) / tileH;
    px2 = (newx2>>8) / tileW;
    py2 = (newy2>>8) / tileH;
    yoff = xoff = tile = blockedCorners = 0;
      
    // Top-left dos limites no tilemap.
    tile = TileMap.collision[py1*mapW+px1];
    // The low two bits of a collision entry, equal to 1 or 2, make that tile solid; bit n of
    // blockedCorners marks one corner.
    if ((tile &= 3) == 1 || tile == 2)
      blockedCorners |= 1;
    // Top-right.
    tile = TileMap.collision[py1*mapW+px2];
    if ((tile &= 3) == 1 || tile == 2)
      blockedCorners |= 2;
    // Bottom-left.
    tile = TileMap.collision[py2*mapW+px1];
    if ((tile &= 3) == 1 || tile == 2)
      blockedCorners |= 4;
    // Bottom-right.
    tile = TileMap.collision[py2*mapW+px2];
    if ((tile &= 3) == 1 || tile == 2)
      blockedCorners |= 8;

    if (blockedCorners != 0)
    {
      // For a single corner, whether the old edge already lay past the tile edge decides which
      // axis is pushed out. When the overlap is 18 pixels or less, the box also slides 512 (two
      // pixels) sideways to slip around the corner. Example: bottom-right with oldx2 past the edge
      // puts the bottom one pixel above the tile and moves two pixels left.
      if (blockedCorners == 8) // Bottom-right
      {
        edge = px2*tileW << 8;
        if (oldx2 > edge)
        {
          depth = newx2 - edge;
          yoff = newy2 - ((py2*tileH)-1 << 8);
          if ((depth>>8) <= 18)
            xoff = 512;
        }
        else
        {
          depth = newy2 - (py2*tileH << 8);
          xoff = newx2 - ((px2*tileW)-1 << 8);
          if ((depth>>8) <= 18)
            yoff = 512;
        }
      }
      else
      if (blockedCorners == 4) // Bottom-left
      {
        edge = (px1*tileW)+tileW-1 << 8;
        if (oldx1 < edge)
        {
          depth = edge - newx1;
          yoff = newy2 - ((py2*tileH)-1 << 8);
          if ((depth>>8) <= 18)
            xoff = -512;
        }
        else
        {
          depth = newy2 - (py2*tileH << 8);
          xoff = newx1 - ((px1*tileW)+tileW << 8);
          if ((depth>>8) <= 18)
            yoff = 512;
        }
      }
      else
      if (blockedCorners == 2) // Top-Right
      {
        edge = px2*tileW << 8;
        if (oldx2 > edge)
        {
          depth = newx2 - edge;
          yoff = newy1 - ((py1*tileH)+tileH << 8);
          if ((depth>>8) <= 18)
            xoff = 512;
        }
        else
        {
          depth = ((py1*tileH)+tileH-1 << 8) - newy1;
          xoff = newx2 - ((px2*tileW)-1 << 8);
          if ((depth>>8) <= 18)
            yoff = -512;
        }
      }
      else
      if (blockedCorners == 1) // Top-left
      {
        edge = (px1*tileW)+tileW-1 << 8;
        if (oldx1 < edge)
        {
          depth = edge - newx1;
          yoff = newy1 - ((py1*tileH)+tileH << 8);
          if ((depth>>8) <= 18)
            xoff = -512;
        }
        else
        {
          depth = ((py1*tileH)+tileH-1 << 8) - newy1;
          xoff = newx1 - ((px1*tileW)+tileW << 8);
          if ((depth>>8) <= 18)
            yoff = -512;
        }
      }
      else
      if (blockedCorners == (4|8)) // bottom-left and bottom-right
      {
        yoff = newy2 - ((py2*tileH)-1 << 8);
      }
      else
      if (blockedCorners == (2|8)) // top-right and bottom-right
      {
        xoff = newx2 - ((px2*tileW)-1 << 8);
      }
      else
      if (blockedCorners == (1|4)) // top-left and bottom-left
      {
        xoff = newx1 - ((px1*tileW)+tileW << 8);
      }
      else
      if (blockedCorners == (1|2)) // top-left and top-right
      {
        yoff = newy1 - ((py1*tileH)+tileH << 8);
      }
      else
      if (blockedCorners == (1|2|8))
      {
        yoff = newy1 - ((py1*tileH)+tileH << 8);
        xoff = newx2 - ((px2*tileW)-1 << 8);
      }
      else
      if (blockedCorners == (2|4|8))
      {
        yoff = newy2 - ((py2*tileH)-1 << 8);
        xoff = newx2 - ((px2*tileW)-1 << 8);
      }
      else
      if (blockedCorners == (1|4|8))
      {
        yoff = newy2 - ((py2*tileH)-1 << 8);
        xoff = newx1 - ((px1*tileW)+tileW << 8);
      }
      else
      if (blockedCorners == (1|2|4)) 
      {
        yoff = newy1 - ((py1*tileH)+tileH << 8);
        xoff = newx1 - ((px1*tileW)+tileW << 8);
      }
      else
        return false;
    }
    
    newx -= xoff;
    newx1 -= xoff;
    newx2 -= xoff;
    newy -= yoff;
    newy1 -= yoff;
    newy2 -= yoff;

    x = newx;
    y = newy;

    return true;
  }
  
  /**
   * Chooses body and legs poses from state and writes them to both layers. Rows of animTable hold
   * four entries, one per facing. Flags 4 or 2 freeze both layers.
   */
  public void updateAnimation()
  {
    int idx = 0;

    if ((stateFlags & 4) != 0 || (stateFlags & 2) != 0)
      return;

    if (aiState == 3)
    {
      if ((stateFlags & 0x10000) != 0)
        idx = 48;
      else
        idx = 49;
    }
    else
    if ((stateFlags & 0x40) != 0)
    {
      idx = 58;
    }
    else
    {
      if (aiState == 2)
      {
        if ((stateFlags & 0x80) != 0)
          idx = 74;
      }
      else
      if ((stateFlags & 0x800) != 0)
      {
        if (aiState == 1)
          idx = 98;
        else
          idx = 90;
      }
      else
      if ((stateFlags & 0x4000) != 0 && (frames <= 0 || weapon == 0 || weapon == 3) && weapon != 5)
      {
        idx = 106;
      }
      else
      {
        if (aiState == 1)
          idx = 66;
        else
          idx = 50;
      }

      // frames counts down after an attack; while positive the pose index is offset by weapon to
      // show the weapon pose.
      frames--;
      // While frames is positive, with weapon 5, or in the 0x10000 mode, the body row moves down
      // by the weapon number to show the weapon pose.
      if (frames > 0 || weapon == 5 || (stateFlags & 0x10000) != 0)
        idx = idx + (weapon);
    }

    int legsIdx;
    short legsPose;
    
    if ((stateFlags & 0x100) != 0)
      legsIdx = 37;
    else
    if ((stateFlags & 0x800) != 0)
      legsIdx = (aiState == 1) ? 40 : 39;
    else
    if (aiState == 1)
      legsIdx = 36;
    else
      legsIdx = 35;
      
    short bodyPose = GameEngine.animTable[idx*4+facing];
    legsPose = GameEngine.animTable[legsIdx*4+facing];
    // Rows 50 and 35 are the standing poses used when a chosen row has no pose (-1) for this
    // facing.
    if (bodyPose == -1)
      bodyPose = GameEngine.animTable[50*4+facing];
    if (legsPose == -1)
      legsPose = GameEngine.animTable[35*4+facing];

    GameEngine.setActorAnim(this, bodyPose, facing);
    GameEngine.setActorAnim(sprite, legsPose, facing);
  }
  
  /**
   * Moves the camera look-ahead toward dirMask's direction and turns angle toward it, then updates
   * spawns. The scroll is set first, with the previous offsets and 32 pixels higher, so the view
   * trails one call behind.
   */
  public void updateCamera(boolean snap)
  {
    int goalX, goalY, goalAngle;
    
    // The mask keeps goalAngle within 0..255.
    goalAngle = GameEngine.directionTable[dirMask+40] & 255;
    
    TileMap.setScroll(0, ((x + offsetX) >> 8), ((y + offsetY) - (32<<8)) >> 8, false, true);

    // Corrige possíveis negativos...
    if (goalAngle < 0)
      goalAngle = 256 + goalAngle;
    if (goalAngle > 256)
      goalAngle -= 256;

    // The offsets in use take last call's target, and the target then moves one step toward the
    // goal.
    offsetX = targetOffsetX;
    offsetY = targetOffsetY;

    // The goal is 8192 (32 pixels) along goalAngle.
    goalX = MathUtil.cosScaled(8192L, goalAngle);
    goalY = MathUtil.sinScaled(8192L, goalAngle);

    // With snap the offset jumps to the target; otherwise it moves a quarter of the gap per call,
    // at most 1536.
    if (snap)
      targetOffsetX = goalX;
    else
    {
      // Example: target 0 and goal 8192 give a quarter gap of 2048, capped at 1536.
      int diff = (targetOffsetX - goalX) >> 2;
      diff = MathUtil.abs(diff);
      if (diff > 1536)
      diff = 1536;

      if (offsetX < goalX)
        targetOffsetX += diff;
      else
      if (offsetX > goalX)
        targetOffsetX -= diff;
    }

    if (snap)
      targetOffsetY = goalY;
    else
    {
      int diff = (targetOffsetY - goalY) >> 2;
      diff = MathUtil.abs(diff);
      if (diff > 1536)
      diff = 1536;

      if (offsetY < goalY)
        targetOffsetY += diff;
      else
      if (offsetY > goalY)
        targetOffsetY -= diff;
    }
    
    int margem = 18;
    if (weapon == 5)
      margem /= 2;
    // Angle turns 18 steps per call (9 with weapon 5) along the shorter way around the 256-step
    // circle and snaps when within that margin.
    if (angle <= goalAngle+margem && angle >= goalAngle-margem)
      angle = goalAngle;
    else
    {
      // m1 and m2 are the two ways around the circle. Example: angle 0 and goal 128 give 128 both
      // ways, so the angle goes down by 18 and wraps to 238.
      int m1 = goalAngle-angle;
      int m2 = angle-goalAngle;

      if (m1 < 0)
        m1 += 256;
      if (m2 < 0)
        m2 += 256;

      if (m1 < m2)
        angle += margem;
      else
        angle -= margem;
    }
    
    if (angle < 0)
      angle = 256 + angle;
    if (angle > 256)
      angle -= 256;
      
    GameEngine.updateSpawns();
  }
  
  /**
   * Draws the player only when gameState is not 9 and bit 1 is set. Both layers take image 3 on
   * the 0x400 terrain and image 0 otherwise. A HUD image is drawn at the body box centre, moved 10
   * left and 4 up, then the legs layer unless the player is dead, then Actor's own paint.
   */
  public void paint(Graphics g)
  {
    int index;
    
    index = 0;
    if ((stateFlags & 0x400) != 0)
      index = 3;
    sprite.spriteData = spriteData = (byte[]) TileMap.loadBytes(GameEngine.imageIds[index]);

    if (GameEngine.gameState != 9)
    if ((stateFlags & 1) != 0)
    {
      g.drawImage
      (
        GameEngine.hudImages[0].images[0],
        GameEngine.shakeX + TileMap.viewX + ((screenX + ((bbox[0]+bbox[2]) >> 1)) >> 8) -10,
        GameEngine.shakeY + TileMap.viewY + ((screenY + ((bbox[1]+bbox[3]) >> 1)) >> 8)  -4,
        Graphics.TOP|Graphics.LEFT
      );

      pixelOffsetX = GameEngine.shakeX;
      pixelOffsetY = GameEngine.shakeY;
      
      if (aiState != 3)
      {
        if ((stateFlags & 0x100) == 0)
        {
          // A legs anchor packs x in the high 16 bits and y in the low 16. An anchor of 0 uses the
          // middle and top of the legs box instead. The offset is not added on the 0x100 terrain.
          if (sprite.getAnchor(0) == 0)
          {
            pixelOffsetX += (((sprite.bbox[8]+sprite.bbox[10]) >> 1) >> 8);
            pixelOffsetY += (sprite.bbox[9] >> 8);
          }
          else
          {
            pixelOffsetX += (sprite.getAnchor(0) >> 16);
            pixelOffsetY += ((short)sprite.getAnchor(0));
          }
        }
        sprite.paintAt(g, GameEngine.shakeX + (TileMap.projectX(0, x + sprite.drawOffsetX) >> 8), GameEngine.shakeY + (TileMap.projectY(0, y + sprite.drawOffsetY) >> 8));
        
        // The legs frame advances only while flag 2 is clear, the same flag that freezes
        // updateAnimation.
        if ((stateFlags & 2) == 0)
          sprite.nextFrame();
      }
      
      super.paint(g);
    }
  }
}
