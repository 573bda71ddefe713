/*
 * Runs a full save cycle from the title. It starts a new game from an empty slot, uses potions and
 * sets the quick item, toggles an option, saves, dies and reloads, quits, restarts the program,
 * and deletes the slot. The methods run in name order on one game, each starting from the screen
 * the previous one left. Host.level tells the screens apart: 2 is the title, 3 the main menu, 5
 * the slot list, 6 the delete question, and 13 play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save slots, the pause menu's items, options, save and quit, death, saving across a restart, deleting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMainMenu();
   }

   /**
    * Opens the pause menu and presses DOWN until bits 20 to 23 of menuState show the wanted page,
    * giving up after 12 presses, then opens that page.
    */
   static void pausePage(int page) throws Exception {
      Game.press(Game.SOFT_LEFT);
      assertEquals(11, GameEngine.gameState);
      for (int i = 0; i < 12 && (GameEngine.menuState >> 20 & 15) != page; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   /**
    * Answers quit question 278 with FIRE and waits for the title.
    */
   static void quitToTitle() throws Exception {
      pausePage(5);
      Game.await("the quit question", () -> TileMap.dialogId == 278 && (GameEngine.gameFlags & 0x80) != 0, 20);
      Game.press(Game.FIRE);
      Game.closeDialog();
      Game.await("the title", () -> Host.level == 2);
   }

   /**
    * Presses key 48 up to three times while the pause menu is open, then fails unless play is
    * reached.
    */
   static void closePause() throws Exception {
      for (int i = 0; i < 3 && GameEngine.gameState == 11; i++) {
         Game.press(48);
      }
      assertEquals(1, GameEngine.gameState);
   }

   @Test
   public void a_anEmptySlotStartsANewGame() throws Exception {
      Game.press(Game.FIRE);
      Game.await("the save slots", () -> Host.level == 5);
      // Bit 0 of slot 0's first byte marks a used slot: it is clear before the new game and set
      // once play starts.
      assertEquals(0, GameEngine.readSaveBits(0, 0, 8) & 1);
      Game.frames(2);
      Game.press(Game.FIRE);
      Game.await("loading", () -> Host.level == 9 || Host.level == 13);
      Game.await("play", () -> Host.level == 13 && GameEngine.gameState == 1);
      assertEquals(154, GameEngine.getMapId(6));
      assertEquals(1, GameEngine.readSaveBits(0, 0, 8) & 1);
      Game.await("the intro", () -> (GameEngine.gameFlags & 0x80) != 0, 20);
      Game.closeDialog();
   }

   @Test
   public void b_itemsAreUsedAndSetAsTheQuickItem() throws Exception {
      GameEngine.saveData[20] = 3;
      TileMap.writeShort(GameEngine.saveData, 2, (short) 2);
      // gameConfig[100] = 50 gives the half potion; it is raised to 99 further down.
      GameEngine.gameConfig[100] = 50;
      pausePage(1);
      // The items page opens on item 10, the potion.
      assertEquals(10, GameEngine.menuState & 0xff);
      Game.press(Game.FIRE);
      // Health 2 plus half a potion is capped at the maximum of 3.
      assertEquals("a half potion heals up to the maximum", 3, Game.health());
      GameEngine.gameConfig[100] = 99;
      TileMap.writeShort(GameEngine.saveData, 2, (short) 1);
      // From health 1, three presses use one more potion, leaving 1.
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertEquals("healed", 3, Game.health());
      assertEquals(1, GameEngine.saveData[20]);
      // At full health the same three presses use nothing.
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertEquals("not used at full health", 1, GameEngine.saveData[20]);
      Game.press(48);
      Game.press(48);
      pausePage(0);
      // On page 0 the second row is item 10, and FIRE makes it the quick item in saveData[25].
      Game.press(Game.DOWN);
      assertEquals(10, GameEngine.menuState & 0xff);
      Game.press(Game.FIRE);
      assertEquals(10, GameEngine.saveData[25]);
      Game.press(Game.FIRE);
      Game.press(48);
      assertEquals(1, GameEngine.gameState);
   }

   @Test
   public void c_theOptionsPageTogglesVibration() throws Exception {
      pausePage(3);
      Game.press(Game.DOWN);
      int flag = GameEngine.vibrationFlag;
      // RIGHT on the options page's second row flips vibrationFlag.
      Game.press(Game.RIGHT);
      assertEquals(flag ^ 1, GameEngine.vibrationFlag);
      Game.press(48);
      Game.press(48);
      assertEquals(1, GameEngine.gameState);
   }

   @Test
   public void d_saveWritesTheSlot() throws Exception {
      Game.teleport(200, 420);
      pausePage(4);
      Game.await("the save question", () -> TileMap.dialogId == 280 && (GameEngine.gameFlags & 0x80) != 0, 20);
      Game.press(Game.FIRE);
      Game.frames(2);
      assertEquals(0, GameEngine.gameFlags & 0x80);
      // MathUtil.loadRecord fills a buffer with the stored record; slot 0 begins at byte 8, so
      // stored[16] is the story step and stored[33] is the quick item.
      byte[] stored = new byte[GameEngine.saveBuffer.length];
      MathUtil.loadRecord(stored);
      assertEquals(1, stored[8 + 8]);
      assertEquals(10, stored[8 + 25]);
   }

   @Test
   public void e_deathReloadsTheSlot() throws Exception {
      closePause();
      // Quick item 15 plus 10 damage brings death event 291; closing it reloads the slot saved in
      // d_, giving health 3 and one potion.
      GameEngine.saveData[25] = 15;
      GameEngine.player.takeDamage(10, false, 0);
      Game.await("the death event", () -> TileMap.dialogId == 291 && (GameEngine.gameFlags & 0x80) != 0, 60);
      Game.closeDialog();
      Game.await("play again", () -> GameEngine.gameState == 1, 60);
      assertEquals(3, Game.health());
      assertEquals("the stored potion is back", 1, GameEngine.saveData[20]);
   }

   @Test
   public void f_quitReturnsToTheTitle() throws Exception {
      quitToTitle();
   }

   @Test
   public void g_theSlotSurvivesARestartAndContinues() throws Exception {
      // FIRE at the title leads to the main menu, quitFromMainMenu and Game.start restart the
      // program, and play continues from the slot with its step, potion and quick item.
      Game.frames(3);
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
      Game.quitFromMainMenu();
      Game.start();
      Game.toMainMenu();
      Game.play();
      assertEquals(1, GameEngine.saveData[8]);
      assertEquals(1, GameEngine.saveData[20]);
      assertEquals(10, GameEngine.saveData[25]);
   }

   @Test
   public void h_deletingEmptiesTheSlot() throws Exception {
      quitToTitle();
      Game.frames(3);
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
      Game.frames(2);
      Game.press(Game.FIRE);
      Game.await("the save slots", () -> Host.level == 5);
      // A used slot shows "%" as text 8.
      assertEquals("a used slot's percent sign", "%", TileMap.text(8));
      Game.frames(2);
      // Key 48 on the slot list asks to delete, and FIRE confirms.
      Game.press(48);
      Game.await("the delete question", () -> Host.level == 6);
      Game.frames(2);
      Game.press(Game.FIRE);
      Game.await("the save slots", () -> Host.level == 5);
      assertEquals(0, GameEngine.readSaveBits(0, 0, 8) & 1);
      // The header still checks after the slot is emptied.
      assertTrue(GameEngine.checkSaveHeader());
   }
}
