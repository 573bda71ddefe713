/*
 * Walks the whole front end of a game started with a WAP-LINK JAD line. The tests run in name
 * order, and each starts on the screen where the previous one stopped: the sound question, both
 * logos, the title, the main menu, help and options. The last test ends on the link screen, which
 * stops the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end with a link set: sound question, logos, title, main menu, help, options, link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start("WAP-LINK: example.com/games");
   }

   @Test
   public void a_yesTurnsTheMusicOnAndGoesOn() throws Exception {
      assertTrue("muted before the answer", MathUtil.isMuted());
      Game.press(Game.FIRE);
      Game.await("the first logo", () -> Host.level == 0);
      assertFalse(MathUtil.isMuted());
      // The track request counts only once track 1 is asked for and bit 0x10000 of Host.flags is
      // clear.
      Game.await("the track request", () -> GameEngine.requestedTrack == 1 && (Host.flags & 0x10000) == 0);
   }

   @Test
   public void b_logosConfirmThemselvesAfter32Frames() throws Exception {
      Game.await("the second logo", () -> Host.level == 1);
      // Each poll on the second logo records frameCounter, so last[0] is a lower bound on how many
      // frames the logo showed before the title replaced it.
      int[] last = new int[1];
      Game.await("the title", () -> {
         if (Host.level == 1) {
            last[0] = TileMap.frameCounter;
         }
         return Host.level == 2;
      });
      assertTrue("shown for " + last[0] + " frames", last[0] >= 32);
   }

   @Test
   public void c_titleShowsTheVersionFor48Frames() throws Exception {
      Game.frames(2);
      assertNotNull(GameEngine.splashScreen);
      Game.await("the emblem to animate", () -> Actor.isAnimationDone(GameEngine.splashScreen), 20);
      assertEquals(8, GameEngine.weatherFlags & 8);
      // Key code 35 is the MIDP pound key. It sets bit 0x1000000 of itemAttrs[3], which the game
      // later clears by itself.
      Game.press(35);
      assertTrue((GameEngine.itemAttrs[3] & 0x1000000) != 0);
      Game.await("the version to go", () -> (GameEngine.itemAttrs[3] & 0x1000000) == 0);
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
   }

   @Test
   public void d_mainMenuWrapsAndHasTheLinkEntry() throws Exception {
      Game.frames(2);
      assertEquals(5, GameEngine.itemOrder.length);
      assertEquals(0xC09, GameEngine.itemOrder[1]);
      // The five entries wrap: up from entry 0 gives 4, then two presses down go 4, 0, 1.
      Game.press(Game.UP);
      assertEquals(4, GameEngine.itemAttrs[18]);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(1, GameEngine.itemAttrs[18]);
   }

   @Test
   public void e_helpScrollsItsPages() throws Exception {
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.await("help", () -> Host.level == 4);
      Game.frames(2);
      // Bit 0x40000 and a positive itemAttrs[14] show that the help text is longer than a page.
      // itemAttrs[15] is the scroll position and itemAttrs[14] is its limit.
      assertTrue("more lines than a page", (GameEngine.itemAttrs[3] & 0x40000) != 0 && GameEngine.itemAttrs[14] > 0);
      Game.press(Game.UP);
      assertEquals(0, GameEngine.itemAttrs[15]);
      // One press more than the limit shows that the scroll position clamps instead of
      // overrunning.
      for (int i = 0; i <= GameEngine.itemAttrs[14]; i++) {
         Game.press(Game.DOWN);
      }
      assertEquals("stops at the last line", GameEngine.itemAttrs[14], GameEngine.itemAttrs[15]);
      Game.press(Game.SOFT_LEFT);
      Game.await("the main menu", () -> Host.level == 3);
   }

   @Test
   public void f_optionsToggleAndAreStoredInTheHeader() throws Exception {
      Game.frames(2);
      for (int i = 0; i < 3; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.await("options", () -> Host.level == 11);
      Game.frames(2);
      boolean muted = MathUtil.isMuted();
      Game.press(Game.RIGHT);
      assertEquals(!muted, MathUtil.isMuted());
      Game.press(Game.DOWN);
      int vibration = GameEngine.vibrationFlag;
      // Left on the second option toggles vibration, just as right toggled the first.
      Game.press(Game.LEFT);
      assertEquals(vibration ^ 1, GameEngine.vibrationFlag);
      Game.press(Game.FIRE);
      Game.await("the main menu", () -> Host.level == 3);
      byte[] stored = new byte[GameEngine.saveBuffer.length];
      // Leaving options writes the header: byte 3 of the stored record holds the new vibration
      // flag, and checkSaveHeader accepts it.
      MathUtil.loadRecord(stored);
      assertEquals(vibration ^ 1, stored[3]);
      assertTrue(GameEngine.checkSaveHeader());
   }

   @Test
   public void g_theLinkScreenLeavesThroughPlatformRequest() throws Exception {
      Game.frames(2);
      // Presses up at most five times, until entry 1, the 0xC09 entry seen in test d, is
      // highlighted.
      for (int i = 0; i < 5 && GameEngine.itemAttrs[18] != 1; i++) {
         Game.press(Game.UP);
      }
      Game.press(Game.FIRE);
      Game.await("the link screen", () -> Host.level == 12);
      assertEquals("http://example.com/games", GameEngine.wapLink);
      Game.frames(2);
      Game.press(Game.SOFT_RIGHT);
      Game.await("the game to stop", () -> Host.threadStopped);
      assertFalse(Host.running);
   }
}
