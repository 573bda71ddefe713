import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Host canvas once, shows it and starts the game loop.
 */
public class MainApp extends MIDlet {
   protected void startApp() {
      // startApp runs again on resume. The canvas and the game are created only the first time;
      // later calls just show the canvas again.
      if (Host.canvas == null) {
         Host.canvas = new Host(this);
         Host.display = Display.getDisplay(this);
         Host.display.setCurrent(Host.canvas);
         Host.startGame();
      } else {
         Host.display.setCurrent(Host.canvas);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if (Host.running) {
         Host.waitForStop();
      }
   }
}
