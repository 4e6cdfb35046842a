package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// ListScreen — Board-based scrollable list display
//---------------------------------------------------------------------------
public class ListScreen extends Board {

	//-- Initialization
	public void initList() {
		this.ready = true;
		if (this.loadedId != this.requestedId) {
			this.loadedId = this.requestedId;
			ResourcePool.acquire(this.loadedId, this.cacheKey);
			this.sheetSlot = ResourcePool.getSheetSlot();
			this.shapeSlot = ResourcePool.getShapeSlot();
			if (this.flag) {
				this.sprite =
						ResourcePool.shapes[this.shapeSlot].getSprite(0);
			} else {
				this.sprite =
						ResourcePool.shapes[this.shapeSlot].getSprite(0);
			}
		}
		int[] layoutArea = new int[5];
		this.sprite.fillInts(0, layoutArea, 5);
		setViewPosition(layoutArea[2], layoutArea[3]);
		this.visibleCount = this.width / this.itemHeight;
		if (this.visibleCount > this.items.length) {
			this.visibleCount = this.items.length;
		}
		this.firstIndex = 0;
		this.selected = 0;
		this.offsetX = (this.height - this.itemWidth) / 2;
		this.gap = (this.width
				- this.itemHeight * this.visibleCount)
				/ (this.visibleCount + 1);
		this.cursor = 0;
		this.tick = 0;
		this.anchor = 0;
		this.sprite =
				ResourcePool.shapes[this.shapeSlot].getSprite(1);
	}

	//-- Rendering
	public void paint(Graphics g) {
		g.setColor(0);
		if (this.ready) {
			this.cache.select(1);
			for (int i = 0; i < this.visibleCount; i++) {
				if (i >= this.count) continue;
				int b = this.cache.painter.measure(
						this.cache.levelInfo.get(
								this.items[this.firstIndex + i]));
				if (this.firstIndex + i == this.selected) {
					this.sprite.drawAt(g,
							this.x + this.offsetX
							+ (this.itemWidth - b) / 2
							- this.scroll[0],
							this.y + this.gap
							+ (this.gap + this.itemHeight) * i
							- this.scroll[1],
							0);
					this.sprite.drawAt(g,
							this.x + this.offsetX
							+ (this.itemWidth - b) / 2 + b
							- this.scroll[0],
							this.y + this.gap
							+ (this.gap + this.itemHeight) * i
							- this.scroll[1],
							2);
				}
				this.cache.painter.drawText(g,
						this.cache.levelInfo.get(
								this.items[this.firstIndex + i]),
						this.x + this.offsetX
						+ (this.itemWidth - b) / 2
						- this.scroll[0],
						this.y + this.gap
						+ (this.itemHeight
						- this.cache.painter.getHeight()) / 2
						+ (this.gap + this.itemHeight) * i
						- this.scroll[1],
						20);
			}
			drawItems(g);
		}
		super.paint(g);
	}

}
