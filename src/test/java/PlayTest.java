/*
 * Plays map 154 through Game's key, frame and teleport helpers, starting after the intro dialog
 * 300 is closed. It checks walking and walls, the camera, pickups and a locked chest, equipping
 * from the pause menu, combat and knockback, effects, a trade, and pushing a block. Each method
 * starts where the previous one left the player, inventory and dialogs. JUnit runs the methods in
 * ascending name order, so d2_ runs before d_.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on map 154: walking, pickups and chests, the pause menu, fighting, trades. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMainMenu();
      Game.play();
      assertEquals(300, TileMap.dialogId);
      Game.closeDialog();
   }

   @Test
   public void a_walksCollidesAndTheCameraFollows() throws Exception {
      assertEquals(154, GameEngine.getMapId(6));
      assertEquals(162 << 8, GameEngine.player.x);
      // Holding DOWN stops the player between y 450 and 468 px, short of the south wall.
      Game.hold(Game.DOWN, 20);
      assertTrue("stops above the south wall", GameEngine.player.y < 468 << 8 && GameEngine.player.y > 450 << 8);
      Game.hold(Game.UP, 30);
      int camera = TileMap.metrics[10];
      // The key is pressed straight on the canvas and kept down while frames run, so the walk
      // animations can be read in mid-step.
      Host.canvas.KEYPRESSED(Game.RIGHT);
      Game.frames(4);
      assertEquals("the legs walk", 6, Actor.getAnimation(GameEngine.player.sprite));
      assertEquals("the body walks", 1, Actor.getAnimation(GameEngine.player));
      // The body and the legs are each checked by counting pixels of their colour.
      assertTrue("body and legs are drawn", Game.pixels(0xDC2828) > 100 && Game.pixels(0x2828DC) > 50);
      Host.canvas.KEYRELEASED(Game.RIGHT);
      Game.hold(Game.RIGHT, 30);
      assertTrue(GameEngine.player.x > 200 << 8);
      // The player's right side, 10 px past its x, stays left of x 324.
      assertTrue("stops at the east wall", (GameEngine.player.x >> 8) + 10 < 324);
      assertTrue("the camera follows", TileMap.metrics[10] > camera);
      assertNotNull("creatures appear in the activation area", Game.creature(0));
   }

   @Test
   public void b_pickupsCountAndChestsOpen() throws Exception {
      Game.teleport(54, 460);
      // saveData[22] counts coins, and the first pickup also raises event 339.
      Game.await("the coin", () -> GameEngine.saveData[22] == 1, 20);
      Game.await("the first-pickup event", () -> TileMap.dialogId == 339, 40);
      Game.closeDialog();
      Game.teleport(234, 460);
      // Bit 2 of saveData[0] marks the stick.
      Game.await("the stick", () -> (GameEngine.saveData[0] & 2) != 0, 40);
      Game.frames(20);
      Game.teleport(97, 460);
      // The player faces the chest before FIRE, and the first try shows lock message 290.
      Game.press(Game.RIGHT);
      Game.frames(16);
      Game.press(Game.FIRE);
      Game.await("the lock message", () -> TileMap.dialogId == 290, 20);
      Game.closeDialog();
      // With saveData[21] set to 1, the same press opens the chest and its animation becomes 105.
      GameEngine.saveData[21] = 1;
      Game.frames(20);
      Game.press(Game.FIRE);
      Game.await("the chest to open", () -> Actor.getAnimation(Game.creature(5)) == 105, 20);
      Game.closeDialog();
   }

   @Test
   public void c_pauseMenuEquipsAWeapon() throws Exception {
      Game.press(Game.SOFT_LEFT);
      // gameState 11 is the pause menu and 1 is play.
      assertEquals(11, GameEngine.gameState);
      Game.press(Game.FIRE);
      // The stick picked up in b_ is equipped as weapon 1.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(1, GameEngine.saveData[5]);
      assertEquals(1, GameEngine.player.weapon);
      // Key code 48, pressed twice, leaves the menu back to play.
      Game.press(48);
      Game.press(48);
      assertEquals(1, GameEngine.gameState);
   }

   @Test
   public void d_attacksHurtCreaturesAndContactHurtsThePlayer() throws Exception {
      Actor2 w = Game.creature(0);
      // The player stands 24 px below creature 0 and faces up to strike it.
      Game.teleport(w.x >> 8, (w.y >> 8) + 24);
      Game.press(Game.UP);
      int hp = w.hp;
      Game.hold(Game.FIRE, 6);
      // A hit counts if the creature lost hp, was removed (stateFlags bit 8 cleared) or is of type
      // 7.
      assertTrue("hit", w.hp < hp || (w.stateFlags & 8) == 0 || w.type == 7);
      int health = Game.health();
      Actor2 s = Game.creature(1);
      // Away from creature 1, the test waits up to 300 frames for actor 11 to appear or for the
      // creature's aiState to reach 5.
      Game.teleport(300, 300);
      Game.await("a shot", () -> Game.actor(11, 0) != null || s.aiState == 5, 300);
      // Standing on the creature has to cost health within 20 frames.
      Game.teleport(s.x >> 8, s.y >> 8);
      Game.await("contact damage", () -> Game.health() < health, 20);
      // The product of the two knockback sums stays positive only while their signs match, so the
      // push must not reverse over the next six frames.
      int push = GameEngine.player.pKnockbackX + GameEngine.player.pKnockbackY;
      for (int i = 0; i < 6; i++) {
         Game.frames(1);
         assertTrue("the knockback keeps its direction", (GameEngine.player.pKnockbackX + GameEngine.player.pKnockbackY) * push > 0);
      }
   }

   @Test
   public void d2_effectsPlayTheirFramesAndEnd() throws Exception {
      int n = GameEngine.effectCount;
      // The new effect adds one to effectCount and has to end within 30 frames.
      GameEngine.spawnEffect(100, 100, 2, 230, 0, 4, 0);
      assertEquals(n + 1, GameEngine.effectCount);
      Game.await("the effect to end", () -> GameEngine.effectCount == n, 30);
   }

   @Test
   public void e_aTradePaysAndGives() throws Exception {
      Game.frames(20);
      // Health 3 and 5 coins are set before talking to the trader.
      TileMap.writeShort(GameEngine.saveData, 2, (short) 3);
      GameEngine.saveData[22] = 5;
      Game.teleport(80, 190);
      Game.frames(16);
      Game.press(Game.FIRE);
      Game.await("the trade", () -> TileMap.dialogId == 272 && (GameEngine.gameFlags & 0x80) != 0, 20);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      // After two FIRE presses the trade status is 3, the coins drop from 5 to 3, and one potion
      // is received.
      assertEquals(3, TileMap.tradeStatus);
      assertEquals(3, GameEngine.saveData[22]);
      assertEquals(1, GameEngine.saveData[20]);
      Game.closeDialog();
   }

   @Test
   public void f_fireAgainstTheBlockPushesItOneTile() throws Exception {
      Actor2 block = Game.creature(4);
      int x = block.x;
      // The player starts 30 px left of block creature 4, faces it and fires.
      Game.teleport((x >> 8) - 30, block.y >> 8);
      Game.press(Game.RIGHT);
      Game.press(Game.FIRE);
      // The block has to move exactly 36 px to the right.
      Game.await("the block to move", () -> block.x == x + (36 << 8), 20);
      // The tile at the block's new cell reads 1 and the tile at its old cell reads 0.
      assertEquals("its cell is solid", 1, TileMap.tileAt(0, block.x, block.y));
      assertEquals(0, TileMap.tileAt(0, x, block.y));
   }
}
