/*
 * Decodes sprite 100 into blob once, then checks the decoder's frame counts and delays and how an
 * Actor steps through frames. It also checks the actor's once-per-frame action flag, the play-once
 * mode, and how mirroring moves boxes and anchor points.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the sprites rest on: the decoder's counts and delays, frame timing and looping, the action frame, mirroring. */
public class SpriteRulesTest {
   static byte[] blob;

   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      // loadSprite(100, -1, 3), passed through loadBytes, yields the raw sprite bytes.
      blob = (byte[]) TileMap.loadBytes(TileMap.loadSprite(100, -1, 3));
   }

   @Test
   public void theDecoderCountsFramesAndDelays() {
      // Animation 2 has 3 frames, animation 3 has 1, and animation 40 gives 0.
      assertEquals(3, TileMap.frameCount(2, blob));
      assertEquals(1, TileMap.frameCount(3, blob));
      assertEquals(0, TileMap.frameCount(40, blob));
      // frameDelay takes a frame and an animation: animation 2's frame 0 lasts 1 step and frame 1
      // lasts 2.
      assertEquals(1, TileMap.frameDelay(0, 2, blob));
      assertEquals(2, TileMap.frameDelay(1, 2, blob));
      assertEquals(8, TileMap.frameDelay(0, 0, blob));
   }

   @Test
   public void framesLastTheirDelayLoopAndFireTheActionOnce() {
      Actor a = new Actor();
      a.spriteData = blob;
      a.setAnimation(2);
      assertEquals(0, a.bbox[10]);
      assertFalse(Actor.isActionFrame(a));
      // Frame 0's delay of 1 means one nextFrame reaches frame 1, whose attack box ends at 26 px
      // in bbox[10].
      a.nextFrame();
      assertEquals("frame 1 has the attack box", 26 << 8, a.bbox[10]);
      assertTrue(Actor.isActionFrame(a));
      // isActionFrame is true only on the first call during each play of the action frame.
      assertFalse("once per play of the frame", Actor.isActionFrame(a));
      // Frame 1's delay of 2 keeps it for this second call.
      a.nextFrame();
      assertEquals(26 << 8, a.bbox[10]);
      assertFalse(Actor.isAnimationDone(a));
      a.nextFrame();
      a.nextFrame();
      a.nextFrame();
      assertTrue(Actor.isAnimationDone(a));
      assertEquals("looped to frame 0", 0, a.bbox[10]);
      // With mode 0 the animation plays once and holds its last frame.
      a.mode = 0;
      a.setAnimation(2);
      for (int i = 0; i < 8; i++) {
         a.nextFrame();
      }
      assertEquals("stays on the last frame", 26 << 8, a.bbox[10]);
   }

   @Test
   public void mirroringFlipsBoxesAndPoints() {
      Actor a = new Actor();
      a.spriteData = blob;
      a.setAnimation(2);
      a.nextFrame();
      // Mirroring maps the attack box from 0..26 to -26..0 in bbox[8] and bbox[10], while the body
      // box from -10 to 10 is symmetric and unchanged.
      a.setOrientation((byte) 8, (byte) 2);
      assertEquals(-26 << 8, a.bbox[8]);
      assertEquals(0, a.bbox[10]);
      assertEquals(-10 << 8, a.bbox[0]);
      assertEquals(10 << 8, a.bbox[2]);
      a.setAnimation(5);
      // Anchors come back as 16-bit values, so -10 reads as -10 & 0xFFFF, which is 65526.
      assertEquals(-10 & 0xFFFF, a.getAnchor(0));
      assertEquals(0, a.getAnchor(1));
      assertEquals(1, Actor.getSpawnPointCount(a));
      assertEquals(0, Actor.attackCount(a));
   }
}
