/*
 * Loads map 154 once and checks TileMap's cell geometry on it: collision bytes, snapping, trigger
 * lookup and camera clamping. The map is shared, and two of the tests write into
 * TileMap.collision.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the maps rest on: collision bytes and blocked sides, snapping, trigger words, camera clamping. */
public class MapRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      TileMap.loadMapFile(154, -1, -1, -1);
   }

   /**
    * Centre of a 36-pixel cell along either axis, in pixels shifted left 8; for example, column 1
    * gives (36 + 18) << 8 = 54 << 8.
    */
   static int at(int col, int row) {
      return (36 * col + 18) << 8;
   }

   @Test
   public void collisionBytesAndBlockedSides() {
      // The map is 10 cells wide and 14 * 36 = 504 pixels high, and collision is indexed row * 10
      // + col.
      assertEquals(10, TileMap.metrics[1]);
      assertEquals(14 * 36, TileMap.metrics[5]);
      assertEquals(1, TileMap.tileAt(0, at(0, 5), at(0, 5)));
      assertEquals(0, TileMap.tileAt(0, at(1, 5), at(1, 5)));
      assertEquals("outside the map", 1, TileMap.tileAt(0, -256, at(0, 5)));
      assertEquals(2, TileMap.tileAt(0, at(7, 3), at(3, 3)));
      assertEquals(1 | 8, TileMap.blockedSides(0, at(1, 1), at(1, 1), false));
      // Writing 3 into cell (2, 1) adds side 2 to the blocked sides of (1, 1), and the true flag
      // lets it pass.
      TileMap.setBlock(0, at(2, 1), at(1, 1), (byte) 3);
      assertEquals("a soft cell blocks", 1 | 2 | 8, TileMap.blockedSides(0, at(1, 1), at(1, 1), false));
      assertEquals("unless passed", 1 | 8, TileMap.blockedSides(0, at(1, 1), at(1, 1), true));
      // Writing 0 into (7, 3) still leaves 3 << 2 = 12 in the raw byte.
      TileMap.setBlock(0, at(7, 3), at(3, 3), (byte) 0);
      assertEquals("the type bits stay", 3 << 2, TileMap.collision[3 * 10 + 7]);
   }

   @Test
   public void findTilesListsTheClosedChestsInTheBox() {
      int[] out = new int[16];
      TileMap.collision[3 * 10 + 7] = 14;
      // The box covers columns 6 to 8 and rows 3 to 4, and the hit packs index and byte as (37 <<
      // 8) | 14 = 9486.
      assertEquals(1, TileMap.findTiles(0, out, at(6, 0), at(3, 0), at(8, 0), at(4, 0)));
      assertEquals((3 * 10 + 7) << 8 | 14, out[0]);
      assertEquals(0, TileMap.findTiles(0, out, at(1, 0), at(1, 0), at(5, 0), at(5, 0)));
   }

   @Test
   public void snappingFindsTheCellCentre() {
      // Column 1 spans pixels 36 to 71, so both 40 and 71 plus a fraction snap to 54, while 72
      // starts column 2 with its centre at 90.
      assertEquals(54 << 8, TileMap.snapX(0, 40 << 8));
      assertEquals(54 << 8, TileMap.snapY(0, (71 << 8) + 255));
      assertEquals(90 << 8, TileMap.snapX(0, 72 << 8));
   }

   @Test
   public void triggerWordsOfExitsAndHotspots() {
      // triggerObject holds 0x09B in its low half and a record index in its high half, with 5
      // words per record in objects, while hotspot stays -1.
      assertEquals(1, TileMap.checkTriggers(175 << 8, 5 << 8, 185 << 8, 15 << 8));
      assertEquals(0x09B, TileMap.triggerObject & 0xFFFF);
      assertEquals(0x4000 | 155, TileMap.objects[(TileMap.triggerObject >> 16) * 5] & 0xFFFF);
      assertEquals(-1, TileMap.hotspot);
      assertEquals(1, TileMap.checkTriggers(250 << 8, 400 << 8, 260 << 8, 410 << 8));
      // A hotspot hit stores 0x2000 plus 301 - 262 = 39 and resets triggerObject to -1.
      assertEquals(0x2000 | 301 - 262, TileMap.hotspot);
      assertEquals(-1, TileMap.triggerObject);
      assertEquals(0, TileMap.checkTriggers(150 << 8, 300 << 8, 160 << 8, 310 << 8));
   }

   @Test
   public void theCameraIsClampedToTheMap() {
      TileMap.setViewport(0, 240, 320, true);
      TileMap.setScroll(0, 10, 10, false, true);
      assertEquals(0, TileMap.metrics[10]);
      assertEquals(0, TileMap.metrics[11]);
      TileMap.setScroll(0, 1000, 1000, false, true);
      // With a 360 by 504 map and a 240 by 320 view, the scroll clamps at 120 and 184, and a point
      // at 200 centres to 200 - 120 = 80.
      assertEquals(360 - 240, TileMap.metrics[10]);
      assertEquals(504 - 320, TileMap.metrics[11]);
      TileMap.setScroll(0, 200, 200, false, true);
      assertEquals("centred on the point", 200 - 120, TileMap.metrics[10]);
      // With these flags, -10 and -20 are kept as given instead of being clamped.
      TileMap.setScroll(0, -10, -20, true, false);
      assertEquals(-10, TileMap.metrics[10]);
      assertEquals(-20 << 8, TileMap.projectY(0, 0) - (TileMap.metrics[15] << 8) - (40 << 8));
   }
}
