import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** MainApp starts Host full screen, the loop runs and the sound question (screen 10) appears. */
public class LaunchTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   @Test
   public void launchShowsTheSoundQuestion() throws Exception {
      assertTrue(Host.running);
      assertSame(Host.canvas, Host.display.getCurrent());
      assertEquals(10, Host.level);
      // The device is 240x320 and resizable, so the view is at least that.
      assertTrue(TileMap.viewWidth >= 240 && TileMap.viewHeight >= 320);
      int f = TileMap.frameCounter;
      Game.frames(3);
      // The counter grows only while the loop runs.
      assertTrue("the loop runs", TileMap.frameCounter > f);
   }
}
