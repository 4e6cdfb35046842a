package unnamed;

import javax.microedition.lcdui.Graphics;

public class ListScreen2 extends Board {
   protected AnimatedSprite cursor;

   public void layoutItems() {
      this.laidOut = true;
      if (this.loadedStyle != this.style) {
         this.loadedStyle = this.style;
         ResourcePool.acquire(this.loadedStyle, this.styleVariant);
         this.sheetSlot = ResourcePool.getSheetSlot();
         this.shapeSlot = ResourcePool.getShapeSlot();
         this.cursor = new AnimatedSprite();
         this.cursor.setDataSet(ResourcePool.shapes[this.shapeSlot]);
         this.cursor.setFrame(4);
         this.itemSprite = ResourcePool.shapes[this.shapeSlot].getDrawable(0);
      }

      int[] metrics = new int[5];
      this.itemSprite.fillInts(0, metrics, 5);
      this.setItemSize(metrics[2], metrics[3]);
      this.visibleCount = this.areaHeight / this.itemHeight;
      if (this.visibleCount > this.items.length) {
         this.visibleCount = this.items.length;
      }

      this.firstVisible = 0;
      this.selected = 0;
      this.itemX = (this.areaWidth - this.itemWidth) / 2;
      // Equal gaps above, between and below the visible items.
      this.itemGap = (this.areaHeight - this.itemHeight * this.visibleCount) / (this.visibleCount + 1);
      this.itemSprite.fillInts(0, metrics, 0);
      this.textX = metrics[0];
      this.textY = 0;
      this.scrollTick = 0;
   }

   public void update() {
      if (this.cursor != null) {
         this.cursor.advance(BaseView.frameRate);
      }

   }

   public void paint(Graphics g) {
      g.setColor(0);
      if (this.laidOut) {
         this.layerCache.select(0);

         for(int i = 0; i < this.visibleCount; ++i) {
            if (i < this.itemCount) {
               this.itemSprite.drawAt(g, this.posX + this.itemX - this.viewOrigin[0], this.posY + this.itemGap + (this.itemGap + this.itemHeight) * i - this.viewOrigin[1], 0);
               if (this.firstVisible + i == this.selected) {
                  this.cursor.drawAt(g, this.posX + this.itemX - this.viewOrigin[0], this.posY + this.itemGap + (this.itemGap + this.itemHeight) * i - this.viewOrigin[1], 0);
               }

               this.layerCache.painter.drawString(g, this.layerCache.levelInfo.getString(this.items[this.firstVisible + i]), this.posX + this.itemX + this.textX - this.viewOrigin[0], this.posY + this.itemGap + (this.itemHeight - this.layerCache.painter.getHeight()) / 2 + (this.itemGap + this.itemHeight) * i - this.viewOrigin[1], 20);
            }
         }

         this.drawOverlay(g);
      }

      super.paint(g);
   }
}
