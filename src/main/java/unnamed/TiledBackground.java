/*
 * Scrolling background rendered through an offscreen buffer that wraps in both directions like a
 * torus. paint first calls updateBuffer, which redraws only the strips uncovered since the last
 * scroll position, then drawWrapped copies the buffer out in up to four pieces so the scroll
 * origin lands at the top-left. Each redraw clips to a buffer rectangle and draws tiles cut from
 * one image, then sprites held in arrays sorted by their left or top edge. setCell and initSprites
 * set needsReset, which makes the next paint redraw the whole buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
    private final boolean buffered;
    private final int bufferWidth;
    private final int bufferHeight;
    private final boolean animated;
    private final boolean sharedTiles;
    private int scrollX;
    private int scrollY;
    private Image buffer;
    private Graphics bufferGraphics;
    private int lastX;
    private int lastY;
    private boolean needsReset;
    private int mapColumns;
    private int mapRows;
    /**
     * Row-major tile numbers; after masking with 4095, 0 means empty and n draws slice n - 1.
     */
    private short[] cellIndices;
    private char[] placeholderChars;
    private Image tileImage;
    private char[] tileX;
    private char[] tileY;
    private int tileCellWidth;
    private int tileCellHeight;
    private boolean[] placeholderFlags;
    private int spriteCount;
    private Drawable[] sprites;
    private short[] spriteOffsetX;
    private short[] spriteOffsetY;
    private short[] spriteWidth;
    private short[] spriteHeight;
    private short[] spriteX;
    private short[] spriteY;
    private byte[] spriteTransform;
    /**
     * Each key holds the sort coordinate in the upper 16 bits and the slot number in the lower 16.
     */
    private int[] sortedKeys;
    /**
     * Largest sprite height or width along the sort axis, used to widen the search start.
     */
    private int maxExtent;
    private boolean sortPending;
    private boolean sortVertical;
    private int[] visibleIndices;
    private boolean hidden;

    public static TiledBackground createBuffered(int width, int height) {
        return new TiledBackground(true, false, false, width, height);
    }

    private TiledBackground(boolean buffered, boolean sharedTiles, boolean animate,
                            int bufferWidth, int bufferHeight) {
        this.buffered = buffered;
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        // Only buffered instances get an image; animated is forced false otherwise.
        if (buffered && buffer == null) {
            buffer = GameScreen.activeScreen.createImage(bufferWidth, bufferHeight, animate, 0);
            bufferGraphics = buffer.getGraphics();
        }
        this.animated = buffered && animate;
        this.sharedTiles = sharedTiles;
    }

    public void setOffset(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void paint(Graphics g) {
        if (buffered) {
            drawBuffered(g);
        }
    }

    private void drawBuffered(Graphics g) {
        updateBuffer();
        drawWrapped(g);
    }

    private void drawWrapped(Graphics g) {
        // Example with bufferWidth 240 and scrollX 250: offX is 10, so buffer columns 10 to 239 go
        // to x 0 and columns 0 to 9 go to x 230.
        int offX = scrollX % bufferWidth;
        int offY = scrollY % bufferHeight;
        if (offX == 0) {
            if (offY == 0) {
                GameScreen.drawImageClipped(buffer, 0, 0, bufferWidth, bufferHeight, g, 0, 0);
            } else {
                int restH = bufferHeight - offY;
                GameScreen.drawImageClipped(buffer, 0, offY, bufferWidth, restH, g, 0, 0);
                GameScreen.drawImageClipped(buffer, 0, 0, bufferWidth, offY, g, 0, restH);
            }
        } else if (offY == 0) {
            int restW = bufferWidth - offX;
            GameScreen.drawImageClipped(buffer, offX, 0, restW, bufferHeight, g, 0, 0);
            GameScreen.drawImageClipped(buffer, 0, 0, offX, bufferHeight, g, restW, 0);
        } else {
            int restH = bufferHeight - offY;
            int restW = bufferWidth - offX;
            GameScreen.drawImageClipped(buffer, offX, offY, restW, restH, g, 0, 0);
            GameScreen.drawImageClipped(buffer, 0, offY, offX, restH, g, restW, 0);
            GameScreen.drawImageClipped(buffer, offX, 0, restW, offY, g, 0, restH);
            GameScreen.drawImageClipped(buffer, 0, 0, offX, offY, g, restW, restH);
        }
    }

    private void updateBuffer() {
        // Setting the last position one full buffer away makes dx and dy full size, so the whole
        // buffer is redrawn.
        if (needsReset) {
            needsReset = false;
            lastX = scrollX - bufferWidth;
            lastY = scrollY - bufferHeight;
        }
        if (lastX == scrollX && lastY == scrollY) {
            return;
        }
        int dirtyX = scrollX;
        // Example with width 240, lastX 100 and scrollX 130: dx is 30, and moving right gives
        // dirtyX = 130 + 210 = 340, the newly exposed right strip; moving left leaves dirtyX at
        // scrollX, the new left edge.
        int dx = Math.min(bufferWidth, Math.abs(lastX - scrollX));
        if (lastX < scrollX) {
            dirtyX += bufferWidth - dx;
        }
        lastX = scrollX;

        int dirtyY = scrollY;
        int dy = Math.min(bufferHeight, Math.abs(lastY - scrollY));
        if (lastY < scrollY) {
            dirtyY += bufferHeight - dy;
        }
        lastY = scrollY;

        // A full change is drawn in one call; otherwise a full-height column strip and a
        // full-width row strip are drawn, and their corner is drawn twice.
        if (dx == bufferWidth && dy == bufferHeight) {
            redrawRegion(scrollX, scrollY, dx, dy);
        } else {
            if (dx > 0) {
                redrawRegion(dirtyX, scrollY, dx, bufferHeight);
            }
            if (dy > 0) {
                redrawRegion(scrollX, dirtyY, bufferWidth, dy);
            }
        }
    }

    private void redrawRegion(int x, int y, int w, int h) {
        // Maps a world rectangle onto the buffer and splits it where it passes the buffer's right
        // or bottom edge, wrapping the overflow to 0. With width 240, x 470 and w 30, offX is 230
        // and overX 20, so 10 columns go to buffer x 230 and world x 480 onward goes to buffer x
        // 0.
        int offX = x % bufferWidth;
        int offY = y % bufferHeight;
        int overX = offX + w - bufferWidth;
        int overY = offY + h - bufferHeight;
        if (overX <= 0) {
            if (overY <= 0) {
                drawClippedRegion(bufferGraphics, x, y, offX, offY, w, h);
            } else {
                int keepH = h - overY;
                drawClippedRegion(bufferGraphics, x, y, offX, offY, w, keepH);
                drawClippedRegion(bufferGraphics, x, y + keepH, offX, 0, w, overY);
            }
        } else {
            int keepW = w - overX;
            if (overY <= 0) {
                drawClippedRegion(bufferGraphics, x, y, offX, offY, keepW, h);
                drawClippedRegion(bufferGraphics, x + keepW, y, 0, offY, overX, h);
            } else {
                int keepH = h - overY;
                drawClippedRegion(bufferGraphics, x, y, offX, offY, keepW, keepH);
                int rowY = y + keepH;
                drawClippedRegion(bufferGraphics, x, rowY, offX, 0, keepW, overY);
                int colX = x + keepW;
                drawClippedRegion(bufferGraphics, colX, rowY, 0, 0, overX, overY);
                drawClippedRegion(bufferGraphics, colX, rowY - keepH, 0, offY, overX, keepH);
            }
        }
    }

    private void drawClippedRegion(Graphics graphics, int x, int y, int clipX, int clipY,
                                   int clipW, int clipH) {
        // x and y are world coordinates and the clip values are buffer coordinates; the clip is
        // set even when hidden, and layers draw in the order animation, cells, sprites.
        graphics.setClip(clipX, clipY, clipW, clipH);
        if (!hidden) {
            if (animated) {
                drawAnimation(graphics, clipX, clipY, clipW, clipH);
            }
            if (cellIndices != null) {
                drawCells(graphics, x, y, clipX, clipY, clipW, clipH);
            }
            if (spriteCount > 0) {
                drawSprites(x, y, clipX, clipY, clipW, clipH, graphics);
            }
        }
    }

    private void drawAnimation(Graphics graphics, int x, int y, int w, int h) {
    }

    private void drawCells(Graphics graphics, int x, int y, int destX, int destY, int w, int h) {
        // The caller's clip is saved here and restored at the end, because each tile narrows the
        // clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Example with cells 16 wide, x 20 and w 30: lastCol is 49 / 16 = 3 and colCount 3 - 1 =
        // 2, covering columns 1 to 3.
        int lastCol = (x + w - 1) / tileCellWidth;
        int colCount = lastCol - x / tileCellWidth;
        int lastRow = (y + h - 1) / tileCellHeight;
        int cellPtr = lastCol + lastRow * mapColumns;
        int rowCount = lastRow - y / tileCellHeight;

        int offX = x % tileCellWidth;
        int offY = y % tileCellHeight;
        int startOffX = offX;
        int startOffY = offY;
        // Pixels of the last tile beyond the region's right edge: with offX 4 and w 30, -34 % 16
        // is -2, plus 16 gives 14, since columns 1 to 3 end at 63 and the region ends at 49.
        int endOffX = -(offX + w) % tileCellWidth;
        if (endOffX < 0) {
            endOffX += tileCellWidth;
        }
        int endOffY = -(offY + h) % tileCellHeight;
        if (endOffY < 0) {
            endOffY += tileCellHeight;
        }

        // Starts at the bottom-right tile's top-left in buffer space, and the loops walk leftward
        // and upward while cellPtr counts down.
        int drawX = destX - offX + tileCellWidth * colCount;
        int drawY = destY - offY + tileCellHeight * rowCount;

        for (int row = rowCount; row >= 0; row--) {
            for (int col = colCount; col >= 0; col--) {
                int cell = cellIndices[cellPtr--] & 4095;
                if (cell > 0) {
                    cell--;
                    int clipStartX = 0;
                    int clipStartY = 0;
                    int clipEndX = 0;
                    int clipEndY = 0;
                    // Only edge tiles are trimmed, so partial tiles at the region border stay
                    // inside it.
                    if (col == 0) {
                        clipStartX = startOffX;
                    }
                    if (col == colCount) {
                        clipEndX = endOffX;
                    }
                    if (row == 0) {
                        clipStartY = startOffY;
                    }
                    if (row == rowCount) {
                        clipEndY = endOffY;
                    }
                    if (!sharedTiles) {
                        graphics.setClip(drawX + clipStartX, drawY + clipStartY,
                                tileCellWidth - clipStartX - clipEndX,
                                tileCellHeight - clipStartY - clipEndY);
                        graphics.drawImage(tileImage, drawX - tileX[cell], drawY - tileY[cell], Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawX -= tileCellWidth;
            }
            // The row walk moved cellPtr left by colCount + 1, so this nets to one full row up at
            // the last column.
            cellPtr += 1 + colCount - mapColumns;
            // Returns drawX to the last column before moving up one row.
            drawX += tileCellWidth * (colCount + 1);
            drawY -= tileCellHeight;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void setTileMap(int mapColumns, int mapRows, Image image, int cellWidth, int cellHeight) {
        int baseX = 0;
        int baseY = 0;
        int width = image.getWidth();
        int height = image.getHeight();
        clearTileMap();
        this.mapColumns = mapColumns;
        this.mapRows = mapRows;
        // A new array starts all 0, so every cell is empty until setCell fills it.
        cellIndices = new short[mapColumns * mapRows];
        placeholderChars = new char[0];
        tileCellWidth = cellWidth;
        tileCellHeight = cellHeight;
        // Slices the image row by row, left to right, and skips partial cells at the right and
        // bottom; a 64 by 32 image with 16 by 16 cells gives 8 tiles, with slice 5 at (16, 16).
        int tileCount = (width / tileCellWidth) * (height / tileCellHeight);
        int maxX = width - tileCellWidth;
        int maxY = height - tileCellHeight;
        if (!sharedTiles) {
            tileImage = image;
            tileX = new char[tileCount];
            tileY = new char[tileCount];
            int index = 0;
            for (int y = 0; y <= maxY; y += tileCellHeight) {
                for (int x = 0; x <= maxX; x += tileCellWidth) {
                    tileX[index] = (char) (baseX + x);
                    tileY[index] = (char) (baseY + y);
                    index++;
                }
            }
        }
        placeholderFlags = new boolean[0];
    }

    public void clearTileMap() {
        cellIndices = null;
        if (!sharedTiles) {
            tileImage = null;
            tileX = null;
            tileY = null;
        }
        placeholderFlags = null;
    }

    public void setCell(int x, int y, int index) {
        // x and y must lie inside the map, since the index is y * mapColumns + x.
        cellIndices[y * mapColumns + x] = (short) index;
        needsReset = true;
    }

    public void initSprites(int count, boolean sortVertical) {
        // Drops all earlier sprites; with count 0 the arrays stay null and drawSprites never runs,
        // and at most count sprites can be added afterwards.
        spriteCount = 0;
        sprites = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteX = null;
        spriteY = null;
        spriteTransform = null;
        sortedKeys = null;
        maxExtent = 0;
        sortPending = true;
        visibleIndices = null;
        needsReset = true;

        if (count > 0) {
            this.sortVertical = sortVertical;
            sprites = new Drawable[count];
            spriteOffsetX = new short[count];
            spriteOffsetY = new short[count];
            spriteWidth = new short[count];
            spriteHeight = new short[count];
            spriteX = new short[count];
            spriteY = new short[count];
            spriteTransform = new byte[count];
            sortedKeys = new int[count];
            visibleIndices = new int[count];
        }
    }

    public void addSprite(Drawable sprite, int x, int y, int transform) {
        // Stores the sprite's box in world coordinates plus its draw offsets, so drawing can
        // return to the anchor point.
        int offX = sprite.getDrawX(transform);
        int offY = sprite.getDrawY(transform);
        int extW = sprite.getDrawWidth(transform);
        int extH = sprite.getDrawHeight(transform);
        int left = x + offX;
        int top = y + offY;
        sprites[spriteCount] = sprite;
        spriteOffsetX[spriteCount] = (short) offX;
        spriteOffsetY[spriteCount] = (short) offY;
        spriteWidth[spriteCount] = (short) extW;
        spriteHeight[spriteCount] = (short) extH;
        spriteX[spriteCount] = (short) left;
        spriteY[spriteCount] = (short) top;
        // Only the low 2 bits of transform are kept.
        spriteTransform[spriteCount] = (byte) (transform & 3);
        // Example with vertical sorting, top 40 and slot 3: the key is 40 << 16 | 3 = 2621443.
        sortedKeys[spriteCount] = ((sortVertical ? top : left) << 16) | spriteCount;
        maxExtent = Math.max(maxExtent, sortVertical ? extH : extW);
        spriteCount++;
    }

    private void drawSprites(int x, int y, int offsetX, int offsetY, int w, int h, Graphics graphics) {
        // Sorting happens on the first draw after initSprites, because only initSprites sets
        // sortPending.
        if (sortPending) {
            GameScreen.shellSort(sortedKeys, spriteCount);
            sortPending = false;
        }
        int right = x + w;
        int bottom = y + h;
        int limit = sortVertical ? bottom : right;
        int count = 0;
        // The search starts maxExtent before the region, because a sprite beginning that far back
        // can still reach into it.
        int startKey = ((sortVertical ? y : x) - maxExtent) << 16;
        int idx = GameScreen.binarySearch(sortedKeys, spriteCount - 1, startKey);
        while (idx < spriteCount) {
            int key = sortedKeys[idx];
            // Keys are ordered by coordinate, so the first start at or past the far edge ends the
            // scan.
            if ((key >> 16) >= limit) {
                break;
            }
            int entry = key & 65535;
            short sx = spriteX[entry];
            short sy = spriteY[entry];
            // A full rectangle overlap test, because the sort only bounds one axis.
            if (sx < right && sy < bottom && x < sx + spriteWidth[entry] && y < sy + spriteHeight[entry]) {
                visibleIndices[count++] = entry;
            }
            idx++;
        }
        // The collected slot numbers are sorted so drawing follows slot order, not the sort axis.
        GameScreen.shellSort(visibleIndices, count);
        // Turns world positions into buffer positions inside the clipped region.
        int dx = x - offsetX;
        int dy = y - offsetY;
        for (int k = 0; k < count; k++) {
            int entry = visibleIndices[k];
            sprites[entry].drawAt(graphics,
                    spriteX[entry] - spriteOffsetX[entry] - dx,
                    spriteY[entry] - spriteOffsetY[entry] - dy,
                    spriteTransform[entry]);
        }
    }
}
