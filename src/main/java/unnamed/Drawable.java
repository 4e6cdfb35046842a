package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
   protected Drawable() {
   }

   public void paint(Graphics g) {
      this.drawAt(g, 0, 0, 0);
   }

   public abstract void drawAt(Graphics g, int x, int y, int anchor);

   public abstract int getWidthOf(int transform);

   public abstract int getHeightOf(int transform);

   public abstract int getOffsetOf(int transform);

   public abstract int getSpacingOf(int transform);

   public abstract int getCount();

   public int fillInts(int transform, int[] out, int filter) {
      return 0;
   }

   public int fillItems(int transform, Region[] out, int filter) {
      return 0;
   }

   public int getState() {
      return 0;
   }
}
