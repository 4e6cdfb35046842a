/*
 * Draws a board made of fixed-capacity positioned text labels, an optional wrapped and scrollable
 * text block, and an optional sprite frame centred on the 240x320 area, and tracks a selection
 * window over an integer item list. setCapacity must run before labels are added, and
 * acquireSprite before loadSprite. setText wraps to textW and textH, which loadSprite fills from
 * the frame. moveUp and moveDown route input either to the selection or to text scrolling. paint
 * draws the frame, the clipped text with its scrollbar, then every label, and onExit returns the
 * held resource pool slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Board extends BaseView {
    protected boolean ready;
    /**
     * capacity is the size of the per-label arrays; count is the next free label slot, and add
     * calls made once it reaches capacity are ignored.
     */
    private int capacity = 0;
    private int count = 0;
    /**
     * Per-label top-left [x, y] in play-area coordinates, before the board offset is subtracted.
     */
    private int[][] positions;
    private int[] widths;
    private int[] heights;
    private int[] layers;
    private String[] texts;
    /**
     * When set, a label is anchored by its right edge at x, or at x plus its width.
     */
    private boolean[] rightAligned;
    /**
     * Two-element [x, y] shift subtracted from every coordinate paint draws, moving the whole
     * board.
     */
    protected int[] offset;
    protected boolean spriteMode = false;
    protected boolean locked = false;
    protected int spriteX;
    protected int spriteY;
    protected int spriteW;
    protected int spriteH;
    protected int textX;
    protected int textY;
    protected int textW;
    protected int textH;
    protected TextBlock text;
    protected int layer;
    private int lineCount;
    /**
     * visibleLines is how many wrapped lines fit in textH, and scrollPos is the index of the first
     * line shown.
     */
    private int visibleLines;
    private int scrollPos;
    protected int prevX;
    protected int prevY;
    protected SpriteFrame sprite;
    protected int sheetSlot;
    protected int shapeSlot;
    protected boolean upFocused = false;
    protected boolean downFocused = false;
    protected boolean scrollable = false;
    protected int boundX = 0;
    protected int boundY = 0;
    protected int boundW = 240;
    protected int boundH = 320;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int extentX;
    protected int extentY;
    protected int itemCount;
    protected int mode;
    protected int[] items;
    protected int windowStart;
    protected int spareW;
    protected int spareX;
    protected int idleTicks;
    /**
     * windowSize is how many items the selection window holds, counted from windowStart;
     * selectedIndex indexes items.
     */
    protected int windowSize;
    protected int selectedIndex;
    protected int fillColor;
    protected int borderColor;
    protected int extraSheetSlot;
    protected int extraShapeSlot;
    protected SpriteFrame extraSprite;
    protected LayerCache cache;

    public Board() {
        this.ready = true;
        this.mode = 0;
        this.layer = 0;
        if (this.cache == null) {
            this.cache = LayerCache.getInstance();
        }
        this.fillColor = 0;
        this.borderColor = 0;
        resetOffset();
    }

    public void resetOffset() {
        if (this.offset == null) {
            this.offset = new int[2];
        }
        for (int i = 0; i < 2; i++) {
            this.offset[i] = 0;
        }
    }

    /**
     * Reallocates every per-label array and resets count, so earlier labels are discarded; widths,
     * heights and layers start at 0, meaning no centring and layer 0.
     */
    public void setCapacity(int count) {
        this.capacity = count;
        this.positions = new int[this.capacity][2];
        this.texts = new String[this.capacity];
        this.widths = new int[this.capacity];
        this.heights = new int[this.capacity];
        this.layers = new int[this.capacity];
        this.rightAligned = new boolean[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            this.widths[i] = 0;
            this.heights[i] = 0;
            this.layers[i] = 0;
            this.rightAligned[i] = false;
        }
        this.count = 0;
    }

    public void addLevelText(int textId, int x, int y) {
        if (this.count < this.capacity) {
            // The label text is looked up by id in the shared text table rather than passed in.
            this.texts[this.count] = this.cache.texts.get(textId);
            this.positions[this.count][0] = x;
            this.positions[this.count][1] = y;
            this.count++;
        }
    }

    public void addText(String s, int x, int y) {
        if (this.count < this.capacity) {
            this.texts[this.count] = s;
            this.positions[this.count][0] = x;
            this.positions[this.count][1] = y;
            this.count++;
        }
    }

    public void addLevelTextWidth(int textId, int x, int y, int w) {
        if (this.count < this.capacity) {
            // The width goes into the slot before addLevelText runs, because that call advances
            // count; setting it afterwards would mark the next slot.
            this.widths[this.count] = w;
            addLevelText(textId, x, y);
        }
    }

    public void addTextWidth(String s, int x, int y, int w) {
        if (this.count < this.capacity) {
            this.widths[this.count] = w;
            addText(s, x, y);
        }
    }

    public void addLevelTextFull(int textId, int x, int y, int w, int h) {
        if (this.count < this.capacity) {
            // Height is stored first, then the call chains through the width and text variants so
            // all three land in the same slot.
            this.heights[this.count] = h;
            addLevelTextWidth(textId, x, y, w);
        }
    }

    public void addTextFull(String s, int x, int y, int w, int h) {
        if (this.count < this.capacity) {
            this.heights[this.count] = h;
            addTextWidth(s, x, y, w);
        }
    }

    public void setLayerOf(int idx, int layer) {
        // The layer picks which painter cache.select activates when this label is drawn.
        this.layers[idx] = layer;
    }

    public void setTextAt(int idx, String s) {
        if (idx < this.capacity) {
            this.texts[idx] = s;
        }
    }

    public void setTextAt(int idx, String s, int x, int y) {
        setTextAt(idx, s);
        if (idx < this.capacity) {
            this.positions[idx][0] = x;
            this.positions[idx][1] = y;
            // Width is reset to 0 so a relabelled entry is no longer centred; the five- and
            // six-argument overloads then write their own width and height.
            this.widths[idx] = 0;
        }
    }

    public void setTextAt(int idx, String s, int x, int y, int w) {
        setTextAt(idx, s, x, y);
        if (idx < this.capacity) {
            this.widths[idx] = w;
        }
    }

    public void setTextAt(int idx, String s, int x, int y, int w, int h) {
        setTextAt(idx, s, x, y, w);
        if (idx < this.capacity) {
            this.heights[idx] = h;
        }
    }

    public void acquireSprite(int sheetId, int shapeId) {
        // release the previously held slots before acquiring new ones
        if (this.sprite != null) {
            this.sprite = null;
            ResourcePool.releaseSlots(this.sheetSlot, this.shapeSlot);
            this.sheetSlot = -1;
            this.shapeSlot = -1;
        }
        ResourcePool.acquire(sheetId, shapeId);
        this.sheetSlot = ResourcePool.getSheetSlot();
        this.shapeSlot = ResourcePool.getShapeSlot();
    }

    public void loadSprite(int frameId) {
        // Takes the frame from the shape slot chosen by acquireSprite; the sprite is then placed
        // at 120,160, the centre of the play area.
        this.sprite = ResourcePool.shapes[this.shapeSlot].getFrame(frameId);
        int[] box = new int[5];
        this.sprite.fillInts(0, box, 1);
        this.spriteW = this.sprite.getDrawWidth(0);
        this.spriteH = this.sprite.getDrawHeight(0);
        this.spriteX = 120;
        this.spriteY = 160;
        this.spriteMode = true;
        // The rectangle filled by fillInts with last argument 1 is offset from the sprite position
        // and becomes the text box: a box of -50,-30,100,60 gives a text area at 70,130 of 100x60,
        // which also becomes the board bounds.
        this.textX = box[0] + this.spriteX;
        this.textY = box[1] + this.spriteY;
        this.textW = box[2];
        this.textH = box[3];
        setBounds(this.textX, this.textY, this.textW, this.textH);
        // With one or two labels their rectangles come from the frame as well, label 0 from
        // fillInts with last argument 0 and label 1 from argument 1; other capacities keep the
        // positions already set.
        if (this.capacity == 1) {
            this.sprite.fillInts(0, box, 0);
            this.positions[0][0] = this.spriteX + box[0];
            this.positions[0][1] = this.spriteY + box[1];
            this.widths[0] = box[2];
            this.heights[0] = box[3];
        } else if (this.capacity == 2) {
            this.sprite.fillInts(0, box, 0);
            this.positions[0][0] = this.spriteX + box[0];
            this.positions[0][1] = this.spriteY + box[1];
            this.widths[0] = box[2];
            this.heights[0] = box[3];
            this.sprite.fillInts(0, box, 1);
            this.positions[1][0] = this.spriteX + box[0];
            this.positions[1][1] = this.spriteY + box[1];
            this.widths[1] = box[2];
            this.heights[1] = box[3];
        }
    }

    public void setTextLayer(int layer) {
        this.layer = layer;
    }

    public void setText(String text) {
        this.prevX = this.textX;
        this.prevY = this.textY;
        this.scrollPos = 0;
        // The layer is selected first so the painter that wraps the text is the one later used to
        // draw it; wrapping at textW minus 5 leaves room for the 5-pixel scrollbar.
        this.cache.select(this.layer);
        this.text = new TextBlock(BaseView.canvas);
        this.text.layout(this.cache.painter, text, this.textW - 5);
        this.lineCount = this.text.lineCount();
        // visibleLines is the smaller of the line count and the rows that fit: textH 60 with row
        // height 12 gives 5 rows, so 8 lines show 5 and 3 lines show 3.
        this.visibleLines = this.text.lineCount() >= this.textH / this.text.rowHeight() ? this.textH / this.text.rowHeight() : this.lineCount;
    }

    public void paintText(Graphics g) {
        this.cache.select(this.layer);
        if (this.text != null) {
            if (this.scrollable) {
                // Scrolling moves the block up by scrollPos times the selected painter's font
                // height; the clip set in paint hides the lines pushed above the box.
                this.text.draw(g, this.textX - this.offset[0], (this.textY - (this.scrollPos * this.cache.painter.getHeight())) - this.offset[1], 4);
            } else {
                this.text.draw(g, this.textX - this.offset[0], this.textY - this.offset[1], 4);
            }
        }
    }

    public void setExtent(int w, int h) {
        this.extentX = w;
        this.extentY = h;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
        this.items = new int[this.itemCount];
    }

    public void setBounds(int x, int y, int w, int h) {
        this.boundX = x;
        this.boundY = y;
        this.boundW = w;
        this.boundH = h;
    }

    public void setItems(int[] items) {
        this.items = items;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void reset() {
    }

    public void moveUp() {
        if (this.active) {
            this.idleTicks = 0;
            // Either focus flag routes the key to the item selection; otherwise it scrolls the
            // text, and idleTicks is reset on every key while active.
            if (this.upFocused || this.downFocused) {
                selectPrev();
            } else if (this.spriteMode || this.text != null) {
                scrollUp();
            }
        }
    }

    public void moveDown() {
        if (this.active) {
            this.idleTicks = 0;
            if (this.upFocused || this.downFocused) {
                selectNext();
            } else if (this.spriteMode || this.text != null) {
                scrollDown();
            }
        }
    }

    public void scrollUp() {
        if (this.active && this.scrollPos > 0) {
            this.scrollPos--;
        }
    }

    public void scrollDown() {
        // Steps only while a line remains below the window, so 8 lines with 5 visible stop at
        // scrollPos 3.
        if (this.active && this.scrollPos + this.visibleLines + 1 <= this.lineCount) {
            this.scrollPos++;
        }
    }

    public boolean pageDown() {
        if (!this.active) {
            return false;
        }
        // Jumps a full page and then clamps so the last page stays full: with 8 lines and 5
        // visible, position 0 goes to 5 and is clamped to 3, and a call at 3 returns false.
        if (this.scrollPos + this.visibleLines + 1 <= this.lineCount) {
            this.scrollPos += this.visibleLines;
            if (this.scrollPos > this.lineCount - this.visibleLines) {
                this.scrollPos = this.lineCount - this.visibleLines;
            }
            return true;
        }
        return false;
    }

    public void selectNext() {
        if (this.active) {
            int i = this.selectedIndex + 1;
            if (i < this.itemCount) {
                this.selectedIndex = i;
                // scroll the visible window once the selection leaves it
                if (this.selectedIndex - this.windowStart >= this.windowSize) {
                    this.windowStart++;
                }
            }
        }
    }

    public void selectPrev() {
        if (this.active) {
            int i = this.selectedIndex - 1;
            // Moving up from index 0 keeps the selection at 0 and pins the window there; when the
            // selection is at the window's top, the window moves up with it.
            if (i < 0) {
                i++;
                this.selectedIndex = i;
                this.windowStart = i;
            } else if (this.selectedIndex == this.windowStart) {
                this.selectedIndex = i;
                this.windowStart = i;
            } else {
                this.selectedIndex = i;
            }
        }
    }

    public void onEnter() {
    }

    public void update() {
    }

    public void setSelectedIndex(int index) {
        // Checked against the items array length, not itemCount; windowStart is left unchanged.
        if (index >= 0 && index < this.items.length) {
            this.selectedIndex = index;
        }
    }

    public int getSelectedItem() {
        // Returns -1 while inactive or before any items array is set; otherwise the item at
        // selectedIndex.
        return (!this.active || this.items == null) ? -1 : this.items[this.selectedIndex];
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getWindowStart() {
        return this.windowStart;
    }

    public void setWindowStart(int start) {
        this.windowStart = start;
    }

    protected void drawOverlay(Graphics g) {
    }

    public void paint(Graphics g) {
        if (this.spriteMode) {
            // Without a loaded frame the sprite area is drawn as a rectangle filled with fillColor
            // and outlined with borderColor.
            if (this.sprite == null) {
                g.setColor(this.fillColor);
                g.fillRect(this.spriteX - this.offset[0], this.spriteY - this.offset[1], this.spriteW, this.spriteH);
                g.setColor(this.borderColor);
                g.drawRect(this.spriteX - this.offset[0], this.spriteY - this.offset[1], this.spriteW, this.spriteH);
            } else {
                this.sprite.drawAt(g, this.spriteX - this.offset[0], this.spriteY - this.offset[1], 0);
            }
            // The clip limits the text block to its box so scrolled-off lines are hidden, and
            // applyThemeClip then restores the canvas clip before the scrollbar and labels.
            clipTo(g, this.textX - this.offset[0], this.textY - this.offset[1], this.textW, this.textH);
            paintText(g);
            applyThemeClip(g);
            if (this.scrollable && this.lineCount > this.visibleLines) {
                g.setColor(this.fillColor);
                // Scrollbar track and thumb in the reserved 5-pixel strip: lineStep is textH
                // divided by lineCount, so textH 60 with 8 lines gives step 7, a 56-pixel track
                // and a 35-pixel thumb starting at scrollPos times 7.
                int lineStep = this.textH / this.lineCount;
                g.drawRect((this.textX + this.textW) - 5 - this.offset[0], this.textY - this.offset[1], 5, this.lineCount * lineStep);
                g.fillRect((this.textX + this.textW) - 5 - this.offset[0], this.textY + (this.scrollPos * lineStep) - this.offset[1], 5, this.visibleLines * lineStep);
            }
        } else if (this.text != null) {
            clipTo(g, this.textX - this.offset[0], this.textY - this.offset[1], this.textW, this.textH);
            paintText(g);
            applyThemeClip(g);
            if (this.scrollable && this.lineCount > this.visibleLines) {
                g.setColor(this.fillColor);
                int lineStep = this.textH / this.lineCount;
                g.drawRect((this.textX + this.textW) - 5 - this.offset[0], this.textY - this.offset[1], 5, this.lineCount * lineStep);
                g.fillRect((this.textX + this.textW) - 5 - this.offset[0], this.textY + (this.scrollPos * lineStep) - this.offset[1], 5, this.visibleLines * lineStep);
            }
        }
        // Each label first selects its layer's painter. A width centres it horizontally, or with
        // right alignment anchors it at x plus width; a height centres it vertically by half the
        // spare space, so height 20 with a 12-pixel font draws at y plus 4.
        for (int i = 0; i < this.count; i++) {
            this.cache.select(this.layers[i]);
            if (this.rightAligned[i]) {
                if (this.heights[i] > 0) {
                    if (this.widths[i] > 0) {
                        this.cache.painter.drawString(g, this.texts[i], (this.positions[i][0] + this.widths[i]) - this.offset[0], (this.positions[i][1] + ((this.heights[i] - this.cache.painter.getHeight()) / 2)) - this.offset[1], Graphics.RIGHT | Graphics.TOP);
                    } else {
                        this.cache.painter.drawString(g, this.texts[i], this.positions[i][0] - this.offset[0], (this.positions[i][1] + ((this.heights[i] - this.cache.painter.getHeight()) / 2)) - this.offset[1], Graphics.RIGHT | Graphics.TOP);
                    }
                } else if (this.widths[i] > 0) {
                    this.cache.painter.drawString(g, this.texts[i], (this.positions[i][0] + this.widths[i]) - this.offset[0], this.positions[i][1] - this.offset[1], Graphics.RIGHT | Graphics.TOP);
                } else {
                    this.cache.painter.drawString(g, this.texts[i], this.positions[i][0] - this.offset[0], this.positions[i][1] - this.offset[1], Graphics.RIGHT | Graphics.TOP);
                }
            } else if (this.heights[i] > 0) {
                if (this.widths[i] > 0) {
                    this.cache.painter.drawString(g, this.texts[i], (this.positions[i][0] + ((this.widths[i] - this.cache.painter.stringWidth(this.texts[i])) / 2)) - this.offset[0], (this.positions[i][1] + ((this.heights[i] - this.cache.painter.getHeight()) / 2)) - this.offset[1], Graphics.LEFT | Graphics.TOP);
                } else {
                    this.cache.painter.drawString(g, this.texts[i], this.positions[i][0] - this.offset[0], (this.positions[i][1] + ((this.heights[i] - this.cache.painter.getHeight()) / 2)) - this.offset[1], Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.widths[i] > 0) {
                this.cache.painter.drawString(g, this.texts[i], (this.positions[i][0] + ((this.widths[i] - this.cache.painter.stringWidth(this.texts[i])) / 2)) - this.offset[0], this.positions[i][1] - this.offset[1], Graphics.LEFT | Graphics.TOP);
            } else {
                this.cache.painter.drawString(g, this.texts[i], this.positions[i][0] - this.offset[0], this.positions[i][1] - this.offset[1], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void applyThemeClip(Graphics g) {
        BaseView.canvas.applyClip(g);
    }

    public void onExit() {
        // Both the main and extra frames return their slots to the pool and are set to null with
        // slots -1, so the same slots are not released twice.
        if (this.sprite != null) {
            this.sprite = null;
            ResourcePool.releaseSlots(this.sheetSlot, this.shapeSlot);
            this.sheetSlot = -1;
            this.shapeSlot = -1;
        }
        if (this.extraSprite != null) {
            this.extraSprite = null;
            ResourcePool.releaseSlots(this.extraSheetSlot, this.extraShapeSlot);
            this.extraSheetSlot = -1;
            this.extraShapeSlot = -1;
        }
    }
}
