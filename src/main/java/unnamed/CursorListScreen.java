/*
 * A vertical list board that fits as many equal-height rows as its bounds allow. It draws a row
 * sprite and text for each visible item and overlays an animated cursor on the selected row.
 * layoutItems must run before paint, since it creates the cursor and row sprite and sets the ready
 * flag that paint checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CursorListScreen extends Board {
   protected AnimatedSprite cursor;

   public void layoutItems() {
      this.ready = true;
      // The cursor and row sprite are built once from the shape slot and kept across later
      // layouts.
      if (this.cursor == null) {
         this.cursor = new AnimatedSprite();
         this.cursor.setDataSet(ResourcePool.shapes[this.shapeSlot]);
         this.cursor.setFrame(4);
         this.sprite = ResourcePool.shapes[this.shapeSlot].getFrame(0);
      }

      int[] metrics = new int[5];
      this.sprite.fillInts(0, metrics, 5);
      this.setExtent(metrics[2], metrics[3]);
      // Rows that fit the height, capped at the item count; e.g. boundH 100 and extentY 20 give 5.
      this.windowSize = this.boundH / this.extentY;
      if (this.windowSize > this.items.length) {
         this.windowSize = this.items.length;
      }

      this.windowStart = 0;
      this.selectedIndex = 0;
      this.offsetX = (this.boundW - this.extentX) / 2;
      // Equal gaps above, between and below the visible items.
      this.offsetY = (this.boundH - this.extentY * this.windowSize) / (this.windowSize + 1);
      // Filter 0 refills metrics, and its first value becomes the text's x offset within a row.
      this.sprite.fillInts(0, metrics, 0);
      this.textX = metrics[0];
      this.textY = 0;
      this.idleTicks = 0;
   }

   public void update() {
      if (this.cursor != null) {
         this.cursor.advance(BaseView.frameRate);
      }

   }

   public void paint(Graphics g) {
      g.setColor(0);
      if (this.ready) {
         this.cache.select(0);

         for(int i = 0; i < this.windowSize; ++i) {
            if (i < this.itemCount) {
               this.sprite.drawAt(g, this.boundX + this.offsetX - this.offset[0], this.boundY + this.offsetY + (this.offsetY + this.extentY) * i - this.offset[1], 0);
               if (this.windowStart + i == this.selectedIndex) {
                  this.cursor.drawAt(g, this.boundX + this.offsetX - this.offset[0], this.boundY + this.offsetY + (this.offsetY + this.extentY) * i - this.offset[1], 0);
               }

               // Text is centred vertically in its row, and offset[] is subtracted from every draw
               // position.
               this.cache.painter.drawString(g, this.cache.texts.get(this.items[this.windowStart + i]), this.boundX + this.offsetX + this.textX - this.offset[0], this.boundY + this.offsetY + (this.extentY - this.cache.painter.getHeight()) / 2 + (this.offsetY + this.extentY) * i - this.offset[1], Graphics.LEFT | Graphics.TOP);
            }
         }

         this.drawOverlay(g);
      }

      super.paint(g);
   }
}
