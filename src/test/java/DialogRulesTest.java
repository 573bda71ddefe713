/*
 * Checks dialog rules by calling static TileMap and GameEngine members from the test thread while
 * one started game sits paused. The tests run in name order on that game, so dialog ids, flags and
 * save slots carry over from one test to the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules dialogs rest on: speaker marks, one-shot events, the trade outcome table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogRulesTest {
   /**
    * Offscreen 240 by 320 target, so drawDialog can be called directly.
    */
   static Graphics g;

   @BeforeClass
   public static void start() throws Exception {
      Game.newGame();
      // The pause menu (state 11) keeps the world still while the tests drive the dialog fields by
      // hand.
      Game.press(Game.SOFT_LEFT);
      assertEquals("the world stands still in the pause menu", 11, GameEngine.gameState);
      g = Image.createImage(240, 320).getGraphics();
   }

   @Test
   public void a_speakerMarksNameTheSpeakerOfEachBox() {
      TileMap.startDialog(300, -1, 240, 0, 0, 0);
      assertEquals(31, TileMap.dialogCommand);
      // A new speaker shows in speaker at once, but lastSpeaker keeps -1 until the next paint
      // copies it.
      TileMap.drawDialog(g, 0, 0, 200, 0);
      assertEquals(0, TileMap.speaker);
      assertEquals("a change shows for one paint", -1, TileMap.lastSpeaker);
      TileMap.drawDialog(g, 0, 0, 200, 0);
      assertEquals(0, TileMap.lastSpeaker);
      TileMap.startDialog(290, -1, 240, 0, 0, 0);
      TileMap.drawDialog(g, 0, 0, 200, 0);
      assertEquals(13, TileMap.speaker);
      TileMap.startDialog(278, -1, 240, 0, 0, 0);
      TileMap.drawDialog(g, 0, 0, 200, 0);
      assertEquals("no mark, no speaker", -1, TileMap.speaker);
      // Script 999 has no text, so it counts as finished without any key.
      TileMap.startDialog(999, -1, 240, 0, 0, 0);
      assertTrue("a missing script ends at once", TileMap.dialogFinished());
   }

   @Test
   public void b_aQuestionsAnswerIsReadyForOneUpdate() {
      TileMap.startDialog(272, -1, 240, 0, 0, 0);
      // Keys 8, 6, 8 give an answer packed one byte per field, 1<<16 | 1<<8 | 1 = 65793, ready
      // under command 33.
      TileMap.handleDialogKey(8);
      TileMap.handleDialogKey(6);
      TileMap.handleDialogKey(8);
      assertEquals(33, TileMap.dialogCommand);
      assertEquals(1 << 16 | 1 << 8 | 1, TileMap.dialogArg);
      // Status 4 is the failure outcome that applyTrade sets in test d; with it the next paint
      // switches to command 34 and the failure line.
      TileMap.tradeStatus = 4;
      TileMap.drawDialog(g, 0, 0, 200, 0);
      assertEquals(34, TileMap.dialogCommand);
      assertFalse("the failure line shows", TileMap.dialogFinished());
      TileMap.handleDialogKey(8);
      assertTrue(TileMap.dialogFinished());
   }

   @Test
   public void c_oneShotEventsAreShownOnce() throws Exception {
      assertTrue(GameEngine.isEventOnce(303));
      assertFalse(GameEngine.isEventOnce(301));
      GameEngine.triggerEvent(303);
      assertEquals(303, TileMap.dialogId);
      // Game.closeDialog treats bit 0x80 as the open-dialog flag, so clearing it and dialogId lets
      // a repeat trigger open the dialog again. A 0 afterwards shows that 303 is held back.
      TileMap.dialogId = 0;
      GameEngine.gameFlags &= ~0x80;
      GameEngine.triggerEvent(303);
      assertEquals(0, TileMap.dialogId);
      GameEngine.triggerEvent(301);
      GameEngine.triggerEvent(301);
      assertEquals(301, TileMap.dialogId);
   }

   @Test
   public void d_aTradeSucceedsOnlyWhenItCanBePaid() {
      // With 1 in slot 22, a third argument of 2 leaves status 2, and 1 gives status 4 with
      // nothing paid. With 5 in slot 22, declining gives 4, and accepting gives 3 while moving
      // slot 22 from 5 to 3 and slot 20 from 0 to 1.
      TileMap.dialogId = 272;
      GameEngine.saveData[22] = 1;
      GameEngine.saveData[20] = 0;
      GameEngine.tradeResult = 0;
      GameEngine.applyTrade(272, 1, 2, true);
      assertEquals("a step remains", 2, TileMap.tradeStatus);
      GameEngine.tradeResult = 0;
      GameEngine.applyTrade(272, 1, 1, true);
      assertEquals("too poor", 4, TileMap.tradeStatus);
      assertEquals(1, GameEngine.saveData[22]);
      GameEngine.saveData[22] = 5;
      GameEngine.tradeResult = 0;
      GameEngine.applyTrade(272, 1, 1, false);
      assertEquals("declined", 4, TileMap.tradeStatus);
      GameEngine.tradeResult = 0;
      GameEngine.applyTrade(272, 1, 1, true);
      assertEquals(3, TileMap.tradeStatus);
      assertEquals(3, GameEngine.saveData[22]);
      assertEquals(1, GameEngine.saveData[20]);
   }
}
