/*
 * Bridges the screen's lifecycle, tick, paint and level-loading callbacks to the static App
 * instance and its level. Lifecycle events become App pause, resume, idle and destroy calls before
 * being passed on to the base class. The closed flag set on event 3 stops later ticks and paints
 * from reaching App.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppScreen extends GameScreen {
   private boolean closed;
   private boolean ready;
   private KeyMap keyMap;

   public AppScreen(MIDlet midlet) {
      super(midlet);
   }

   /**
    * Event 0 sets a 40 frame delay and fetches the key map. Event 4 does nothing here, and any
    * other unlisted code only reaches the superclass.
    */
   public void onLifecycleEvent(int event) {
      if (event == 0) {
         this.setFrameDelay(40);
         this.closed = false;
         this.ready = true;
         this.keyMap = KeyMap.getInstance();
      } else if (event == 1) {
         App.instance.pause();
      } else if (event == 2) {
         App.needsLayout = true;
         App.instance.resume();
      } else if (event == 5) {
         App.instance.onIdle();
      } else if (event != 4) {
         if (event == 3) {
            this.closed = true;
            MediaPlaybackController.getInstance().release();
            App.destroy();
         }
      }

      super.onLifecycleEvent(event);
   }

   public void updateGame() {
      if (!this.closed) {
         this.ready = true;
         // Key state is advanced before App.update, so the update reads this tick's input.
         this.advanceKeyState();
         App.instance.update();
      }
   }

   public void drawFrame(Graphics g) {
      if (!this.closed) {
         this.ready = true;
         App.instance.paint(g);
      }
   }

   /**
    * This and the following callbacks forward level data unchanged to App.level; onBlock reaches a
    * method named noop.
    */
   public void onHeader(int value) {
      App.level.readHeader(value);
   }

   public void onTileset(int type, int columns, int imageId, int width, int height, int layer, int count) {
      App.level.setTileset(type, columns, imageId, width, height, layer, count);
   }

   public void onBlock(int layer, int block) {
      App.level.noop(layer, block);
   }

   public void onMapSize(int width, int height) {
      App.level.setGrid(width, height);
   }

   public void setBlock(int x, int y, int block) {
      App.level.setGridCell(x, y, block);
   }

   public void onObjectGroup(int type, int count) {
      App.level.setCount(type, count);
   }

   public void onObject(int type, int x, int y) {
      App.level.readRecord(type, x, y);
   }
}
