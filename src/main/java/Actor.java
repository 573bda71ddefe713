/*
 * Keeps an actor's map and screen position, its three boxes and one animation of a sprite blob,
 * all read through TileMap. setAnimation or setFrame jumps to a frame, and enterFrame then
 * re-reads that frame's record: the action-frame bit and the boxes, scaled to 24.8 and mirrored
 * when transform is 2. paint draws the current frame and then calls nextFrame unless stateFlags
 * holds bit 1 or 2; nextFrame counts ticks against each frame's delay. Anchor and attack points
 * come from the same frame record, with x negated under the mirror.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base of Player and Actor2, and a bare sprite for the title emblem and the player's legs: map
 * position, boxes and one animation of a sprite blob (see TileMap.frameRecord for its layout).
 */
public class Actor {
   public int x;

   public int y;

   public int screenX;

   public int screenY;

   public int pixelOffsetX;

   public int pixelOffsetY;

   public int drawOffsetX;

   public int drawOffsetY;

   public int shakeOffset;

   public int facing;

   public int dir;

   /** Body (0..3), sensor (4..7) and attack (8..11) boxes, 24.8, relative to the origin. */
   public int[] bbox;

   public byte[] spriteData;

   public int mode;

   public byte dirBit;

   public int transform;

   public int stateFlags;

   public int aiState;

   public int velX;

   public int velY;

   public int type;

   public int id;

   public int hp;

   public int slotIndex;

   public int hitFlags;

   public int hitType;

   public int timer;

   public Object target;

   private int anim = -1;

   private int frame;

   private int ticks;

   private boolean done = true;

   private boolean actionArmed;

   private int tint;

   public Actor() {
      bbox = new int[12];
      // Bit 1 of mode makes animations loop; without it nextFrame holds the last frame once the
      // animation ends.
      mode = 2;
   }

   public void setAnimation(int a) {
      anim = a;
      frame = 0;
      ticks = 0;
      done = false;
      enterFrame();
   }

   public void setFrame(int n) {
      frame = n;
      ticks = 0;
      done = false;
      enterFrame();
   }

   public void setOrientation(byte mask, byte t) {
      dirBit = mask;
      // dirBit is stored on every call, but the boxes are only recomputed when the transform
      // really changes.
      if (t != transform) {
         transform = t;
         refreshBoxes();
      }
   }

   public void paint(Graphics g) {
      if (anim == -1) {
         return;
      }
      // screenX, screenY and the draw offsets are 24.8, so they are shifted down to pixels before
      // the whole-pixel offsets are added; e.g. screenX 0x1280 with no offsets gives x 18.
      paintAt(g, (screenX + drawOffsetX >> 8) + pixelOffsetX, (screenY + drawOffsetY >> 8) + pixelOffsetY);
      if ((stateFlags & 6) == 0) {
         nextFrame();
      }
   }

   public void paintAt(Graphics g, int x, int y) {
      TileMap.drawFrame(g, x, y, anim, frame, -1, true, transform, spriteData);
   }

   public void nextFrame() {
      // frameDelay turns a zero delay into -1, so ++ticks is never below it and such a frame
      // advances on every call; at the end, done is set and the frame either wraps to 0 or stays
      // on the last frame without enterFrame running again.
      int count = TileMap.frameCount(anim, spriteData);
      if (anim == -1 || count == 0) {
         return;
      }
      if (++ticks < TileMap.frameDelay(frame, anim, spriteData)) {
         return;
      }
      ticks = 0;
      if (++frame >= count) {
         done = true;
         if ((mode & 2) == 0) {
            frame = count - 1;
            return;
         }
         frame = 0;
      }
      enterFrame();
   }

   public void destroy() {
      spriteData = null;
      resetActor();
   }

   public void resetActor() {
      anim = -1;
      frame = 0;
      done = true;
      actionArmed = false;
      transform = 0;
      dirBit = 0;
      refreshBoxes();
   }

   public void setTint(int c) {
      tint = c;
   }

