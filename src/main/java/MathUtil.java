/*
 * Static helpers used throughout the game: it keeps the MIDlet and screen size, maps key codes to
 * game actions, plays one looping MIDI track unless muted, and loads PNG images and number tables
 * into ImageSet and DataBlob. It also reads and writes MSB-first bit fields over a single shared
 * buffer whose cursor is bitPos, keeps one save record in the "save" record store, and gives trig
 * scaled by a radius plus random ints.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All static: setup, keys, sound, images, the shared bit buffer, the save record, trig and random
 * numbers.
 */
public class MathUtil {
   public static Canvas currentCanvas;

   public static MIDlet midlet;

   public static int screenWidth;

   public static int screenHeight;

   public static Object resources;

   public static boolean keepCurrentTrack;

   public static Random rng = new Random();

   public static int bitPos;

   private static byte[] bitBuffer;

   // Nothing plays before the sound question has been answered.
   private static boolean muted = true;

   private static Player track;

   public static void init(MIDlet m, int w, int h, int tileW, int tileH, int layers) {
      midlet = m;
      screenWidth = w;
      screenHeight = h;
   }

   public static void setResources(Object a, Object b, Object c) {
      resources = a;
   }

   public static void release() {
      stopTrack();
   }

   public static int translateKey(Canvas c, int keyCode) {
      // Number keys, star, pound and the codes -6 and -7 come back as raw key codes; any other key
      // becomes its game action, or stays the raw code when getGameAction gives 0 or throws.
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == -6 || keyCode == -7) {
         return keyCode;
      }
      int action = 0;
      try {
         action = c.getGameAction(keyCode);
      } catch (Exception e) {
      }
      return action != 0 ? action : keyCode;
   }

   public static void playTrack(MIDlet m, String name) {
      if (muted) {
         return;
      }
      try {
         InputStream in = MathUtil.class.getResourceAsStream(name);
         if (in == null) {
            return;
         }
         // The player loops without end (loop count -1); any failure while creating or starting it
         // goes through stopTrack, which leaves track null.
         track = Manager.createPlayer(in, "audio/midi");
         track.addPlayerListener((PlayerListener) currentCanvas);
         track.setLoopCount(-1);
         track.start();
      } catch (Throwable e) {
         stopTrack();
      }
   }

   public static void stopTrack() {
      if (track != null) {
         try {
            // An error from stop is ignored so that close and the reset to null still run.
            track.stop();
         } catch (Throwable e) {
         }
         track.close();
         track = null;
      }
   }

   public static void setMuted(boolean mute) {
      muted = mute;
      if (mute) {
         stopTrack();
      }
   }

   public static boolean toggleMute() {
      // Returns the new state, so true means sound is now off, and muting also stops the current
      // track.
      setMuted(!muted);
      return muted;
   }

   public static boolean isMuted() {
      return muted;
   }

   public static ImageSet loadImage(int id, int flags) {
      return (ImageSet) loadImageFrom(midlet, "/img/" + id + ".png", flags);
   }

   public static Object loadImageFrom(MIDlet m, String path, int flags) {
      ImageSet set = new ImageSet();
      try {
         // A missing or unreadable PNG gives null, not an ImageSet without an image.
         set.images = new Image[] { Image.createImage(path) };
      } catch (Exception e) {
         return null;
      }
      return set;
   }

   public static void disposeImage(ImageSet s) {
      if (s != null) {
         s.images = null;
      }
   }

   public static void positionLayer(TiledLayer l, int x, int y) {
      l.setPosition(x, y);
   }

   public static void setTile(TiledLayer l, int col, int row, int tile, int a, boolean b) {
      l.setCell(col, row, tile);
   }

   public static void setBitBuffer(byte[] b) {
      bitBuffer = b;
      bitPos = 0;
   }

   public static int readBits(int n) {
      int v = 0;
      for (int i = 0; i < n; i++, bitPos++) {
         // Bits are taken most significant first within each byte; e.g. buffer byte 0xA0 at bitPos
         // 0 and readBits(3) give 0b101 = 5 and leave bitPos at 3.
         v = v << 1 | bitBuffer[bitPos >> 3] >> 7 - (bitPos & 7) & 1;
      }
      return v;
   }

   public static void writeBits(int v, int n) {
      // Writes the low n bits of v, highest first, in the bit order readBits uses, setting or
      // clearing each bit so that the old contents are overwritten.
      for (int i = n - 1; i >= 0; i--, bitPos++) {
         int mask = 0x80 >> (bitPos & 7);
         if ((v >> i & 1) != 0) {
            bitBuffer[bitPos >> 3] |= mask;
         } else {
            bitBuffer[bitPos >> 3] &= ~mask;
         }
      }
   }

   public static DataBlob loadData(int id) {
      int[] values = TileMap.loadNumbers("/tab/" + id + ".txt");
      if (values == null) {
         return null;
      }
      DataBlob d = new DataBlob();
      d.bytes = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         // Each number is cut to its low byte, so 200 becomes -56; pos starts at 0.
         d.bytes[i] = (byte) values[i];
      }
      return d;
   }

   public static int dataSize(DataBlob d) {
      return d.bytes.length - d.pos;
   }

   public static byte[] readBytes(DataBlob d, int n) {
      byte[] out = new byte[n];
      // Copies n bytes from the read position and advances it, so dataSize then reports what is
      // left.
      System.arraycopy(d.bytes, d.pos, out, 0, n);
      d.pos += n;
      return out;
   }

   public static void loadRecord(byte[] buf) {
      try {
         // Only record 1 is read; a shorter record fills just the front of buf, and record-store
         // errors are swallowed.
         RecordStore rs = RecordStore.openRecordStore("save", true);
         if (rs.getNumRecords() > 0) {
            byte[] data = rs.getRecord(1);
            System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static void storeRecord(byte[] buf) {
      try {
         RecordStore rs = RecordStore.openRecordStore("save", true);
         // In a new store the first addRecord gets id 1, the id that setRecord and loadRecord then
         // address.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(buf, 0, buf.length);
         } else {
            rs.setRecord(1, buf, 0, buf.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // 256 steps per turn; y grows downward, so 64 points down.
   public static int cosScaled(long r, int a) {
      // a is masked to 0..255, so 256 wraps to 0; e.g. cosScaled(100, 64) truncates cos(pi/2)*100
      // to 0, and sinScaled(100, 64) gives 100.
      return (int) (r * Math.cos(Math.PI * (a & 255) / 128));
   }

   public static int sinScaled(long r, int a) {
      return (int) (r * Math.sin(Math.PI * (a & 255) / 128));
   }

   public static int random() {
      return rng.nextInt();
   }

   public static int abs(int v) {
      // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
      return v < 0 ? -v : v;
   }
}
