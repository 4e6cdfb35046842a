/*
 * Lays out a vertical window of text rows inside the board bounds and paints them centred, with a
 * marker sprite drawn at both ends of the selected row. layoutItems must run first: it sets ready,
 * which paint checks before drawing any row, and it fixes the row size, spacing and window that
 * paint reuses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// ListScreen — Board-based scrollable list display
//---------------------------------------------------------------------------
public class ListScreen extends Board {

	//-- Initialization
	public void layoutItems() {
		this.ready = true;
		// Frame 0 only supplies the row measurements; a second call finds frame 1 already set and
		// measures that instead.
		if (this.sprite == null) {
				this.sprite =
						ResourcePool.shapes[this.shapeSlot].getFrame(0);
		}
		int[] layoutArea = new int[5];
		this.sprite.fillInts(0, layoutArea, 5);
		setExtent(layoutArea[2], layoutArea[3]);
		// Integer division: boundH 200 and extentY 30 give 6 rows, then the count is clamped to
		// the number of items.
		this.windowSize = this.boundH / this.extentY;
		if (this.windowSize > this.items.length) {
			this.windowSize = this.items.length;
		}
		this.windowStart = 0;
		this.selectedIndex = 0;
		this.offsetX = (this.boundW - this.extentX) / 2;
		// Leftover height is split into windowSize + 1 equal gaps, so 200 - 30 * 6 = 20 over 7
		// gaps gives 2.
		this.offsetY = (this.boundH
				- this.extentY * this.windowSize)
				/ (this.windowSize + 1);
		this.idleTicks = 0;
		this.sprite =
				ResourcePool.shapes[this.shapeSlot].getFrame(1);
	}

	//-- Rendering
	public void paint(Graphics g) {
		g.setColor(0);
		if (this.ready) {
			this.cache.select(1);
			for (int i = 0; i < this.windowSize; i++) {
				// Rows past itemCount are skipped even when items.length allowed a larger window.
				if (i >= this.itemCount) continue;
				int textWidth = this.cache.painter.stringWidth(
						this.cache.texts.get(
								this.items[this.windowStart + i]));
				// The marker is drawn at the text's left edge with 0 and at its right edge, x plus
				// textWidth, with 2.
				if (this.windowStart + i == this.selectedIndex) {
					this.sprite.drawAt(g,
							this.boundX + this.offsetX
							+ (this.extentX - textWidth) / 2
							- this.offset[0],
							this.boundY + this.offsetY
							+ (this.offsetY + this.extentY) * i
							- this.offset[1],
							0);
					this.sprite.drawAt(g,
							this.boundX + this.offsetX
							+ (this.extentX - textWidth) / 2 + textWidth
							- this.offset[0],
							this.boundY + this.offsetY
							+ (this.offsetY + this.extentY) * i
							- this.offset[1],
							2);
				}
				// Text is centred across the row width and, by (extentY - font height) / 2, within
				// the row height.
				this.cache.painter.drawString(g,
						this.cache.texts.get(
								this.items[this.windowStart + i]),
						this.boundX + this.offsetX
						+ (this.extentX - textWidth) / 2
						- this.offset[0],
						this.boundY + this.offsetY
						+ (this.extentY
						- this.cache.painter.getHeight()) / 2
						+ (this.offsetY + this.extentY) * i
						- this.offset[1],
						Graphics.LEFT | Graphics.TOP);
			}
			drawOverlay(g);
		}
		super.paint(g);
	}

}
