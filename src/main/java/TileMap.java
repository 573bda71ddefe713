/*
 * Static state for the view, one map layer and its camera, text pages, a dialog box and input,
 * with every resource parsed from number or text files under /tab, /spr, /map, /txt and /dlg.
 * loadNumbers is the shared parser. Sprite blobs and their images are cached with use counts, and
 * frameIndex caches each blob's frame offsets for Actor. loadMapFile fills metrics, the collision
 * grid and the trigger objects, which the grid helpers then query in 24.8. Texts pass through a
 * page, '%' substitution and cached wrapping before drawing, and the dialog advances on keys while
 * drawDialog skips trade lines that don't match tradeStatus.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * All static: the view, the tile map and its camera, text pages, the dialog box, keys, resources
 * and byte and bit access. px = map pixels; 24.8 = px << 8; view-relative coordinates get viewX
 * and viewY added when drawn.
 */
public class TileMap {
   public static int viewWidth;

   public static int viewHeight;

   public static int viewX;

   public static int viewY;

   public static int frameCounter;

   /**
    * 23 ints per layer: 1, 2 columns and rows; 4, 5 map size; 6, 7 tile size; 10, 11 camera left
    * and top; 12, 13 camera size; 14..17 the window x, y, w, h; 22 the chest-bit index.
    */
   public static int[] metrics = new int[23];

   public static byte[] collision;

   public static short[] objects;

   public static int objectCount;

   public static int layerCount = 1;

   public static int mainLayer;

   public static int topLayer;

   public static TiledLayer[] sheets;

   public static int bgColor;

   public static int mapEvent = -1;

   public static int mapMusic = -1;

   public static int timerY = 2;

   public static int transitionState;

   public static int hotspot = -1;

   public static int triggerObject = -1;

   public static int triggerTerrain = -1;

   public static char[] textChars;

   public static int[] textOffsets;

   /**
    * Room for 11 digits; drawNumber stops filling there.
    */
   public static char[] digitBuffer = new char[11];

   public static char[] dialogText;

   public static int dialogId;

   public static int dialogCommand;

   public static int dialogArg;

   public static int dialogHeight;

   public static int dialogFlags;

   public static int tradeStatus;

   public static int speaker = -1;

   public static int lastSpeaker = -1;

   public static int action;

   public static int keyCode;

   public static boolean inputPending;

   /**
    * Counts presses made while Host.flags has bit 0x40000 set; commit sets it back to 0.
    */
   public static int pendingCount;

   private static String textParam = "";

   /**
    * Text pages by number, each an Object[] of the char array and its offsets.
    */
   private static Hashtable pages = new Hashtable();

   /**
    * Wrapped lines keyed by text id << 16 | width, valid only for the current page and parameter.
    */
   private static Hashtable lineCache = new Hashtable();

   /**
    * Sprite blobs keyed by data id; blobUses holds, per id, how many loadSprite calls are not yet
    * released.
    */
   private static Hashtable blobs = new Hashtable();

   private static Hashtable blobUses = new Hashtable();

   /**
    * Images keyed by the image id in a blob's word 0, shared by every blob naming that id.
    */
   private static Hashtable images = new Hashtable();

   /**
    * Keyed by the blob array itself, so the identity of the byte[] matters, not its contents.
    */
   private static Hashtable frameIndexes = new Hashtable();

   private static Vector dialogLines;

   /**
    * Index of the dialog line shown; it reaches the line count once the dialog has run out.
    */
   private static int dialogBox;

   /**
    * 0 selects the first answer of a question line, 1 the second.
    */
   private static int dialogChoice;

   private static int dialogWidth;

   public static void setSize(int w, int h, boolean b) {
      viewX = 0;
      viewY = 0;
   }

   // The Host lifecycle calls below have nothing to do here.
   public static void setPhase(int phase) {
   }

   public static void setRegion(int a, int b, int c) {
   }

   public static void reset() {
   }

   public static void setTimeout(int t) {
   }

   public static void save() {
   }

   public static void restore() {
   }

   public static void flush() {
      // Clears every cache, use counts included; a later releaseResource for an older handle finds
      // no count and returns, and drawFrame draws nothing for a blob until loadSprite puts its
      // image back.
      pages.clear();
      lineCache.clear();
      blobs.clear();
      blobUses.clear();
      images.clear();
      frameIndexes.clear();
   }

   // ---- resources ----

   /** Every integer of a numbers file: decimal or 0x hex, '#' comments; null when absent. */
   static int[] loadNumbers(String path) {
      String s = readText(path);
      if (s == null) {
         return null;
      }
      // Starts with room for 64 numbers, doubles when full, and trims the result to the count
      // found.
      int[] out = new int[64];
      int n = 0;
      int i = 0;
      int len = s.length();
      while (i < len) {
         char c = s.charAt(i);
         // '#' skips to the end of the line; the '\n' itself is stepped over by the last branch on
         // the next pass.
         if (c == '#') {
            while (i < len && s.charAt(i) != '\n') {
               i++;
            }
         } else if (c == '-' || c >= '0' && c <= '9') {
            int start = i++;
            // A token runs over digits, x and hex letters, so 0x1F reads as one token; '-' only
            // counts as the first char, and a decimal token with letters in it, such as 12ab,
            // makes parseInt throw out of this method.
            while (i < len && Character.isDigit(s.charAt(i)) || i < len && "xXabcdefABCDEF".indexOf(s.charAt(i)) >= 0) {
               i++;
            }
            String t = s.substring(start, i);
            boolean neg = t.startsWith("-");
            if (neg) {
               t = t.substring(1);
            }
            // Hex is parsed as a long so values up to 0xFFFFFFFF fit before the cast; e.g. 0xFFFF
            // stays 65535 and 0xFFFFFFFF becomes -1.
            int v = t.startsWith("0x") || t.startsWith("0X") ? (int) Long.parseLong(t.substring(2), 16) : Integer.parseInt(t);
            if (n == out.length) {
               int[] grown = new int[n * 2];
               System.arraycopy(out, 0, grown, 0, n);
               out = grown;
            }
            out[n++] = neg ? -v : v;
         } else {
            i++;
         }
      }
      int[] result = new int[n];
      System.arraycopy(out, 0, result, 0, n);
      return result;
   }

