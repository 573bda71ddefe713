/*
 * Drives GameEngine directly after Game.newGame() to check several rules: spawn records and the
 * camera-based activation area, story rule lookup and story advance, the switch from an empty gun
 * to the stick, quick items, hit effects and health limits. All methods share one game, so each
 * puts back the save values and gameFlags bits it changed. JUnit sorts the methods by ascending
 * name. That runs a2_ before a_ and e2_ before e_, because '2' sorts before '_', and a_ relies on
 * a2_ having brought creature 0 back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on: spawn records and activation areas, rule lookup, story advance, the ammo fallback, item use limits, health bounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.newGame();
   }

   @Test
   public void a_spawnRecordsAndActivationAreas() throws Exception {
      // Both index helpers are pinned to bits 33 and 34 for these argument pairs.
      assertEquals(33, GameEngine.enemyBitIndex(2, 1));
      assertEquals(34, GameEngine.pickupBitIndex(2, 2));
      int i = 0;
      // A spawn record keeps the creature type in bits 16 to 23 and its index in bits 8 to 15, so
      // type 1, index 0 masks to 0x10000.
      assertEquals("the wanderer: type 1, index 0", 1 << 16 | 0 << 8, GameEngine.spawnInfo[i] & 0xffff00);
      assertEquals("the checkpoint is never recorded", 1, GameEngine.spawnInfo[GameEngine.spawnInfo.length - 1]);
      Actor2 w = Game.creature(0);
      // Bit 4 of gameFlags is set for the spawn checks and cleared at the end, so later methods
      // run without it.
      GameEngine.gameFlags |= 4;
      Game.frames(2);
      // metrics[10] is the camera x, as the last assertion shows; -2000 puts creature 0 outside
      // every activation area.
      TileMap.metrics[10] = -2000;
      GameEngine.updateSpawns();
      assertEquals("outside every area it is taken off", 0, w.stateFlags & 8);
      // Bit 2 of its spawn record is cleared along with it.
      assertEquals(0, GameEngine.spawnInfo[i] & 2);
      TileMap.metrics[10] = 0;
      GameEngine.updateSpawns();
      assertNotNull("and comes back inside", Game.creature(0));
      GameEngine.player.spawn();
      // The expected camera x is the player's x plus offsetX in whole pixels, less 120; with
      // offsetX 0 and x = 162 << 8 that gives 42.
      assertEquals("a spawn centres the camera on the player", (GameEngine.player.x + GameEngine.player.offsetX >> 8) - 120, TileMap.metrics[10]);
      GameEngine.gameFlags &= ~4;
   }

   @Test
   public void a2_aQuickItemLeavesTheSpawnOfTheActorItReuses() throws Exception {
      // As in a_, the far camera takes the wanderer off before the potion is used.
      GameEngine.gameFlags |= 4;
      Game.frames(2);
      TileMap.metrics[10] = -2000;
      GameEngine.updateSpawns();
      assertNull(Game.creature(0));
      GameEngine.saveData[20] = 1;
      GameEngine.saveData[25] = 10;
      // Health is the short at offset 2 of saveData; it is set to zero so that the potion has
      // something to revive.
      TileMap.writeShort(GameEngine.saveData, 2, (short) 0);
      // saveData[20] is the potion count and saveData[25] = 10 makes the potion the quick item.
      GameEngine.useQuickItem(true);
      assertEquals("the potion revives", 3, Game.health());
      TileMap.metrics[10] = 0;
      GameEngine.updateSpawns();
      // The potion must not take over the removed wanderer's spawn record, or updateSpawns would
      // not bring the wanderer back.
      assertNotNull("the wanderer comes back", Game.creature(0));
      GameEngine.gameFlags &= ~4;
      Game.frames(40);
   }

   @Test
   public void b_rulesArePickedByTheStoryStep() {
      // Lookup depends on the story step in saveData[8]: at step 1, (1, 60) gives -2, event 301
      // maps to 302, and 300 gives -1.
      assertEquals(1, GameEngine.saveData[8]);
      assertEquals(-2, GameEngine.findRule(1, 60));
      assertEquals(302, GameEngine.findRule(0, 301));
      assertEquals(-1, GameEngine.findRule(0, 300));
      // At step 3 the same (1, 60) query yields -1, and (6, 155) gives -2.
      GameEngine.saveData[8] = 3;
      assertEquals(-1, GameEngine.findRule(1, 60));
      assertEquals(-2, GameEngine.findRule(6, 155));
      GameEngine.saveData[8] = 1;
   }

   @Test
   public void c_onlyTheCurrentStepsRowAdvancesTheStory() {
      int progress = GameEngine.saveData[4];
      // At step 1 the (0, 300) row changes nothing, while (3, 155) moves the step from 1 to 2 and
      // adds one to saveData[4].
      GameEngine.advanceStory(0, 300);
      assertEquals(1, GameEngine.saveData[8]);
      GameEngine.advanceStory(3, 155);
      assertEquals(2, GameEngine.saveData[8]);
      assertEquals(progress + 1, GameEngine.saveData[4]);
      GameEngine.saveData[8] = 1;
   }

   @Test
   public void d_anEmptyGunFallsBackToTheStick() throws Exception {
      // Bit 4 of saveData[0] grants the gun, saveData[12] is its ammo (one shot), and weapon 2 is
      // set both in the save and on the player.
      GameEngine.saveData[0] |= 4;
      GameEngine.saveData[12] = 1;
      GameEngine.saveData[5] = 2;
      GameEngine.player.weapon = 2;
      Game.hold(Game.FIRE, 6);
      assertEquals("a shot spends ammo", 0, GameEngine.saveData[12]);
      // Once the single shot is spent, firing with zero ammo drops the equipment back to weapon 1,
      // both in saveData[5] and on the player.
      Game.frames(6);
      Game.hold(Game.FIRE, 3);
      assertEquals(1, GameEngine.saveData[5]);
      assertEquals(1, GameEngine.player.weapon);
   }

   @Test
   public void e_theQuickAmmoBoxRefillsOnlyTheGun() throws Exception {
      // One ammo box (saveData[18]) is made quick item 8; saveData[13] is set to 1 to show that it
      // is left alone.
      GameEngine.saveData[18] = 1;
      GameEngine.saveData[25] = 8;
      GameEngine.saveData[12] = 0;
      GameEngine.saveData[13] = 1;
      // Without the gun bit the box is not used, so the ammo stays 0.
      GameEngine.saveData[0] &= ~4;
      GameEngine.useQuickItem(false);
      assertEquals("needs the gun", 0, GameEngine.saveData[12]);
      GameEngine.saveData[0] |= 4;
      // With the gun bit the ammo becomes 10 and the box count drops from 1 to 0.
      GameEngine.useQuickItem(false);
      assertEquals(10, GameEngine.saveData[12]);
      assertEquals("the next count stays", 1, GameEngine.saveData[13]);
      assertEquals(0, GameEngine.saveData[18]);
      Game.frames(40);
   }

   @Test
   public void e2_theHitEffectIsCentredOnTheBody() throws Exception {
      Actor2 s = Game.creature(1);
      GameEngine.gameFlags |= 4;
      Game.frames(2);
      GameEngine.clearEffects();
      GameEngine.player.facing = 1;
      // Bit 16 of the creature's stateFlags is cleared before the hit.
      s.stateFlags &= ~16;
      s.takeDamage(1, true, 0, 0, 1);
      assertEquals(1, GameEngine.effectCount);
      int i = 0;
      // Empty effect slots hold -1, so the loop stops at the first slot in use.
      while (GameEngine.effectInfo[i] == -1) {
         i++;
      }
      // Bits 12 to 20 of the effect record hold 230.
      assertEquals(230, GameEngine.effectInfo[i] >> 12 & 0x1ff);
      // The effect x is the body's x in pixels plus the middle of bbox[0] and bbox[2]; with x =
      // 100 << 8 and a box from -10 << 8 to 12 << 8, that is 100 + 1 = 101.
      assertEquals((s.x >> 8) + ((s.bbox[0] + s.bbox[2]) / 2 >> 8), GameEngine.effectX[i]);
      GameEngine.gameFlags &= ~4;
   }

   @Test
   public void f_healthStaysWithinItsBounds() throws Exception {
      // Quick item 15 and health 2 are set before the player takes one point of damage.
      GameEngine.saveData[25] = 15;
      TileMap.writeShort(GameEngine.saveData, 2, (short) 2);
      GameEngine.player.takeDamage(1, false, 0);
      assertEquals(1, Game.health());
      Actor2 w = Game.creature(0);
      w.takeDamage(100, true, 0, 0, 0);
      // A creature's hp stops at 0 however large the damage.
      assertEquals(0, w.hp);
      GameEngine.player.takeDamage(5, false, 0);
      assertEquals(0, Game.health());
      // When health reaches zero the player's aiState becomes 3.
      assertEquals(3, GameEngine.player.aiState);
   }
}
