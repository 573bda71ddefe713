/*
 * Plays the story from its first step: the entry event, a sign whose event a rule replaces, the
 * exit to map 155 and back, each map's weather, and the boss whose defeat leads to the credits.
 * The methods run in name order on one game, carrying the map, the position and the story step in
 * saveData[8] forward from 0 to 3.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Events and dialogs, map changes, weather, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMainMenu();
      Game.play();
   }

   @Test
   public void a_theEntryEventShowsAPortraitAndAdvancesTheStory() throws Exception {
      // Entry event 300 has speaker 0, and the story stays at step 0 until the dialog closes.
      assertEquals(300, TileMap.dialogId);
      assertEquals(0, TileMap.speaker);
      Game.await("the portrait", () -> GameEngine.portraits[0] != null, 5);
      assertEquals(0, GameEngine.saveData[8]);
      // Of weatherFlags bits 2 and 0x80, only fog bit 2 is set here.
      assertEquals("fog at the start", 2, GameEngine.weatherFlags & 0x82);
      Game.closeDialog();
      assertEquals(1, GameEngine.saveData[8]);
   }

   @Test
   public void b_theSignsEventIsReplacedByARuleAndHasTheHintBar() throws Exception {
      Game.teleport(250, 400);
      Game.frames(16);
      Game.press(Game.FIRE);
      Game.await("the sign", () -> (GameEngine.gameFlags & 0x80) != 0, 20);
      // The sign shows 302, the same replacement findRule(0, 301) returns at step 1.
      assertEquals(302, TileMap.dialogId);
      Game.frames(2);
      // Speaker 13 gets no portrait.
      assertEquals(13, TileMap.speaker);
      assertNull(GameEngine.portraits[13]);
      Game.closeDialog();
   }

   @Test
   public void c_anExitLeadsToTheEntranceOfTheNextMap() throws Exception {
      // (180, 18) is the north exit; getMapId(6) gives the current map and getMapId(7) the
      // previous one.
      Game.teleport(180, 18);
      Game.await("map 155", () -> GameEngine.getMapId(6) == 155 && GameEngine.gameState == 1, 40);
      assertEquals(154, GameEngine.getMapId(7));
      // The player arrives between y 360 and 396 px, facing 0.
      assertTrue(GameEngine.player.y >= 360 << 8 && GameEngine.player.y <= 396 << 8);
      assertEquals(0, GameEngine.player.facing);
      assertEquals("entering advances the story", 2, GameEngine.saveData[8]);
      Game.await("the summoner's minion", () -> Game.actor(1, 0x200) != null, 150);
   }

   @Test
   public void d_map155HasRainLightningShakeAndVibration() throws Exception {
      // Map 155 sets all four bits 4, 8, 0x10 and 0x20.
      assertEquals(4 | 8 | 0x10 | 0x20, GameEngine.weatherFlags & 0x3C);
      int x = GameEngine.particles[0];
      Game.frames(2);
      assertTrue("the rain falls", GameEngine.particles[0] != x);
      // A one-element array lets the lambda gather shakeX with OR across frames.
      int[] seen = new int[1];
      Game.await("the shake", () -> (seen[0] |= GameEngine.shakeX) != 0, 20);
   }

   @Test
   public void e_backAtTheEntranceAndTheOneShotEventStaysShown() throws Exception {
      // The south exit at (180, 428) leads back to map 154, where the player arrives between y 36
      // and 72 px facing 2.
      Game.teleport(180, 428);
      Game.await("map 154", () -> GameEngine.getMapId(6) == 154 && GameEngine.gameState == 1, 40);
      assertTrue(GameEngine.player.y >= 36 << 8 && GameEngine.player.y <= 72 << 8);
      assertEquals(2, GameEngine.player.facing);
      Game.frames(4);
      // No dialog opens within 4 frames, so the entry event does not play a second time.
      assertEquals(0, GameEngine.gameFlags & 0x80);
      assertEquals("image particles once the boss's map is seen", 0x80, GameEngine.weatherFlags & 0x82);
      assertEquals("a rule changes the track of this step", 4, TileMap.mapMusic);
   }

   @Test
   public void f_theBossOpensTheWayToTheEnding() throws Exception {
      Game.teleport(180, 18);
      Game.await("map 155", () -> GameEngine.getMapId(6) == 155 && GameEngine.gameState == 1, 40);
      // Creature 60 is not present yet.
      assertNull("the final creature waits", Game.creature(60));
      // The north door of map 155 leaves the player on 155 while the step is 2.
      Game.teleport(180, 18);
      Game.frames(10);
      assertEquals("the deferred north door waits for the story", 155, GameEngine.getMapId(6));
      Game.teleport(180, 200);
      Actor2 boss = Game.creature(5);
      // Damage equal to its hp defeats the boss, which raises event 343 and step 3.
      boss.takeDamage(boss.hp, true, 0, 0, 0);
      Game.await("the boss's event", () -> TileMap.dialogId == 343 && (GameEngine.gameFlags & 0x80) != 0, 100);
      assertEquals(3, GameEngine.saveData[8]);
      Game.closeDialog();
      Game.await("the credits", () -> Host.level == 7, 100);
      // Reading the slot back shows that bit 2 of saveData[31] is kept.
      GameEngine.saveRecord(GameEngine.saveSlot, 0);
      assertEquals("the slot keeps the ending's mode bit", 2, GameEngine.saveData[31] & 2);
   }
}
