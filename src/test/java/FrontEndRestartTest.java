/*
 * Walks a front end started without extra JAD lines, beginning at the main menu reached with the
 * music off. The tests run in name order, and each one returns to the main menu (level 3) for the
 * next. The last test quits and restarts the MIDlet in the same JVM, which works because Game
 * keeps records under a fresh home directory.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end without a link: credits, suspend and resume, quit, and the options' header read at the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndRestartTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMainMenu();
   }

   /**
    * Moves the highlight down entry times from wherever it stands, then selects.
    */
   static void choose(int entry) throws Exception {
      for (int i = 0; i < entry; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   @Test
   public void a_creditsAdvanceFourLinesEvery48FramesWithTheVersion() throws Exception {
      assertEquals(0x707, GameEngine.itemOrder[3]);
      choose(3);
      Game.await("the credits", () -> Host.level == 7);
      Game.frames(2);
      // The version line repeats the MIDlet-Version that Game.start writes into the JAD.
      assertEquals("Version 1.0.5", TileMap.text(3));
      assertEquals(0, GameEngine.itemAttrs[15]);
      Game.await("the next lines", () -> GameEngine.itemAttrs[15] == 4);
      assertTrue(TileMap.frameCounter >= 48);
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
   }

   @Test
   public void b_suspendShowsText0OfPage435AndAKeyResumes() throws Exception {
      Game.frames(2);
      // Hiding and then showing the canvas suspends the game, so the counter in itemAttrs[24] must
      // not move. The pause text is read from the host's saved buffers, and its length is
      // savedIntBuffer[1] minus 1.
      Host.canvas.hideNotify();
      Host.canvas.showNotify();
      Game.frames(2);
      int counter = GameEngine.itemAttrs[24];
      Game.frames(4);
      assertEquals("nothing advances while suspended", counter, GameEngine.itemAttrs[24]);
      assertEquals(1, Host.pollState());
      assertEquals("Game paused.\nPress a key to go on.", new String(Host.savedCharBuffer).substring(0, Host.savedIntBuffer[1] - 1));
      Game.press(Game.UP);
      Game.frames(3);
      assertEquals(0, Host.flags & 0x40000);
      assertTrue(GameEngine.itemAttrs[24] > counter);
      assertEquals(3, Host.level);
   }

   @Test
   public void c_quitYesEndsTheMidletAndTheNextStartReadsTheHeader() throws Exception {
      choose(2);
      Game.await("options", () -> Host.level == 11);
      Game.frames(2);
      Game.press(Game.DOWN);
      Game.press(Game.RIGHT);
      int vibration = GameEngine.vibrationFlag;
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
      Game.quitFromMainMenu();
      // Overwriting the flag with -1 means the assertion passes only if the restart reads the
      // stored value back.
      GameEngine.vibrationFlag = -1;
      Game.start();
      assertEquals(vibration, GameEngine.vibrationFlag);
   }
}
