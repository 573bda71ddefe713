// Stand-in for the handset maker's full-screen canvas (a device API that no registry serves).
// It holds nothing of a game canvas: it only hands key events on to KEYPRESSED/KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
   public FullCn() {
   }

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   protected void keyReleased(int keyCode) {
      KEYRELEASED(keyCode);
   }

   public void KEYPRESSED(int keyCode) {
   }

   public void KEYRELEASED(int keyCode) {
   }
}
