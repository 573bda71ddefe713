import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Host extends FullCn implements Runnable, PlayerListener {
   public static Graphics screenGraphics = null;
   public static MainApp midlet;
   public static Host canvas = null;
   public static Display display = null;
   public static boolean threadStopped = false;
   public static boolean paused = false;
   public static long lastUpdateTime = 0L;
   public static long elapsedTime = 0L;
   public static boolean running = false;
   public static char[] savedCharBuffer;
   public static int[] savedIntBuffer;
   public static int level;
   public static int pendingLevel;
   public static int flags;
   public boolean done;
   public long frameTime;
   public long loopState;
   public long frameStart = 0L;

   public Host(MainApp owner) {
      this.setFullScreenMode(true);
      midlet = owner;
      flags = 0;
   }

   public static void startGame() {
      System.gc();
      // The logical screen is at least 240x320, even on smaller canvases.
      TileMap.viewWidth = Math.max(240, canvas.getWidth());
      TileMap.viewHeight = Math.max(320, canvas.getHeight());
      TileMap.setSize(TileMap.viewWidth, TileMap.viewHeight, false);
      MathUtil.init(midlet, TileMap.viewWidth, TileMap.viewHeight, 36, 36, 1);
      MathUtil.setResources(TileMap.getResource(437), null, null);
      MathUtil.currentCanvas = canvas;
      GameEngine.loadSaveSystem();
      TileMap.setPhase(1);
      TileMap.setRegion(0, 50, 473);
      loadBuffers();
      initResources();
      setLevel(10);
      running = true;
      // The loop starts only after running is set, otherwise run() would exit at once.
      Thread gameThread = new Thread(canvas);
      gameThread.start();
   }

   public static void shutdown() {
      flags |= 8;
      // Clears bits 262144 and 524288, so the suspended state ends before the canvas is released.
      flags &= ~786432;
      GameEngine.clearTrackState();
      releaseAssets();
      clearBuffers();
      MathUtil.release();
      screenGraphics = null;
      paused = true;
      canvas = null;
      display = null;
   }

   public static void waitForStop() {
      running = false;

      // Blocks until run() has left its loop and set threadStopped. Only then are the end hooks
      // and shutdown allowed to touch engine state.
      while(!threadStopped) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }
      }

      // Level ids below 13 are the front-end screens, and 13 and above is the game. The same split
      // appears in run, paint and setLevel.
      if (level < 13) {
         GameEngine.releaseStage();
      } else {
         GameEngine.endGame();
      }

      shutdown();
   }

   public void run() {
      threadStopped = false;

      while(running) {
         if (paused) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
         } else {
            flags |= 1;
            ++TileMap.frameCounter;
            if ((flags & 2) == 0) {
               this.frameStart = System.currentTimeMillis();
               this.loopState = pollState();
               // State 1 only repaints, so the suspended screen is still drawn without advancing
               // the level or the menu.
               if (this.loopState != 1L) {
                  if (level < 13) {
                     this.done = GameEngine.updateStage();
                  } else {
                     this.done = GameEngine.updateGame();
                  }

                  if (this.loopState == 2L) {
                     // Resuming clears the suspended bit, so the next pollState reports 0.
                     flags &= ~262144;
                  }

                  collectGarbageIfNeeded();
                  if (!this.done) {
                     canvas.repaint();
                     canvas.serviceRepaints();
                  } else {
                     flags &= ~1;
                  }
               } else {
                  canvas.repaint();
                  canvas.serviceRepaints();
               }

               this.frameTime = System.currentTimeMillis() - this.frameStart;

               // keep a frame period of about 62 ms
               try {
                  // Frames that already took 62 ms or more do not sleep. For example, a 20 ms
                  // frame sleeps 42 ms.
                  if (62L > this.frameTime) {
                     Thread.sleep(62L - this.frameTime);
                  }
               } catch (InterruptedException e) {
               }
            } else {
               // Bit 2 makes this frame skip the game update. When bit 256 is clear, the pending
               // level is switched to here on the game thread rather than in the caller. When bit
               // 256 is set, the thread opens the WAP link if bit 1048576 asks for it, then stops.
               flags &= ~2;
               if ((flags & 256) == 0) {
                  setLevel(pendingLevel);
                  flags &= ~1;
               } else {
                  if ((flags & 1048576) != 0) {
                     flags &= ~1048576;
                     GameEngine.openWapLink(midlet);
                  }

                  running = false;
                  shutdown();
               }
            }
         }
      }

      // A short pause before threadStopped is set, then the MIDlet is destroyed from this thread.
      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

      threadStopped = true;
      midlet.notifyDestroyed();
   }

   private void collectGarbageIfNeeded() {
      boolean trackStarted = GameEngine.flushTrackRequest();
      // Collects only when bit 131072 was requested and no track was started just now. The 2 s
      // sleep stalls this frame, and the bit is cleared either way.
      if ((flags & 131072) != 0 && !trackStarted) {
         System.gc();

         try {
            Thread.sleep(2000L);
         } catch (Exception e) {
         }
      }

      flags &= ~131072;
   }

   public void paint(Graphics g) {
      this.setFullScreenMode(true);
      if (!paused) {
         g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
         if (drawPauseScreen(g) == 0) {
            if (level < 13) {
               GameEngine.paintStageItems(g);
            } else {
               GameEngine.paintGame(g);
            }

            // Bit 524288, the repaint request set in pollState, is cleared only after a normal
            // frame has been drawn.
            flags &= ~524288;
         }

         flags &= ~1;
      }
   }

   public void KEYPRESSED(int keyCode) {
      // Bit 8 is set by shutdown, so key events after shutdown are ignored. setLevel clears it
      // again.
      if ((flags & 8) != 0) {
         return;
      }

      int key = MathUtil.translateKey(canvas, keyCode);
      TileMap.setKey(key, true);
      // The pound key toggles the sound, and asks for the music again when that turns it on.
      if (key == Canvas.KEY_POUND && !MathUtil.toggleMute()) {
         requestMusic(true);
      }
   }

   public void KEYRELEASED(int keyCode) {
      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

      if ((flags & 8) != 0) {
         return;
      }

      int key = MathUtil.translateKey(canvas, keyCode);
      TileMap.setKey(key, false);
   }

   public void showNotify() {
      paused = false;
      TileMap.action = 0;
      if (GameEngine.itemAttrs != null) {
         // Sets bits 96 in status entry 3 on every return to the foreground.
         GameEngine.itemAttrs[3] |= 96;
      }

      if ((GameEngine.gameFlags & 128) != 0) {
         TileMap.dialogFlags |= 1;
      }

      GameEngine.trackFlags &= ~1;
   }

   public void hideNotify() {
      paused = true;
      // Marks the game as suspended so pollState and drawPauseScreen take their paused paths after
      // the canvas is shown again.
      flags |= 262144;
      // Stops the music only while the game thread is still alive.
      if (!threadStopped) {
         GameEngine.clearTrackState();
      }
   }

   public void playerUpdate(Player player, String event, Object eventData) {
      if (event != PlayerListener.END_OF_MEDIA) {
         return;
      }

      requestMusic(false);
   }

   public static void requestMusic(boolean force) {
      if (MathUtil.isMuted()) {
         return;
      }

      if (level < 13 && force) {
         flags |= 65536;
      } else if (force) {
         flags |= 65536;
      }
   }

   public static void setLevel(int id) {
      level = id;
      TileMap.frameCounter = 0;
      flags &= ~8;
      if (level < 13) {
         GameEngine.buildStageItems();
         flags &= ~131072;
      } else {
         GameEngine.startGame();
      }

   }

   public static void initResources() {
      TileMap.reset();
      TileMap.setTimeout(39);
      GameEngine.initGame();
   }

   public static void releaseAssets() {
      GameEngine.releaseGame();
      TileMap.save();
      TileMap.restore();
      TileMap.flush();
      GameEngine.freeSaveSystem();
   }

   public static void loadBuffers() {
      TileMap.loadTextPage(435);
      savedCharBuffer = TileMap.textChars;
      savedIntBuffer = TileMap.textOffsets;
   }

   public static void clearBuffers() {
      savedCharBuffer = null;
      savedIntBuffer = null;
   }

   // 0: running normally, 1: suspended, 2: resuming with pending input
   public static int pollState() {
      int state;
      // Bit 262144 is set by hideNotify and marks the game as suspended. While it stays set, the
      // loop never returns 0.
      if ((flags & 262144) != 0) {
         if (TileMap.inputPending) {
            TileMap.inputPending = false;
            if (TileMap.action != 0 || TileMap.pendingCount != 0) {
               // Sets bits 524288 and 65536 together (589824 = 0x90000), so the next frame
               // repaints and the music is asked for again once the pending input is committed.
               flags |= 589824;
               TileMap.commit();
               state = 2;
               return state;
            }
         }

         state = 1;
      } else {
         state = 0;
      }

      return state;
   }

   // draws the suspended screen with the saved buffers, then restores the current ones
   public static int drawPauseScreen(Graphics g) {
      int drawn;
      if ((flags & 262144) != 0) {
         g.setColor(0);
         g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
         char[] currentChars = TileMap.textChars;
         int[] currentInts = TileMap.textOffsets;
         // Swaps in the buffers saved by loadBuffers only for this draw. The next line must put
         // the current ones back, or later drawing would use the suspended-screen data.
         TileMap.useText(savedCharBuffer, savedIntBuffer);
         // The pause text, text 0 of the saved page, is drawn at the centre of the view.
         TileMap.drawText(g, 0, TileMap.viewWidth >> 1, TileMap.viewHeight >> 1, 15, 0, 0, 0);
         TileMap.useText(currentChars, currentInts);
         drawn = 1;
      } else {
         drawn = 0;
      }

      return drawn;
   }
}
