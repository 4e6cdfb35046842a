/*
 * Base for anything drawn at a position with an anchor. paint draws at the origin with anchor 0,
 * and the fill and box-count queries default to reporting nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
   protected Drawable() {
   }

   public void paint(Graphics g) {
      this.drawAt(g, 0, 0, 0);
   }

   public abstract void drawAt(Graphics g, int x, int y, int anchor);

   public abstract int getDrawX(int transform);

   public abstract int getDrawY(int transform);

   public abstract int getDrawWidth(int transform);

   public abstract int getDrawHeight(int transform);

   public abstract int getKind();

   public int fillInts(int transform, int[] out, int filter) {
      return 0;
   }

   public int fillItems(int transform, Region[] out, int filter) {
      return 0;
   }

   public int getBoxCount() {
      return 0;
   }
}
