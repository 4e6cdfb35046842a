/*
 * Draws a full-screen loading display with a progress bar on a 240 by 320 area. startProgress sets
 * progress to 0, so the next paint draws background, tiles, sprite, text and bar frame as enabled
 * for the current mode. Each advance adds one and later paints draw only the bar fill, and
 * finishProgress stops drawing by pushing progress past maxValue. Bar geometry comes from cellSize
 * and setSegmentCount, and what is shown comes from the visibility row selected by mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressPanel extends BaseView {

    public static ProgressPanel instance = null;


    private int[]  spriteIds = new int[2];
    private int  textSlot;
    private int  textId;
    private int  fillColor;
    private int[]  barColors = new int[2];
    /**
     * Row per mode; columns are tile, fill, sprite, text and bar, in setVisibility's order.
     */
    private boolean[][]  visibility = new boolean[3][5];
    private int  tileId;
    private int  mode;
    private int  segmentWidth;


    private int  maxBarLength;
    /**
     * Must stay declared before origin, whose initializer divides by it.
     */
    private int  cellSize = 18;
    private LayerCache  resources;
    /**
     * Starts above maxValue 0, so nothing is drawn until startProgress.
     */
    private int  progress = 1;
    private int maxValue = 0;
    private boolean solid = false;
    /**
     * With cellSize 18: 240 % 18 = 6, so x = 3 + 18 = 21 and y = 320 - 21 - 18 = 281.
     */
    private int[] origin = new int[]{((240 % this.cellSize) / 2) + this.cellSize, 320 - (((240 % this.cellSize) / 2) + this.cellSize) - this.cellSize};

    public ProgressPanel() {
        this.segmentWidth = this.cellSize;
        this.maxBarLength = 10;
        this.progress = 1;
        this.maxValue = 0;
        this.resources = LayerCache.getInstance();
        this.solid = false;
    }
    
    public static ProgressPanel getInstance() {
        if (instance == null) {
            instance = new ProgressPanel();
        }
        return instance;
    }

    @Override
    public void onEnter() {
    }

    public void onShow(int param1) {
    }

    
    public void setSegmentCount(int count) {
        // Zero makes one solid bar 180 pixels long; otherwise the count is capped at 3, e.g. 2
        // gives 20 segments 9 wide.
        this.solid = count == 0;
        if (count > 3) {
            count = 3;
        }
        if (!this.solid) {
            this.segmentWidth = this.cellSize / count;
            this.maxBarLength = 10 * count;
        } else {
            this.maxBarLength = this.cellSize * 10;
        }
    }
    
    public void setFillColor(int color) {
        this.fillColor = color;
    }
        
    public void setSpriteIds(int sheetId, int spriteSetId) {
        this.spriteIds[0] = sheetId;
        this.spriteIds[1] = spriteSetId;
    }
           
    public void setTextIds(int textSlot, int textId) {
        this.textSlot = textSlot;
        this.textId = textId;
    }
   
    public void setBarColors(int color1, int color2) {
        this.barColors[0] = color1;
        this.barColors[1] = color2;
    }
         
    public void setVisibilityRows(int rows) {
        // The new rows all start hidden, so setVisibility must follow; mode must stay below the
        // row count.
        this.visibility = new boolean[rows][5];
    }
    
    public void setVisibility(int row, boolean visTile, boolean visFill, boolean visSprite, boolean visText, boolean visBar) {
        this.visibility[row][0] = visTile;
        this.visibility[row][1] = visFill;
        this.visibility[row][2] = visSprite;
        this.visibility[row][3] = visText;
        this.visibility[row][4] = visBar;
    }
    
    public void startProgress(int max) {
        this.maxValue = max;
        this.progress = 0;
    }
    
    public void advance() {
        this.progress++;
    }
    
    public void finishProgress() {
        this.progress = this.maxValue + 1;
    }
 
       
    public void setMode(int mode) {
        this.mode = mode;
    }    

    @Override
    public void update() {
    }

    @Override
    public void paint(Graphics g) {
        SheetFrame[] sprites = null;
        SpriteSet spriteSet = null;
        int barLength;
        // Past the end, or before startProgress, nothing is drawn.
        if (this.progress > this.maxValue) {
            return;
        }
        if (this.progress == 0) {
            boolean[][] visibility = this.visibility;
            g.setClip(0, 0, 240, 320);
            if (visibility[this.mode][1]) {
                g.setColor(this.fillColor);
                g.fillRect(0, 0, 240, 320);
            }
            if (visibility[this.mode][0]) {
                sprites = ResourceManager.loadSprites(this.tileId);
                // Uses <= so partial tiles still cover the right and bottom edges.
                for (int i = 0; i <= 240 / sprites[0].frameWidth; i++) {
                    for (int j = 0; j <= 320 / sprites[0].frameHeight; j++) {
                        sprites[0].drawAt(g, sprites[0].frameWidth * i, sprites[0].frameHeight * j, 0);
                    }
                }
                sprites = null;
            }
            if (visibility[this.mode][2]) {
                sprites = ResourceManager.loadSprites(this.spriteIds[0]);
                // An id of -1 draws the sheet's first frame centred; otherwise the sprite set
                // draws frame 0 with the sheet as parts.
                if (this.spriteIds[1] == -1) {
                    sprites[0].drawAt(g, 120, 160, 0);
                } else {
                    spriteSet = ResourceManager.loadSpriteSet(this.spriteIds[1]);
                    spriteSet.setParts(sprites);
                    spriteSet.paint(g, 0, 120, 160, 0);
                    spriteSet = null;
                }
                sprites = null;
            }
            if (visibility[this.mode][3]) {
                String text = this.resources.texts.get(this.textId);
                this.resources.select(this.textSlot);
                // Centred horizontally, with its bottom on the bar's top edge.
                this.resources.painter.drawString(g, text, (240 - this.resources.painter.stringWidth(text)) / 2, this.origin[1] - this.resources.painter.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            if (visibility[this.mode][4]) {
                g.setColor(this.barColors[0]);
                // Four nested outlines, i from 4 to 7, form the bar frame.
                for (int i = this.cellSize / 4; i < (this.cellSize / 2) - 1; i++) {
                    g.drawRect(this.origin[0] + i, this.origin[1] + i, (this.cellSize * 11) - (i * 2) - 1, (this.cellSize * 2) - (i * 2) - 1);
                }
                g.setColor(this.barColors[1]);
                // barLength divides by maxValue, so startProgress needs a positive max whenever
                // the bar is visible; e.g. 3 of 10 with 30 segments gives 9.
                barLength = (this.progress * this.maxBarLength * 1000 / this.maxValue) / 1000;
                if (this.solid) {
                    g.fillRect(this.origin[0] + (this.cellSize / 2), this.origin[1] + (this.cellSize / 2), barLength, this.cellSize);
                } else {
                    for (int i = 0; i < barLength; i++) {
                        g.fillRect(this.origin[0] + (this.cellSize / 2) + (this.segmentWidth * i), this.origin[1] + (this.cellSize / 2) - 1, this.segmentWidth, this.cellSize);
                    }
                }
            }
        } else if (this.visibility[this.mode][4]) {
            g.setColor(this.barColors[1]);
            barLength = (this.progress * this.maxBarLength * 1000 / this.maxValue) / 1000;
            g.setClip(0, 0, 240, 320);
            if (!this.solid) {
                for (int i = 0; i < barLength; i++) {
                    // One pixel narrower than the step, leaving gaps between segments.
                    g.fillRect(this.origin[0] + (this.cellSize / 2) + (this.segmentWidth * i), this.origin[1] + (this.cellSize / 2), this.segmentWidth - 1, this.cellSize);
                }
                // At the last step the final segment is redrawn full width, closing its gap.
                if (this.progress == this.maxValue) {
                    g.fillRect(this.origin[0] + (this.cellSize / 2) + (this.segmentWidth * (barLength - 1)), this.origin[1] + (this.cellSize / 2), this.segmentWidth, this.cellSize);
                }
            } else {
                g.fillRect(this.origin[0] + (this.cellSize / 2), this.origin[1] + (this.cellSize / 2), barLength, this.cellSize);
            }
        }
    }
    
    @Override
    public void onExit() {
    }
    
    
}
