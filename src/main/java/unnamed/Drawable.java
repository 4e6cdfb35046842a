package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
   protected Drawable() {
   }

   public void paint(Graphics g) {
      this.drawAt(g, 0, 0, 0);
   }

   public abstract void drawAt(Graphics g, int x, int y, int anchor);

   public abstract int getWidthOf(int index);

   public abstract int getHeightOf(int index);

   public abstract int getOffsetOf(int index);

   public abstract int getSpacingOf(int index);

   public abstract int getCount();

   public int fillInts(int index, int[] out, int offset) {
      return 0;
   }

   public int fillItems(int index, Region[] out, int offset) {
      return 0;
   }

   public int getState() {
      return 0;
   }
}