   static String readText(String path) {
      try {
         InputStream in = TileMap.class.getResourceAsStream(path);
         if (in == null) {
            return null;
         }
         // The buffer doubles whenever it fills, so read always has room; the bytes are decoded as
         // UTF-8, and any I/O or decoding error gives null.
         byte[] buf = new byte[1024];
         int n = 0;
         int r;
         while ((r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
            if (n == buf.length) {
               byte[] grown = new byte[n * 2];
               System.arraycopy(buf, 0, grown, 0, n);
               buf = grown;
            }
         }
         in.close();
         return new String(buf, 0, n, "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   public static int[] loadIntTable(int id) {
      return loadNumbers("/tab/" + id + ".txt");
   }

   public static short[] loadShortTable(int id) {
      int[] v = loadIntTable(id);
      short[] out = new short[v.length];
      for (int i = 0; i < v.length; i++) {
         // The cast keeps only the low 16 bits, so 0xFFFF becomes -1.
         out[i] = (short) v[i];
      }
      return out;
   }

   public static byte[] loadByteTable(int id) {
      int[] v = loadIntTable(id);
      byte[] out = new byte[v.length];
      for (int i = 0; i < v.length; i++) {
         // Only the low 8 bits survive, so 255 becomes -1.
         out[i] = (byte) v[i];
      }
      return out;
   }

   public static Object getResource(int id) {
      return null;
   }

   /** Loads sprite data (one big-endian short per number) and its image; returns the handle. */
   public static int loadSprite(int data, int image, int type) {
      Integer key = new Integer(data);
      // Blobs are cached by data id; each number of the file is one 16-bit word, stored high byte
      // first so that word() reads it back.
      byte[] blob = (byte[]) blobs.get(key);
      if (blob == null) {
         int[] v = loadNumbers("/spr/" + data + ".txt");
         blob = new byte[v.length * 2];
         for (int i = 0; i < v.length; i++) {
            blob[2 * i] = (byte) (v[i] >> 8);
            blob[2 * i + 1] = (byte) v[i];
         }
         blobs.put(key, blob);
      }
      // An explicit image id overwrites word 0 of the cached blob itself, so it changes the image
      // for every holder of that blob.
      if (image != -1) {
         blob[0] = (byte) (image >> 8);
         blob[1] = (byte) image;
      }
      Integer img = new Integer(word(blob, 0));
      // The image is loaded once per image id and then shared.
      if (images.get(img) == null) {
         ImageSet s = MathUtil.loadImage(img.intValue(), 0);
         images.put(img, s.images[0]);
      }
      // Every call counts one use, cached or not, and releaseResource takes one away per call; the
      // handle returned is the data id itself.
      Integer uses = (Integer) blobUses.get(key);
      blobUses.put(key, new Integer(uses == null ? 1 : uses.intValue() + 1));
      return data;
   }

   public static Object loadBytes(int handle) {
      return blobs.get(new Integer(handle));
   }

   public static void releaseResource(int handle, int type) {
      Integer key = new Integer(handle);
      Integer uses = (Integer) blobUses.get(key);
      if (uses == null) {
         return;
      }
      // Only the last release drops the blob and its frame index.
      if (uses.intValue() > 1) {
         blobUses.put(key, new Integer(uses.intValue() - 1));
         return;
      }
      byte[] blob = (byte[]) blobs.get(key);
      blobUses.remove(key);
      blobs.remove(key);
      frameIndexes.remove(blob);
      Integer img = new Integer(word(blob, 0));
      // The image stays while any remaining blob still names the same image id in word 0.
      for (Enumeration e = blobs.elements(); e.hasMoreElements();) {
         if (word((byte[]) e.nextElement(), 0) == img.intValue()) {
            return;
         }
      }
      images.remove(img);
   }

   /** Word w of a sprite blob, a signed big-endian short. */
   static int word(byte[] b, int w) {
      // The high byte sign-extends and the low byte is masked, so the bytes 0xFF, 0xFE read as -2.
      return (short) (b[2 * w] << 8 | b[2 * w + 1] & 0xFF);
   }

   /**
    * Word offsets of the frame records, per animation. A blob is: image id, animation count, then
    * per animation its frame count and frame records of delay (bit 8 = action frame), sx sy w h,
    * ox oy, 12 box values, n and n anchor points, m and m attack points.
    */
   static int[][] frameIndex(byte[] data) {
      int[][] index = (int[][]) frameIndexes.get(data);
      if (index == null) {
         index = new int[word(data, 1)][];
         int w = 2;
         for (int a = 0; a < index.length; a++) {
            index[a] = new int[word(data, w++)];
            for (int f = 0; f < index[a].length; f++) {
               // Each record is 19 fixed words followed by the anchor and attack lists, each a
               // count plus two words per point; e.g. 1 anchor and 0 attack points make a record
               // of 19 + 3 + 1 = 23 words.
               index[a][f] = w;
               w += 19;
               w += 1 + 2 * word(data, w);
               w += 1 + 2 * word(data, w);
            }
         }
         frameIndexes.put(data, index);
      }
      return index;
   }

   /** Word offset of frame f of anim a (clamped to the last frame), -1 if there is none. */
   static int frameRecord(byte[] data, int anim, int f) {
      if (data == null || anim < 0) {
         return -1;
      }
      int[][] index = frameIndex(data);
      if (anim >= index.length || index[anim].length == 0) {
         return -1;
      }
      // Frame numbers past the end read the last frame; e.g. f 7 in a 3-frame animation gives
      // frame 2's record.
      return index[anim][Math.min(f, index[anim].length - 1)];
   }

   public static int frameCount(int anim, byte[] data) {
      if (data == null || anim < 0 || anim >= frameIndex(data).length) {
         return 0;
      }
      return frameIndex(data)[anim].length;
   }

   public static int frameDelay(int frame, int anim, byte[] data) {
      int rec = frameRecord(data, anim, frame);
      // Only the low byte is the delay in ticks, since bit 8 is the action flag; a zero delay
      // returns -1, so Actor.nextFrame advances on every tick.
      int delay = rec == -1 ? 0 : word(data, rec) & 0xFF;
      return delay == 0 ? -1 : delay;
   }

   public static void drawFrame(Graphics g, int x, int y, int anim, int frame, int u, boolean rel, int transform, byte[] data) {
      int rec = frameRecord(data, anim, frame);
      if (rec == -1) {
         return;
      }
      Image img = (Image) images.get(new Integer(word(data, 0)));
      int w = word(data, rec + 3);
      int h = word(data, rec + 4);
      if (img == null || w <= 0 || h <= 0) {
         return;
      }
      int ox = word(data, rec + 5);
      // Under the mirror the region is flipped around x: it spans -ox-w to -ox instead of ox to
      // ox+w, so ox 2 and w 10 start drawing at x-12.
      int px = viewX + x + (transform == 2 ? -ox - w : ox);
      g.drawRegion(img, word(data, rec + 1), word(data, rec + 2), w, h, transform == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, viewY + y + word(data, rec + 6), Graphics.TOP | Graphics.LEFT);
   }

   public static void drawImageSet(Graphics g, ImageSet s, byte anchor) {
      // Centres the first image on the middle of the view.
      g.drawImage(s.images[0], viewX + (viewWidth >> 1), viewY + (viewHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
   }

   public static void tileImage(Graphics g, int x, int y, int w, int h, ImageSet s, int a, int tw, int th) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      // clipRect intersects with the caller's clip so that the repeated tiles are cut at the
      // rectangle; the saved clip is put back afterwards.
      g.clipRect(x, y, w, h);
      for (int j = y; j < y + h; j += th) {
         for (int i = x; i < x + w; i += tw) {
            // Each tile is the tw by th top-left region of the image, repeated across and down
            // from (x, y).
            g.drawRegion(s.images[0], 0, 0, tw, th, Sprite.TRANS_NONE, i, j, Graphics.TOP | Graphics.LEFT);
         }
      }
      g.setClip(cx, cy, cw, ch);
   }

   // ---- bytes and bits ----

   public static short readShort(byte[] b, int off) {
      // Little-endian, unlike word(): low byte first, with the high byte keeping its sign; e.g.
      // bytes 0x34, 0x12 give 0x1234.
      return (short) (b[off] & 0xFF | b[off + 1] << 8);
   }

   public static void writeShort(byte[] b, int off, short v) {
      b[off] = (byte) v;
      b[off + 1] = (byte) (v >> 8);
   }

   public static int readInt(byte[] b, int off) {
      // Little-endian; the top byte needs no mask because its sign already fills bits 24 to 31.
      return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
   }

   public static void writeInt(byte[] b, int off, int v) {
      for (int i = 0; i < 4; i++) {
         b[off + i] = (byte) (v >> 8 * i);
      }
   }

   /** Is the bits-wide field at bit byteOff * 8 + index * bits + k (MSB-first) non-zero? */
   public static boolean testBit(byte[] b, int index, int k, int bits, int byteOff) {
      // e.g. byteOff 1, index 2, bits 3 and k 0 start at bit 8 + 6 = 14, which is byte 1 mask
      // 0x02, then check bits 15 and 16, the last being byte 2 mask 0x80.
      int p = byteOff * 8 + index * bits + k;
      for (int i = p; i < p + bits; i++) {
         if ((b[i >> 3] & 0x80 >> (i & 7)) != 0) {
            return true;
         }
      }
      return false;
   }

   public static void setBit(byte[] b, int index, int k, int bits, int byteOff) {
      int p = byteOff * 8 + index * bits + k;
      // Sets every bit of the same field that testBit reads; this method only ever sets bits.
      for (int i = p; i < p + bits; i++) {
         b[i >> 3] |= 0x80 >> (i & 7);
      }
   }

   public static int randomRange(int lo, int hi) {
      // Both ends are inclusive: (3, 5) draws nextInt(3) and gives 3, 4 or 5, and hi below lo
      // gives lo.
      return hi < lo ? lo : lo + MathUtil.rng.nextInt(hi - lo + 1);
   }

   // ---- keys ----

   public static void setKey(int key, boolean down) {
      int bit = 0;
      // Fire, 5 and -7 map to bit 1, up or 2 to 2, down or 8 to 4, left or 4 to 8 and right or 6
      // to 0x10; any other key gets no bit but still sets keyCode and inputPending on a press.
      if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == -7) {
         bit = 1;
      } else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
         bit = 2;
      } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
         bit = 4;
      } else if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
         bit = 8;
      } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
         bit = 0x10;
      }
      // A release only clears its own bit and leaves keyCode and pendingCount as they were.
      if (!down) {
         action &= ~bit;
         return;
      }
      action |= bit;
      keyCode = key;
      inputPending = true;
      if ((Host.flags & 0x40000) != 0) {
         pendingCount++;
      }
   }

   public static void commit() {
      pendingCount = 0;
   }
   // ---- map ----

   /** Loads /map/<map>.txt: layer 0's metrics, collision, tiles, objects, colour and entry event. */
   public static boolean loadMapFile(int map, int a, int arg, int b) {
      // The numbers are cols, rows, tile image id, background colour, entry event, chest-bit
      // index, then cols*rows tiles, cols*rows collision bytes, the object count and five shorts
      // per object; e.g. a 10x8 map has its collision at 86 and its object count at 166.
      int[] v = loadNumbers("/map/" + map + ".txt");
      int cols = v[0];
      int rows = v[1];
      int cells = cols * rows;
      metrics[1] = cols;
      metrics[2] = rows;
      // Tiles are always 36 px square, so a 10-column map is 360 px wide.
      metrics[6] = 36;
      metrics[7] = 36;
      metrics[4] = cols * 36;
      metrics[5] = rows * 36;
      metrics[22] = v[5];
      bgColor = v[3];
      mapEvent = v[4];
      sheets = new TiledLayer[1];
      sheets[0] = new TiledLayer(cols, rows, MathUtil.loadImage(v[2], 0).images[0], 36, 36);
      collision = new byte[cells];
      for (int i = 0; i < cells; i++) {
         sheets[0].setCell(i % cols, i / cols, v[6 + i]);
         collision[i] = (byte) v[6 + cells + i];
      }
      int p = 6 + 2 * cells;
      objectCount = v[p++];
      objects = new short[objectCount * 5];
      for (int i = 0; i < objects.length; i++) {
         objects[i] = (short) v[p + i];
      }
      // The camera starts at the map's top-left, and both the window and the camera size become
      // the whole view.
      resetCamera(0);
      setWindow(0, 0, viewWidth, viewHeight);
      setViewport(0, viewWidth, viewHeight, false);
      return false;
   }

   public static void setWindow(int x, int y, int w, int h) {
      metrics[14] = x;
      metrics[15] = y;
      metrics[16] = w;
      metrics[17] = h;
   }

   public static void setViewport(int layer, int w, int h, boolean clamp) {
      metrics[12] = w;
      metrics[13] = h;
   }

   /** Camera position: (x, y) is its top-left, or else the map point to centre. */
   public static void setScroll(int layer, int x, int y, boolean topLeft, boolean clamp) {
      // Centring subtracts half the camera size, and clamping then keeps the camera inside the
      // map; e.g. a 360 px map and a 240 px camera centred on x 20 give -100, clamped to 0, and a
      // map narrower than the camera always gives 0.
      if (!topLeft) {
         x -= metrics[12] >> 1;
         y -= metrics[13] >> 1;
      }
      if (clamp) {
         x = Math.max(0, Math.min(x, metrics[4] - metrics[12]));
         y = Math.max(0, Math.min(y, metrics[5] - metrics[13]));
      }
      metrics[10] = x;
      metrics[11] = y;
   }

   public static void resetCamera(int layer) {
      metrics[10] = 0;
      metrics[11] = 0;
   }

   public static void drawMap(int layer, Graphics g, int x, int y, boolean b) {
      if (sheets == null) {
         return;
      }
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      // Clips to the window and places the layer so that the camera point metrics[10], metrics[11]
      // lands on the window's top-left; the caller's clip is put back after painting.
      g.clipRect(viewX + metrics[14], viewY + metrics[15], metrics[16], metrics[17]);
      sheets[0].setPosition(viewX + metrics[14] + x - metrics[10], viewY + metrics[15] + y - metrics[11]);
      sheets[0].paint(g);
      g.setClip(cx, cy, cw, ch);
   }

   public static void drawOverlay(Graphics g, int color) {
      // Fills the four bands above, below, left and right of the window, so only the window shows
      // through.
      int x = metrics[14];
      int y = metrics[15];
      g.setColor(color);
      g.fillRect(viewX, viewY, viewWidth, y);
      g.fillRect(viewX, viewY + y + metrics[17], viewWidth, viewHeight - y - metrics[17]);
      g.fillRect(viewX, viewY + y, x, metrics[17]);
      g.fillRect(viewX + x + metrics[16], viewY + y, viewWidth - x - metrics[16], metrics[17]);
   }

   public static void clearTiles() {
      collision = null;
      objects = null;
      objectCount = 0;
      sheets = null;
   }

   public static void flushTiles() {
      sheets = null;
   }

   // ---- grid ----

   public static int screenX(int layer, int px) {
      // Map pixels to view-relative pixels: add the window origin, subtract the camera; projectX
      // and projectY do the same in 24.8 with the offset shifted up by 8.
      return px + metrics[14] - metrics[10];
   }

   public static int screenY(int layer, int px) {
      return px + metrics[15] - metrics[11];
   }

   public static int projectX(int layer, int v) {
      return v + (metrics[14] - metrics[10] << 8);
   }

   public static int projectY(int layer, int v) {
      return v + (metrics[15] - metrics[11] << 8);
   }

   /** The centre of the cell that holds v, 24.8. */
   public static int snapX(int layer, int v) {
      // e.g. x at 50 px with 36 px tiles: 50 / 36 = 1, then 36 + 18 = 54 px, returned as 54 << 8.
      return (v >> 8) / metrics[6] * metrics[6] + (metrics[6] >> 1) << 8;
   }

   public static int snapY(int layer, int v) {
      return (v >> 8) / metrics[7] * metrics[7] + (metrics[7] >> 1) << 8;
   }

   /** Cell index of the 24.8 point, -1 outside the map. */
   private static int cellAt(int x, int y) {
      // Negatives are rejected first because the shift and division would round a small negative
      // such as -1 to cell 0.
      if (x < 0 || y < 0) {
         return -1;
      }
      int col = (x >> 8) / metrics[6];
      int row = (y >> 8) / metrics[7];
      return col < metrics[1] && row < metrics[2] ? row * metrics[1] + col : -1;
   }

   public static int tileAt(int layer, int x, int y) {
      int cell = cellAt(x, y);
      // The low two bits are the tile kind; any point off the map counts as kind 1.
      return cell == -1 ? 1 : collision[cell] & 3;
   }

   /** Bit 1 << d for each blocked neighbour (0 up, 1 right, 2 down, 3 left), 16 for the cell itself. */
   public static int blockedSides(int layer, int x, int y, boolean passSoft) {
      int sides = 0;
      int tw = metrics[6] << 8;
      int th = metrics[7] << 8;
      // One tile up, right, down and left, then the cell itself as d 4.
      int[] dx = { 0, tw, 0, -tw, 0 };
      int[] dy = { -th, 0, th, 0, 0 };
      for (int d = 0; d < 5; d++) {
         int t = tileAt(layer, x + dx[d], y + dy[d]);
         // Kinds 1 and 2 always block, kind 3 blocks unless passSoft, and kind 0 never does.
         if (t == 1 || t == 2 || t == 3 && !passSoft) {
            sides |= 1 << d;
         }
      }
      return sides;
   }

   public static void setBlock(int layer, int x, int y, byte v) {
      int cell = cellAt(x, y);
      if (cell != -1) {
         // Keeps the upper six bits of the collision byte and replaces only the low two with v.
         collision[cell] = (byte) (collision[cell] & ~3 | v & 3);
      }
   }

   public static void setBlockRect(int layer, int x1, int y1, int x2, int y2, byte v) {
      int tw = metrics[6];
      int th = metrics[7];
      // Visits every cell from the one holding (x1, y1) through the one holding (x2, y2), both
      // inclusive, passing its top-left corner in 24.8; setBlock skips cells off the map.
      for (int row = (y1 >> 8) / th; row <= (y2 >> 8) / th; row++) {
         for (int col = (x1 >> 8) / tw; col <= (x2 >> 8) / tw; col++) {
            setBlock(layer, col * tw << 8, row * th << 8, v);
         }
      }
   }

   public static int depthAt(int layer, int yPx) {
      return Math.max(0, Math.min(yPx, 1023));
   }

   /** The chest or breakable cells (type 2) in the 24.8 box, as cell << 8 | collision byte. */
   public static int findTiles(int layer, int[] out, int x1, int y1, int x2, int y2) {
      int n = 0;
      if (x2 < 0 || y2 < 0) {
         return 0;
      }
      // Rows and columns are clamped to the map, and the scan stops filling once out is full; e.g.
      // cell 25 with collision byte 0x06 is stored as 25 << 8 | 6 = 6406.
      int lastRow = Math.min((y2 >> 8) / metrics[7], metrics[2] - 1);
      int lastCol = Math.min((x2 >> 8) / metrics[6], metrics[1] - 1);
      for (int row = Math.max(0, (y1 >> 8) / metrics[7]); row <= lastRow; row++) {
         for (int col = Math.max(0, (x1 >> 8) / metrics[6]); col <= lastCol && n < out.length; col++) {
            int i = row * metrics[1] + col;
            if ((collision[i] & 3) == 2) {
               out[n++] = i << 8 | collision[i] & 0xFF;
            }
         }
      }
      return n;
   }

   /** Finds the hotspot, exit and terrain objects that the 24.8 box touches. */
   public static int checkTriggers(int x1, int y1, int x2, int y2) {
      hotspot = -1;
      triggerObject = -1;
      triggerTerrain = -1;
      int found = 0;
      for (int i = 0; i < objectCount; i++) {
         // Each object is five shorts: a kind-and-data word, then left, top, right and bottom in
         // px; an object lying fully beside the box is skipped.
         int word = objects[i * 5] & 0xFFFF;
         if (objects[i * 5 + 3] < x1 >> 8 || objects[i * 5 + 4] < y1 >> 8 || objects[i * 5 + 1] > x2 >> 8 || objects[i * 5 + 2] > y2 >> 8) {
            continue;
         }
         // The top three bits choose the kind: 0x2000 keeps the whole word, 0x4000 without bit
         // 0x1000 gives index << 16 | the low 12 bits (object 3 with 0x4025 gives 0x30025), 0x6000
         // keeps the low four bits; other kinds are not counted, and later matches overwrite
         // earlier ones.
         int kind = word & 0xE000;
         if (kind == 0x2000) {
            hotspot = word;
         } else if (kind == 0x4000 && (word & 0x1000) == 0) {
            triggerObject = i << 16 | word & 0xFFF;
         } else if (kind == 0x6000) {
            triggerTerrain = word & 0xF;
         } else {
            continue;
         }
         found++;
      }
      return found;
   }
   // ---- text ----

   private static Font font() {
      return Font.getDefaultFont();
   }

   /** The lines of a text file with \n, \\ and \\uXXXX decoded; null when absent. */
   static Vector readLines(String path) {
      String s = readText(path);
      if (s == null) {
         return null;
      }
      Vector lines = new Vector();
      StringBuffer b = new StringBuffer();
      // '\r' is dropped, so CRLF files split like LF ones; a final line without a newline is kept
      // unless it is empty.
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\n') {
            lines.addElement(b.toString());
            b.setLength(0);
         } else if (c == '\\' && i + 1 < s.length()) {
            c = s.charAt(++i);
            if (c == 'n') {
               b.append('\n');
            } else if (c == 'u') {
               // A backslash, u and exactly four hex digits become one char, and the four digits
               // are then stepped over.
               b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
               i += 4;
            } else {
               b.append(c);
            }
         } else if (c != '\r') {
            b.append(c);
         }
      }
      if (b.length() > 0) {
         lines.addElement(b.toString());
      }
      return lines;
   }

   /** Makes text page /txt/<page>.txt current: its texts, each ended by '\0', and their offsets. */
   public static void loadTextPage(int page) {
      Integer key = new Integer(page);
      Object[] loaded = (Object[]) pages.get(key);
      if (loaded == null) {
         // Each line becomes one text id in file order, followed by '\0'; e.g. lines Hi and Go
         // give the chars H, i, \0, G, o, \0 and offsets 0 and 3.
         Vector lines = readLines("/txt/" + page + ".txt");
         StringBuffer b = new StringBuffer();
         int[] offsets = new int[lines.size()];
         for (int i = 0; i < offsets.length; i++) {
            offsets[i] = b.length();
            b.append((String) lines.elementAt(i)).append('\0');
         }
         char[] chars = new char[b.length()];
         b.getChars(0, chars.length, chars, 0);
         loaded = new Object[] { chars, offsets };
         pages.put(key, loaded);
      }
      // A cached page is reused, but useText still clears the line cache.
      useText((char[]) loaded[0], (int[]) loaded[1]);
   }

   public static void useText(char[] chars, int[] offsets) {
      textChars = chars;
      textOffsets = offsets;
      clearLineCache();
   }

   /** Drops the line breaks kept for the current texts, after textChars or the parameter changes. */
   public static void clearLineCache() {
      lineCache.clear();
   }

   /** Sets the value that '%' shows in texts and dialogs: s[off..off+len), or else num. */
   public static void setTextParam(int a, int b, int num, char[] s, int off, int len) {
      // Clearing the cache matters because wrapped lines hold the text after substitution.
      textParam = s != null ? new String(s, off, len) : String.valueOf(num);
      clearLineCache();
   }

   /** Text id of the current page, with '%' replaced by the text parameter and "%%" by '%'. */
   static String text(int id) {
      if (textOffsets == null || id < 0 || id >= textOffsets.length) {
         return "";
      }
      int end = textOffsets[id];
      // The text ends at its '\0' or at the end of the chars.
      while (end < textChars.length && textChars[end] != '\0') {
         end++;
      }
      return substitute(new String(textChars, textOffsets[id], end - textOffsets[id]));
   }

   private static String substitute(String t) {
      int i = -1;
      while ((i = t.indexOf('%', i + 1)) >= 0) {
         // For "%%" the first '%' is dropped and the search resumes past the second, so one '%'
         // stays; e.g. with parameter 3, "Got % at 50%%" becomes "Got 3 at 50%".
         t = t.substring(0, i) + (t.startsWith("%%", i) ? "" : textParam) + t.substring(i + 1);
      }
      return t;
   }

   /** Breaks t at '\n' and, with a width, between words so that each line fits. */
   static Vector wrap(String t, int width) {
      Vector lines = new Vector();
      Font f = font();
      int start = 0;
      // Each '\n' ends a paragraph, so a trailing '\n' yields a final empty line.
      while (start <= t.length()) {
         int nl = t.indexOf('\n', start);
         String para = t.substring(start, nl < 0 ? t.length() : nl);
         // A long paragraph is cut at the last space whose left part fits; a single word wider
         // than width stays whole on its own line, and width 0 turns wrapping off.
         while (width > 0 && f.stringWidth(para) > width) {
            int cut = para.lastIndexOf(' ');
            while (cut > 0 && f.stringWidth(para.substring(0, cut)) > width) {
               cut = para.lastIndexOf(' ', cut - 1);
            }
            if (cut <= 0) {
               break;
            }
            lines.addElement(para.substring(0, cut));
            para = para.substring(cut + 1);
         }
         lines.addElement(para);
         if (nl < 0) {
            break;
         }
         start = nl + 1;
      }
      return lines;
   }

   private static Vector lines(int text, int width) {
      // Cached per text and width, packed as text << 16 | width; e.g. text 3 at width 120 uses key
      // 0x30078.
      Integer key = new Integer(text << 16 | width);
      Vector v = (Vector) lineCache.get(key);
      if (v == null) {
         v = wrap(text(text), width);
         lineCache.put(key, v);
      }
      return v;
   }

   public static int lineHeight(int font) {
      return font().getHeight();
   }

   public static int textWidth(int font, int text) {
      // Width of the widest line when splitting only at '\n', without wrapping.
      Vector v = lines(text, 0);
      int w = 0;
      for (int i = 0; i < v.size(); i++) {
         w = Math.max(w, font().stringWidth((String) v.elementAt(i)));
      }
      return w;
   }

   /** White with a black shadow, top-left at view-relative (x, y); returns the end x. */
   private static int drawString(Graphics g, String s, int x, int y) {
      // The shadow goes one pixel right and down first, so the white text ends up on top.
      g.setColor(0);
      g.drawString(s, viewX + x + 1, viewY + y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFFFFFF);
      g.drawString(s, viewX + x, viewY + y, Graphics.TOP | Graphics.LEFT);
      return x + font().stringWidth(s);
   }

   /** Draws one char (the arrows \u00B2 up, \u00F0 down, \u00B3 left, \u00B1 right as triangles); null measures. */
   public static int drawGlyph(Graphics g, char c, int x, int y, int font, int color) {
      int h = lineHeight(font);
      // Arrows are triangles whose side is half the line height, centred vertically, and advance
      // by that side plus 2; e.g. a 16 px line gives side 8, top offset 4 and advance 10.
      int s = h >> 1;
      boolean arrow = c == '\u00B2' || c == '\u00F0' || c == '\u00B3' || c == '\u00B1';
      int advance = arrow ? s + 2 : font().charWidth(c);
      if (g == null) {
         return x + advance;
      }
      g.setColor(color == -1 ? 0xFFFFFF : color);
      int l = viewX + x;
      int t = viewY + y + (h - s >> 1);
      if (c == '\u00B2') {
         g.fillTriangle(l, t + s, l + s, t + s, l + (s >> 1), t);
      } else if (c == '\u00F0') {
         g.fillTriangle(l, t, l + s, t, l + (s >> 1), t + s);
      } else if (c == '\u00B3') {
         g.fillTriangle(l + s, t, l + s, t + s, l, t + (s >> 1));
      } else if (c == '\u00B1') {
         g.fillTriangle(l, t, l, t + s, l + s, t + (s >> 1));
      } else {
         g.drawChar(c, l, viewY + y, Graphics.TOP | Graphics.LEFT);
      }
      return x + advance;
   }

   /** Puts the digits of value in digitBuffer (ones first, at least minDigits) and draws them. */
   public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, boolean b, int style, int font) {
      int n = 0;
      // The do-while always writes at least one digit, so 0 gives "0"; zeros pad up to minDigits
      // and the digits are reversed when drawn, e.g. 42 with minDigits 4 draws 0042; with null
      // graphics the digit count is returned.
      do {
         digitBuffer[n++] = (char) ('0' + value % 10);
         value /= 10;
      } while (value != 0 && n < digitBuffer.length);
      while (n < minDigits) {
         digitBuffer[n++] = '0';
      }
      if (g == null) {
         return n;
      }
      StringBuffer s = new StringBuffer();
      for (int i = n - 1; i >= 0; i--) {
         s.append(digitBuffer[i]);
      }
      return drawString(g, s.toString(), x, y);
   }

   /**
    * Draws text id at view-relative (x, y). layout: bits 0-15 wrap width, 16-23 rows shown from
    * line scroll. anchor: 1 centres each line on x, 4 centres the block on y, 0x10000 returns the
    * end x. With null graphics it returns the line count, else the end y.
    */
   public static int drawText(Graphics g, int text, int x, int y, int anchor, int layout, int scroll, int font) {
      // e.g. layout 0x00030078 wraps at 120 px and shows 3 rows from line scroll; rows 0 shows
      // every line from scroll on.
      Vector v = lines(text, layout & 0xFFFF);
      if (g == null) {
         return v.size();
      }
      int rows = layout >> 16 & 0xFF;
      int last = rows == 0 ? v.size() : Math.min(v.size(), scroll + rows);
      int h = lineHeight(font);
      if ((anchor & 4) != 0) {
         // Centring moves y up by half the height of the rows actually drawn.
         y -= (last - scroll) * h >> 1;
      }
      int end = x;
      for (int i = scroll; i < last; i++, y += h) {
         String line = (String) v.elementAt(i);
         int lx = (anchor & 1) != 0 ? x - (font().stringWidth(line) >> 1) : x;
         end = drawString(g, line, lx, y);
      }
      // y has been stepped past the last drawn line, so the end y is the top of the next line.
      return (anchor & 0x10000) != 0 ? end : y;
   }

   // ---- dialog ----

   /** Opens /dlg/<id>.txt: one box per line, '@' + letter speaker marks, '?', '+', '-' trade lines. */
   public static void startDialog(int id, int box, int width, int a, int b, int c) {
      dialogId = id;
      // The file is also kept joined with '\n' in dialogText; a missing file gives an empty dialog
      // that is already finished.
      dialogLines = readLines("/dlg/" + id + ".txt");
      if (dialogLines == null) {
         dialogLines = new Vector();
      }
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < dialogLines.size(); i++) {
         all.append((String) dialogLines.elementAt(i)).append('\n');
      }
      dialogText = new char[all.length()];
      all.getChars(0, dialogText.length, dialogText, 0);
      dialogBox = 0;
      dialogChoice = 0;
      dialogWidth = width;
      speaker = -1;
      lastSpeaker = -1;
      dialogCommand = 31;
      dialogFlags = 0;
      tradeStatus = 0;
      dialogArg = 0;
      // Room for three lines plus 8 px of padding, matching the three lines drawDialog shows.
      dialogHeight = 3 * lineHeight(0) + 8;
   }

   public static boolean dialogFinished() {
      return dialogLines == null || dialogBox >= dialogLines.size();
   }

   private static String dialogLine(int i) {
      return (String) dialogLines.elementAt(i);
   }

   public static void handleDialogKey(int key) {
      if (dialogFinished()) {
         return;
      }
      boolean question = dialogLine(dialogBox).startsWith("?");
      if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == -7) {
         if (question) {
            // The answer is packed as choice << 16 | step << 8 | steps, with step this question's
            // 1-based place among the '?' lines and steps their total; e.g. the second answer on
            // the first of two questions gives 0x10102.
            int step = 0;
            int steps = 0;
            for (int i = 0; i < dialogLines.size(); i++) {
               if (dialogLine(i).startsWith("?")) {
                  steps++;
                  if (i <= dialogBox) {
                     step++;
                  }
               }
            }
            dialogArg = dialogChoice << 16 | step << 8 | steps;
            // Command 33 marks a fresh answer, and drawDialog turns it into 34 on its next call.
            dialogCommand = 33;
         }
         // Any confirm moves to the next line and resets the choice to the first answer.
         dialogBox++;
         dialogChoice = 0;
      } else if (question && (key == Canvas.UP || key == Canvas.KEY_NUM2)) {
         dialogChoice = 0;
      } else if (question && (key == Canvas.DOWN || key == Canvas.KEY_NUM8)) {
         dialogChoice = 1;
      }
   }

   public static void drawDialog(Graphics g, int time, int x, int y, int f) {
      // '+' lines show only when tradeStatus is 3 and '-' lines only when it is 4; the others are
      // skipped before drawing, which can finish the dialog.
      while (!dialogFinished() && (dialogLine(dialogBox).startsWith("+") && tradeStatus != 3 || dialogLine(dialogBox).startsWith("-") && tradeStatus != 4)) {
         dialogBox++;
      }
      if (dialogCommand == 33) {
         dialogCommand = 34;
      }
      // lastSpeaker takes the speaker of the line drawn on the previous call before speaker is
      // worked out again; once the dialog is finished, speaker is left as it was.
      lastSpeaker = speaker;
      if (dialogFinished()) {
         return;
      }
      String line = dialogLine(dialogBox);
      boolean question = line.startsWith("?");
      if (line.length() > 0 && "?+-".indexOf(line.charAt(0)) >= 0) {
         line = line.substring(1);
      }
      speaker = -1;
      if (line.length() > 1 && line.charAt(0) == '@') {
         // '@' and a letter name the speaker case-insensitively through | 0x20, so @B and @b both
         // give 1.
         speaker = (line.charAt(1) | 0x20) - 'a';
         line = line.substring(2);
      }
      line = substitute(line);
      g.setColor(0x202040);
      g.fillRect(viewX + x, viewY + y, viewWidth, dialogHeight);
      g.setColor(0xFFFFFF);
      g.drawRect(viewX + x, viewY + y, viewWidth - 1, dialogHeight - 1);
      int h = lineHeight(0);
      int ty = y + 4;
      if (question) {
         // A question line is prompt|first|second: the prompt goes on top and the answers are
         // indented below, with "> " before the chosen one.
         int bar = line.indexOf('|');
         int bar2 = line.indexOf('|', bar + 1);
         drawString(g, line.substring(0, bar), x + 4, ty);
         drawString(g, (dialogChoice == 0 ? "> " : "  ") + line.substring(bar + 1, bar2), x + 12, ty + h);
         drawString(g, (dialogChoice == 1 ? "> " : "  ") + line.substring(bar2 + 1), x + 12, ty + 2 * h);
         return;
      }
      // Other lines wrap to the box width less 8 px of margin, and only the first three wrapped
      // lines are drawn.
      Vector v = wrap(line, dialogWidth - 8);
      for (int i = 0; i < v.size() && i < 3; i++, ty += h) {
         drawString(g, (String) v.elementAt(i), x + 4, ty);
      }
   }
}