   public int getAnchor(int i) {
      if (i >= getSpawnPointCount(this)) {
         return 0;
      }
      // x goes in the high 16 bits and y, masked, in the low 16, so a negative y cannot spill into
      // x; e.g. point (3, -2) gives 0x0003FFFE.
      return getSpawnPointX(this, i) << 16 | getSpawnPointY(this, i) & 0xFFFF;
   }

   public boolean isInRange(Actor o) {
      return true;
   }

   public static int getAnimation(Actor a) {
      return a.anim;
   }

   public static boolean isAnimationDone(Actor a) {
      return a.done;
   }

   public static boolean isActionFrame(Actor a) {
      // Reading clears the flag, so only the first caller after an action frame is entered sees
      // true.
      boolean armed = a.actionArmed;
      a.actionArmed = false;
      return armed;
   }

   public static void setFlagBits(Actor a, int mask, int v) {
      // Only the bits in mask take their value from v; e.g. hitFlags 0b1010, mask 0b0110 and v
      // 0b0100 give 0b1100.
      a.hitFlags = a.hitFlags & ~mask | v & mask;
   }

   public static void applyShake(Actor a) {
      a.drawOffsetX = a.shakeOffset;
   }

   public static void resetShake(Actor a) {
      a.shakeOffset = 0;
      a.drawOffsetX = 0;
   }

   public static boolean shouldSkipTick(Actor a) {
      return (a.stateFlags & 2) != 0;
   }

   public static int getSpawnPointCount(Actor a) {
      return a.pointCount(0);
   }

   public static int getSpawnPointX(Actor a, int k) {
      return a.point(0, k, 0);
   }

   public static int getSpawnPointY(Actor a, int k) {
      return a.point(0, k, 1);
   }

   public static int attackCount(Actor a) {
      return a.pointCount(1);
   }

   public static int attackOffsetX(Actor a, int k) {
      return a.point(1, k, 0);
   }

   public static int attackOffsetY(Actor a, int k) {
      return a.point(1, k, 1);
   }

   private void enterFrame() {
      int rec = TileMap.frameRecord(spriteData, anim, frame);
      // Bit 8 of the delay word marks an action frame; without a frame record the flag is cleared.
      actionArmed = rec != -1 && (TileMap.word(spriteData, rec) & 0x100) != 0;
      refreshBoxes();
   }

   private void refreshBoxes() {
      int rec = TileMap.frameRecord(spriteData, anim, frame);
      for (int i = 0; i < 12; i += 4) {
         int l = 0;
         int t = 0;
         int r = 0;
         int b = 0;
         if (rec != -1) {
            l = TileMap.word(spriteData, rec + 7 + i);
            t = TileMap.word(spriteData, rec + 8 + i);
            r = TileMap.word(spriteData, rec + 9 + i);
            b = TileMap.word(spriteData, rec + 10 + i);
         }
         // Mirroring swaps and negates left and right, so a box from -4 to 10 becomes -10 to 4.
         if (transform == 2) {
            int m = l;
            l = -r;
            r = -m;
         }
         bbox[i] = l << 8;
         bbox[i + 1] = t << 8;
         bbox[i + 2] = r << 8;
         bbox[i + 3] = b << 8;
      }
   }

   // Word offset of a point list of the current frame (0 anchor/spawn points, 1 attack points),
   // which starts with its count; -1 when there is no frame.
   private int pointList(int list) {
      int rec = TileMap.frameRecord(spriteData, anim, frame);
      if (rec == -1) {
         return -1;
      }
      int w = rec + 19;
      // The attack list comes right after the anchor list, so its offset skips the anchor count
      // word and two words per anchor point.
      return list == 0 ? w : w + 1 + 2 * TileMap.word(spriteData, w);
   }

   private int pointCount(int list) {
      int w = pointList(list);
      return w == -1 ? 0 : TileMap.word(spriteData, w);
   }

   private int point(int list, int k, int axis) {
      // k must be below the matching count, which is 0 when there is no frame; x is negated under
      // the mirror to stay in line with the flipped boxes.
      int v = TileMap.word(spriteData, pointList(list) + 1 + 2 * k + axis);
      return axis == 0 && transform == 2 ? -v : v;
   }
}
