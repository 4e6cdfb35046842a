package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen2 extends GameScreen {
   private boolean closed;
   private boolean ready;
   private KeyMap keyMap;

   public GameScreen2(MIDlet midlet) {
      super(midlet);
   }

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

   public void onHeader(int value) {
      App.input.readFlag(value);
   }

   public void onSegment(int value1, int value2, int value3, int value4, int value5, int value6, int value7) {
      App.input.setOrigin(value1, value2, value3, value4, value5, value6, value7);
   }

   public void onBlock(int first, int second) {
      App.input.noop(first, second);
   }

   public void onBlockRow(int first, int second) {
      App.input.setGrid(first, second);
   }

   public void setBlock(int first, int second, int third) {
      App.input.setGridCell(first, second, third);
   }

   public void onBlockFill(int first, int second) {
      App.input.setCount(first, second);
   }

   public void onBlockFillAt(int first, int second, int third) {
      App.input.readRecord(first, second, third);
   }
}
