import java.io.File;
import java.io.FileWriter;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainApp in MicroEmulator (in this class loader) and drives it with keys. */
public final class Game {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static {
      // Records go to files under a fresh home, so they survive a restart of the MIDlet in this JVM.
      File home = new File(System.getProperty("java.io.tmpdir"), "game-home-" + System.nanoTime());
      home.mkdirs();
      System.setProperty("user.home", home.getPath());
   }

   /** Starts the game from a JAD with the standard properties plus the extra lines given. */
   public static void start(String... jadLines) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      FileWriter w = new FileWriter(jad);
      // The credits test expects "Version 1.0.5", which matches MIDlet-Version here.
      w.write("MIDlet-Name: Game\nMIDlet-Vendor: The developers\nMIDlet-Version: 1.0.5\nMIDlet-1: Game, , MainApp\n"
            + "MIDlet-Jar-URL: game.jar\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
      for (String l : jadLines) {
         w.write(l + "\n");
      }
      w.close();
      // The system class loader makes MainApp's statics the ones the tests read. File RMS keeps
      // records across a restart in this JVM. 240x320 is the size LaunchTest expects.
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "file", "--propertiesjad", jad.getPath(), "MainApp" });
      if (!(MIDletBridge.getCurrentMIDlet() instanceof MainApp)) {
         throw new AssertionError("MainApp did not start");
      }
      // A frame count above 2 shows the loop has run on the first screen.
      await("the sound question", () -> Host.level == 10 && TileMap.frameCounter > 2);
   }

   public static void press(int key) throws Exception {
      Host.canvas.KEYPRESSED(key);
      frames(2);
      // A press can leave Host.canvas null, and then there is nothing to release.
      if (Host.canvas != null) {
         Host.canvas.KEYRELEASED(key);
         frames(2);
      }
   }

   /** Holds a key for n frames. */
   public static void hold(int key, int n) throws Exception {
      Host.canvas.KEYPRESSED(key);
      frames(n);
      Host.canvas.KEYRELEASED(key);
      frames(1);
   }

   /** Waits until the game loop has run n more frames. */
   public static void frames(int n) throws Exception {
      int start = TileMap.frameCounter;
      int level = Host.level;
      // This never throws. It ends after n frames, on a screen change, or after 100 ms per frame
      // plus 2 s (n=2 gives 2200 ms).
      long end = System.currentTimeMillis() + 100L * n + 2000;
      while (Host.level == level && TileMap.frameCounter < start + n && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void await(String what, Check c) throws Exception {
      // Fails after 15 s, polling every 5 ms.
      long end = System.currentTimeMillis() + 15000;
      while (!c.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(5);
      }
   }

   /** From the sound question (music off) through the logos and title to the main menu. */
   public static void toMainMenu() throws Exception {
      press(DOWN);
      press(FIRE);
      await("the first logo", () -> Host.level == 0);
      await("the title", () -> Host.level == 2);
      frames(3);
      press(FIRE);
      await("the main menu", () -> Host.level == 3);
      frames(2);
   }

   /** From the main menu, answers yes to the quit question and waits until the MIDlet has stopped. */
   public static void quitFromMainMenu() throws Exception {
      frames(2);
      press(UP);
      press(FIRE);
      await("the quit question", () -> Host.level == 8);
      frames(2);
      press(FIRE);
      await("the game to stop", () -> Host.threadStopped && !Host.running);
   }

   /** From the main menu, starts or continues the game in slot 0 and waits until play runs. */
   public static void play() throws Exception {
      press(FIRE);
      await("the save slots", () -> Host.level == 5);
      frames(2);
      press(FIRE);
      await("play", () -> Host.level == 13 && GameEngine.gameState == 1);
      frames(3);
   }

   /** Starts a new game in an empty slot 0 and closes its entry dialog. */
   public static void newGame() throws Exception {
      start();
      toMainMenu();
      play();
      await("the entry dialog", () -> (GameEngine.gameFlags & 0x80) != 0, 20);
      closeDialog();
   }

   /** Presses fire until the open dialog has closed, then lets the 16 frames pass in which keys are ignored. */
   public static void closeDialog() throws Exception {
      // At most 12 presses, so a dialog that never closes cannot loop forever.
      for (int i = 0; i < 12 && (GameEngine.gameFlags & 0x80) != 0; i++) {
         press(FIRE);
      }
      // 17 frames covers the 16 ignored frames plus one.
      frames(17);
   }

   public static void await(String what, Check c, int frames) throws Exception {
      // The condition is checked once per frame for at most this many frames, then once more
      // before failing.
      for (int i = 0; i < frames && !c.ok(); i++) {
         frames(1);
      }
      if (!c.ok()) {
         throw new AssertionError("not within " + frames + " frames: " + what);
      }
   }

   /** Puts the player at map pixel (x, y). */
   public static void teleport(int x, int y) throws Exception {
      // Positions are in 1/256 pixel: x=10 gives 2560.
      GameEngine.player.x = x << 8;
      GameEngine.player.y = y << 8;
      frames(2);
   }

   /** The active creature of the given enemy type, or null. */
   public static Actor2 creature(int typeIndex) {
      // Only slots 1 to 16 are searched. Slot 0 is never returned.
      for (int i = 1; i < 17; i++) {
         Actor2 m = (Actor2) GameEngine.actors[i];
         // Bit 8 of stateFlags marks an active actor. Type 7 is left out.
         if ((m.stateFlags & 8) != 0 && m.typeIndex == typeIndex && m.type != 7) {
            return m;
         }
      }
      return null;
   }

   /** An active actor with any of these state bits, of this kind (type), or null. */
   public static Actor2 actor(int type, int stateBits) {
      for (int i = 1; i < 17; i++) {
         Actor2 m = (Actor2) GameEngine.actors[i];
         // A stateBits of 0 matches any state.
         if ((m.stateFlags & 8) != 0 && m.type == type && (stateBits == 0 || (m.stateFlags & stateBits) != 0)) {
            return m;
         }
      }
      return null;
   }

   public static int health() {
      return TileMap.readShort(GameEngine.saveData, 2);
   }

   /** Counts the pixels of the last painted frame with this colour. */
   public static int pixels(int rgb) {
      java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.impl.DeviceImpl
            .getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
      int n = 0;
      for (int y = 0; y < img.getHeight(); y++) {
         for (int x = 0; x < img.getWidth(); x++) {
            // Alpha is masked off, so rgb is given as 0xRRGGBB.
            n += (img.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
         }
      }
      return n;
   }

   public static void deleteRecords() throws Exception {
      // listRecordStores returns null when no store exists.
      for (String s : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
         RecordStore.deleteRecordStore(s);
      }
   }
}
