/*
 * Holds an ordered list of drawable entries for one view and paints, animates and hit-tests them.
 * Each entry index owns a cell in parallel arrays; renderers[i] is handled as a sheet frame (kind
 * 0), a shape frame (kind 1) or an AnimatedSprite (kind 2), and most methods branch on that kind,
 * keeping kind 0 and 1 positions in offsets and kind 2 positions in the sprite. The place and add
 * methods take references from ResourcePool, and removeSlot and onExit give them back. allocate
 * must run before any entry is added; paint draws entries 0 to count - 1 in order, with filled
 * rectangles slotted in at markIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteManager extends BaseView {
    protected boolean fillBackground;

    /**
     * Entries 0..count-1 are painted and updated; capacity is the array size set by allocate.
     */
    protected int count = 0;
    protected int capacity = 0;

    /**
     * Per-entry x, y for kinds 0 and 1; placeAnimated leaves them zero, yet paint and getBounds
     * still add them.
     */
    protected int[][] offsets;

    /**
     * Current frame per entry; setFrame skips work when asked for the value already stored here.
     */
    protected int[] frames;

    protected int backColor;
    protected int backColorEnd;

    /**
     * Pool slots per entry from ResourcePool, -1 when none.
     */
    protected int[] sheetSlots;
    protected int[] shapeSlots;

    protected AnimatedSprite[] sprites;
    protected Drawable[] renderers;

    /**
     * Draw flags for kinds 0 and 1; kind 2 keeps its orientation in the sprite instead.
     */
    protected int[] flags;

    /**
     * Overlay rectangles of x, y, width, height with one color each; clipRects are per-entry clip
     * boxes used only when width and height are both nonzero.
     */
    protected int[][] rects;
    protected int[] rectColors;
    protected int[][] clipRects;

    /**
     * Shared work array: getPartBoxes and hitIndex replace it, and paint reuses its first four
     * cells to save the clip.
     */
    protected int[] scratch;

    /**
     * Draw-order position of the overlay rectangles: count at the first addRect, so they land
     * above entries added earlier and below later ones.
     */
    protected int markIndex = -1;

    /**
     * Optional per-entry frame script read by update: sequences[i][k] is a frame, durations[i][k]
     * its remaining time, sequenceIndex[i] the current step.
     */
    protected int[][] sequences;
    protected int[][] durations;
    protected int[] sequenceIndex;

    /**
     * Camera offset subtracted from every draw position, clip box and rectangle in paint.
     */
    protected int[] scroll;

    public SpriteManager() {
        fillBackground = false;
        // backColor 1 and backColorEnd 0 differ, so a filled background goes through
        // canvas.renderRect until setBackColor makes them equal.
        backColor = 1;
        backColorEnd = 0;
        scratch = new int[5];
        resetScroll();
    }

    public void setScroll(int x, int y) {
        scroll[0] = x;
        scroll[1] = y;
    }

    public void resetScroll() {
        if (scroll == null) {
            scroll = new int[2];
        }
        for (int i = 0; i < 2; i++) {
            scroll[i] = 0;
        }
    }

    public void allocateRects(int size) {
        rects = new int[size][];
        rectColors = new int[size];
    }

    /**
     * Copies rect, so later changes to the caller's array do not move it; index must be below the
     * size given to allocateRects.
     */
    public void addRect(int index, int[] rect, int color) {
        if (markIndex == -1) {
            markIndex = count;
        }

        rects[index] = new int[rect.length];
        for (int i = 0; i < rects[index].length; i++) {
            rects[index][i] = rect[i];
        }

        rectColors[index] = color;
    }

    /**
     * Clipping for the entry starts once rect[2] and rect[3] are both nonzero.
     */
    public void setClipRect(int index, int[] rect) {
        for (int i = 0; i < 4; i++) {
            clipRects[index][i] = rect[i];
        }
    }

    /**
     * Replaces every per-entry array without releasing references held by earlier entries, which
     * only removeSlot or onExit give back; count keeps its old value.
     */
    public void allocate(int capacity) {
        this.capacity = capacity;
        renderers = new Drawable[this.capacity];
        flags = new int[this.capacity];
        sheetSlots = new int[this.capacity];
        shapeSlots = new int[this.capacity];
        sprites = new AnimatedSprite[this.capacity];
        offsets = new int[this.capacity][2];
        frames = new int[this.capacity];
        clipRects = new int[this.capacity][5];

        sequences = new int[this.capacity][];
        durations = new int[this.capacity][];
        sequenceIndex = new int[this.capacity];

        for (int i = 0; i < this.capacity; i++) {
            clipRects[i][0] = 0;
            clipRects[i][1] = 0;
            clipRects[i][2] = 0;
            clipRects[i][3] = 0;
        }
    }

    /**
     * Values outside 0..capacity are ignored; lowering count hides entries from paint and update
     * but keeps their pool references.
     */
    public void setCount(int count) {
        if (count <= capacity && count >= 0) {
            this.count = count;
        }
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Releases whatever the index held, then takes a sheet reference only; the entry starts on
     * sheet frame 0 at 0, 0 with shape slot -1.
     */
    public void placeStatic(int index, int sheetId) {
        removeSlot(index);

        ResourcePool.acquire(sheetId, -1);
        sheetSlots[index] = ResourcePool.getSheetSlot();
        shapeSlots[index] = ResourcePool.getShapeSlot();

        renderers[index] = ResourcePool.sheets[sheetSlots[index]][0];

        flags[index] = 0;
        offsets[index][0] = 0;
        offsets[index][1] = 0;
        frames[index] = 0;
    }

    /**
     * Appends at count with no capacity check, so count must be below capacity.
     */
    public void addStatic(int sheetId) {
        placeStatic(count, sheetId);
        count++;
    }

    /**
     * Shows frame state of a pooled shape set at x, y with no animation; both slots come from one
     * acquire call.
     */
    public void placeSprite(int index, int sheetId, int shapeId, int state, int x, int y) {
        removeSlot(index);

        ResourcePool.acquire(sheetId, shapeId);
        sheetSlots[index] = ResourcePool.getSheetSlot();
        shapeSlots[index] = ResourcePool.getShapeSlot();

        renderers[index] = ResourcePool.shapes[shapeSlots[index]].getFrame(state);
        flags[index] = 0;
        offsets[index][0] = x;
        offsets[index][1] = y;
        frames[index] = state;
    }

    public void addSprite(int sheetId, int shapeId, int state, int x, int y) {
        placeSprite(count, sheetId, shapeId, state, x, y);
        count++;
    }

    /**
     * Position goes into the new AnimatedSprite and offsets stay zero, so later moves go through
     * setOffset, which routes kind 2 to the sprite.
     */
    public void placeAnimated(int index, int sheetId, int shapeId, int state, int x, int y) {
        removeSlot(index);

        ResourcePool.acquire(sheetId, shapeId);
        sheetSlots[index] = ResourcePool.getSheetSlot();
        shapeSlots[index] = ResourcePool.getShapeSlot();

        sprites[index] = new AnimatedSprite();
        sprites[index].setDataSet(ResourcePool.shapes[shapeSlots[index]]);
        sprites[index].setFrame(state);
        sprites[index].setX(x);
        sprites[index].setY(y);

        renderers[index] = sprites[index];
        flags[index] = 0;

        offsets[index][0] = 0;
        offsets[index][1] = 0;

        frames[index] = state;
    }

    public void addAnimated(int sheetId, int shapeId, int state, int x, int y) {
        placeAnimated(count, sheetId, shapeId, state, x, y);
        count++;
    }

    /**
     * Toggles with SheetFrame.xorFlip(..., 2) on whichever cell holds this entry's flags: flags
     * for kinds 0 and 1, the sprite orientation for kind 2; empty or out-of-range indexes are
     * ignored.
     */
    public void flipMirror(int index) {
        if (renderers.length > index && renderers[index] != null) {
            if (renderers[index].getKind() != 2) {
                flags[index] = SheetFrame.xorFlip(flags[index], 2);
            } else {
                sprites[index].setOrientation(SheetFrame.xorFlip(sprites[index].getOrientation(), 2));
            }
        }
    }

    /**
     * Returns -1 for an empty or out-of-range index, which no case in hitIndex matches.
     */
    public int getFlags(int index) {
        if (renderers.length > index && renderers[index] != null) {
            if (renderers[index].getKind() != 2) {
                return flags[index];
            } else {
                return sprites[index].getOrientation();
            }
        }
        return -1;
    }

    public void setOffset(int index, int dx, int dy) {
        if (renderers.length > index && renderers[index] != null) {
            if (renderers[index].getKind() != 2) {
                offsets[index][0] = dx;
                offsets[index][1] = dy;
            } else {
                sprites[index].setX(dx);
                sprites[index].setY(dy);
            }
        }
    }

    /**
     * Kinds 0 and 1 swap the renderer for another pooled sheet or shape frame; kind 2 keeps its
     * sprite and moves its frame. Nothing happens when state equals frames[index], so it cannot
     * force a refresh.
     */
    public void setFrame(int index, int state) {
        if (renderers.length > index && renderers[index] != null && frames[index] != state) {
            switch (renderers[index].getKind()) {
                case 0:
                    renderers[index] = ResourcePool.sheets[sheetSlots[index]][state];
                    frames[index] = state;
                    break;
                case 1:
                    renderers[index] = ResourcePool.shapes[shapeSlots[index]].getFrame(state);
                    frames[index] = state;
                    break;
                case 2:
                    sprites[index].setFrame(state);
                    frames[index] = state;
                    break;
            }
        }
    }

    public int getOffsetX(int index) {
        if (renderers.length > index && renderers[index] != null) {
            if (renderers[index].getKind() != 2) {
                return offsets[index][0];
            } else {
                return sprites[index].getX();
            }
        }
        return 0;
    }

    public int getOffsetY(int index) {
        if (renderers.length > index && renderers[index] != null) {
            if (renderers[index].getKind() != 2) {
                return offsets[index][1];
            } else {
                return sprites[index].getY();
            }
        }
        return 0;
    }

    /**
     * Measured with argument 0, not with the entry's flags.
     */
    public int getFrameWidth(int index) {
        if (renderers.length > index && renderers[index] != null) {
            return renderers[index].getDrawWidth(0);
        }
        return 0;
    }

    public int getFrameHeight(int index) {
        if (renderers.length > index && renderers[index] != null) {
            return renderers[index].getDrawHeight(0);
        }
        return 0;
    }

    /**
     * Every kind returns frames[index]; -1 marks an empty or out-of-range index.
     */
    public int getState(int index) {
        if (renderers.length > index && renderers[index] != null) {
            switch (renderers[index].getKind()) {
                case 0:
                    return frames[index];

                case 1:
                    return frames[index];

                case 2:
                    return frames[index];

            }
        }
        return -1;
    }

    /**
     * Only the upper bound is checked; a negative index throws.
     */
    public int getSheetSlot(int index) {
        if (sheetSlots.length > index) {
            return sheetSlots[index];
        }
        return -1;
    }

    /**
     * Returns five ints per box, x and y moved into view space, in a fresh array that also becomes
     * scratch. Kind 0 gives one box from sheet frame 0's base and offset plus the entry offset,
     * whatever frame is shown, with a fifth int of 0; an empty index gives five zeros.
     */
    public int[] getPartBoxes(int index) {
        scratch = new int[5];
        if (renderers.length > index && renderers[index] != null) {
            switch (renderers[index].getKind()) {

                case 0: {
                    scratch = new int[5];
                    scratch[0] = ResourcePool.sheets[sheetSlots[index]][0].baseX + ResourcePool.sheets[sheetSlots[index]][0].offsetX + offsets[index][0];
                    scratch[1] = ResourcePool.sheets[sheetSlots[index]][0].baseY + ResourcePool.sheets[sheetSlots[index]][0].offsetY + offsets[index][1];
                    scratch[2] = ResourcePool.sheets[sheetSlots[index]][0].width;
                    scratch[3] = ResourcePool.sheets[sheetSlots[index]][0].height;
                    break;
                }

                case 1: {
                    scratch = new int[ResourcePool.shapes[shapeSlots[index]].getBoxCount(frames[index]) * 5];
                    ResourcePool.shapes[shapeSlots[index]].fillVertices(frames[index], 0, scratch);
                    for (int i = 0; i < ResourcePool.shapes[shapeSlots[index]].getBoxCount(frames[index]); i++) {
                        scratch[i * 5] += offsets[index][0];
                        scratch[i * 5 + 1] += offsets[index][1];
                    }
                    break;
                }

                case 2: {
                    scratch = new int[sprites[index].getBoxCount() * 5];
                    sprites[index].fillSequence(scratch);
                    for (int i = 0; i < sprites[index].getBoxCount(); i++) {
                        // Kind 2 boxes get both the sprite position and offsets.
                        scratch[i * 5] += sprites[index].getX() + offsets[index][0];
                        scratch[i * 5 + 1] += sprites[index].getY() + offsets[index][1];
                    }
                    break;
                }
            }
        }
        return scratch;
    }

    /**
     * Wraps r[0..3] in a new Region; the result is the same as hitIndex.
     */
    public int hitTestIndex(int index, int[] r) {
        Region rect = new Region();
        rect.x = r[0];
        rect.y = r[1];
        rect.width = r[2];
        rect.height = r[3];

        return hitIndex(index, rect);
    }

    /**
     * Returns the fifth int of the first part box that overlaps r, or -1; kind 0 entries always
     * return -1. For flags 4 to 7 the caller's Region is rewritten in place.
     */
    public int hitIndex(int index, Region r) {
        switch (getFlags(index)) {
            case 4:
            case 5:
            case 6:
            case 7: {
                // The box keeps r2's center but swaps width and height: r2 at 0, 0 sized 10 by 4
                // has center 5, 2, giving r at x 3, y -3, width 4, height 10.
                Region r2 = new Region(r, 3);
                int cx = r2.x + r2.width / 2;
                int cy = r2.y + r2.height / 2;
                scratch = new int[5];
                scratch[0] = cx - r2.height / 2;
                scratch[1] = cy - r2.width / 2;
                scratch[2] = cx + r2.height / 2;
                scratch[3] = cy + r2.width / 2;
                r.x = scratch[0];
                r.y = scratch[1];
                r.width = scratch[2] - scratch[0];
                r.height = scratch[3] - scratch[1];
                break;
            }
        }

        if (renderers.length > index && renderers[index] != null) {
            switch (renderers[index].getKind()) {
                case 0:
                    return -1;
                case 1:
                case 2:
                    // Called only to refill scratch, which the loop below reads.
                    getPartBoxes(index);
                    for (int i = 0; i < scratch.length / 5; i++) {
                        if (r.intersects(scratch[i * 5], scratch[i * 5 + 1], scratch[i * 5 + 2], scratch[i * 5 + 3])) {
                            return scratch[i * 5 + 4];
                        }
                    }
                    break;
            }
        }
        return -1;
    }

    /**
     * A zero width or height in r makes this a point test at r[0], r[1]; otherwise the whole rect
     * is tested with containsRect.
     */
    public boolean collides(int index, int type, int[] r) {
        Region bounds = getBounds(index, type);
        if (r[2] == 0 || r[3] == 0) {
            if (bounds.contains(r[0], r[1])) {
                return true;
            }
        } else if (bounds.containsRect(r[0], r[1], r[2], r[3])) {
            return true;
        }
        return false;
    }

    /**
     * Writes boxes from fillInts at offset and returns its count, then shifts every five-int group
     * of the whole array from index 0: by offsets for kind 1, by the sprite position for kind 2,
     * not at all for kind 0.
     */
    public int appendBoxes(int index, int[] rects, int offset) {
        int count = 0;
        if (renderers.length > index && renderers[index] != null) {
            count = renderers[index].fillInts(getFlags(index), rects, offset);
            for (int i = 0; i < rects.length / 5; i++) {
                switch (renderers[index].getKind()) {
                    case 0:
                        break;
                    case 1:
                        rects[i * 5] += offsets[index][0];
                        rects[i * 5 + 1] += offsets[index][1];
                        break;
                    case 2:
                        rects[i * 5] += sprites[index].getX();
                        rects[i * 5 + 1] += sprites[index].getY();
                        break;
                }
            }
        }
        return count;
    }

    /**
     * A one-cell Region array lets fillRects and fillItems write the result; kind 0 always
     * measures sheet frame 0, and every kind then adds offsets, so kind 2 gets sprite position
     * plus offsets. An empty index returns a new, unfilled Region.
     */
    public Region getBounds(int index, int type) {
        Region[] r = new Region[1];
        r[0] = new Region();
        
        if (renderers.length > index && renderers[index] != null) {
            switch (renderers[index].getKind()) {
                case 0:
                    r[0].x = ResourcePool.sheets[sheetSlots[index]][0].baseX + ResourcePool.sheets[sheetSlots[index]][0].offsetX;
                    r[0].y = ResourcePool.sheets[sheetSlots[index]][0].baseY + ResourcePool.sheets[sheetSlots[index]][0].offsetY;
                    r[0].width = ResourcePool.sheets[sheetSlots[index]][0].width;
                    r[0].height = ResourcePool.sheets[sheetSlots[index]][0].height;
                    break;

                case 1: {
                    ResourcePool.shapes[shapeSlots[index]].fillRects(frames[index], getFlags(index), r, type);
                    break;
                }

                case 2: {
                    sprites[index].fillItems(getFlags(index), r, type);
                    r[0].x += sprites[index].getX();
                    r[0].y += sprites[index].getY();
                    break;
                }
            }
            r[0].x += offsets[index][0];
            r[0].y += offsets[index][1];
        }

        return r[0];
    }

    /**
     * Same rules as getBounds, written as x, y, width, height and a fifth int into a new five-int
     * array.
     */
    public int[] getBoundsArray(int index, int type) {
        int[] r = new int[5];
        
        if (renderers.length > index && renderers[index] != null) {
            switch (renderers[index].getKind()) {
                case 0:
                    r[0] = ResourcePool.sheets[sheetSlots[index]][0].baseX + ResourcePool.sheets[sheetSlots[index]][0].offsetX;
                    r[1] = ResourcePool.sheets[sheetSlots[index]][0].baseY + ResourcePool.sheets[sheetSlots[index]][0].offsetY;
                    r[2] = ResourcePool.sheets[sheetSlots[index]][0].width;
                    r[3] = ResourcePool.sheets[sheetSlots[index]][0].height;
                    break;

                case 1: {
                    ResourcePool.shapes[shapeSlots[index]].fillVertexData(frames[index], getFlags(index), r, type);
                    break;
                }

                case 2: {
                    sprites[index].fillInts(getFlags(index), r, type);
                    r[0] += sprites[index].getX();
                    r[1] += sprites[index].getY();
                    break;
                }
            }
            r[0] += offsets[index][0];
            r[1] += offsets[index][1];
        }

        return r;
    }

    public void setFillBackground(boolean fillBackground) {
        this.fillBackground = fillBackground;
    }

    /**
     * Both ends set to one color make paint use a flat fill.
     */
    public void setBackColor(int backColor) {
        this.backColor = backColor;
        this.backColorEnd = backColor;
    }

    private void drawRects(Graphics g) {
        if (rects != null) {
            for (int i = 0; i < rects.length; i++) {
                if (rects[i] != null) {
                    g.setColor(rectColors[i]);
                    g.fillRect(rects[i][0] - scroll[0], rects[i][1] - scroll[1], rects[i][2], rects[i][3]);
                }
            }
        }
    }

    /**
     * Fills the fixed 240 by 320 area when fillBackground is set, then draws entries in order,
     * each shifted by scroll.
     */
    public void paint(Graphics g) {
        if (fillBackground) {
            g.setClip(0, 0, 240, 320);
            if (backColor == backColorEnd) {
                g.setColor(backColor);
                g.fillRect(0, 0, 240, 320);
            } else {
                canvas.renderRect(g, g.getTranslateX(), g.getTranslateY(), 240, 320, backColor, backColorEnd);
            }
        }
        boolean drawn = false;
        for (int i = 0; i < count; i++) {
            if (markIndex == i) {
                drawRects(g);
                drawn = true;
            }
            if (renderers[i] != null) {
                // The previous clip is saved in scratch and restored, so later entries are not cut
                // by this entry's clip.
                if (clipRects[i][2] != 0 && clipRects[i][3] != 0) {
                    if (scratch.length < 4) {
                        scratch = new int[5];
                    }
                    scratch[0] = g.getClipX();
                    scratch[1] = g.getClipY();
                    scratch[2] = g.getClipWidth();
                    scratch[3] = g.getClipHeight();
                    g.setClip(clipRects[i][0] - scroll[0], clipRects[i][1] - scroll[1], clipRects[i][2], clipRects[i][3]);
                    renderers[i].drawAt(g, offsets[i][0] - scroll[0], offsets[i][1] - scroll[1], flags[i]);
                    g.setClip(scratch[0], scratch[1], scratch[2], scratch[3]);
                } else {
                    renderers[i].drawAt(g, offsets[i][0] - scroll[0], offsets[i][1] - scroll[1], flags[i]);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        // Covers a loop that never met markIndex; with markIndex -1 no addRect has run, so
        // drawRects finds nothing to draw.
        if (!drawn && count > markIndex) {
            drawRects(g);
        }
    }

    public void onEnter() {

    }

    /**
     * Does nothing while getLoaded() returns true. Entries with a script step in range follow it;
     * the rest, if kind 2, step one frame forward each time the sprite's getLoops() reports 0.
     */
    public void update() {
        if (!getLoaded()) {
            for (int i = 0; i < count; i++) {
                if (renderers[i] != null) {
                    if (sequences[i] != null && sequenceIndex[i] >= 0 && sequenceIndex[i] < sequences[i].length) {
                        // Switching to a new step's frame uses up the tick; time counts from the
                        // next one.
                        if (frames[i] != sequences[i][sequenceIndex[i]]) {
                            setFrame(i, sequences[i][sequenceIndex[i]]);
                        } else {
                            if (renderers[i].getKind() == 2) {
                                sprites[i].advance(frameRate);
                                if (sprites[i].getLoops() == 0) {
                                    sequenceIndex[i]++;
                                } else {
                                    // Example: duration 100 with frameRate 40 goes 60, 20, -20,
                                    // and the step moves on after the third counted tick.
                                    durations[i][sequenceIndex[i]] -= frameRate;
                                }
                            } else {
                                durations[i][sequenceIndex[i]] -= frameRate;
                            }

                            // When a kind 2 step just advanced above, this test already reads the
                            // next step's duration.
                            if (sequenceIndex[i] < durations[i].length && durations[i][sequenceIndex[i]] < 0) {
                                sequenceIndex[i]++;
                            }
                        }
                    } else {
                        if (renderers[i].getKind() == 2) {
                            sprites[i].advance(frameRate);
                            if (sprites[i].getLoops() == 0) {
                                frames[i]++;
                                sprites[i].setFrame(frames[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives back every cell's pool references and marks slots -1, so a second onExit passes -1 and
     * releases nothing more.
     */
    public void onExit() {
        if (renderers != null) {
            for (int i = 0; i < renderers.length; i++) {
                renderers[i] = null;
            }
        }

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }

        if (shapeSlots != null && sheetSlots != null) {
            for (int i = 0; i < sheetSlots.length; i++) {
                ResourcePool.releaseSlots(sheetSlots[i], shapeSlots[i]);
                shapeSlots[i] = -1;
                sheetSlots[i] = -1;
            }
        }
    }

    /**
     * Every place method calls this, so reusing an index returns its old references first; the
     * kind 2 case falls through to reset the slot numbers too. Empty indexes are left untouched.
     */
    public void removeSlot(int index) {
        if (renderers[index] != null) {
            ResourcePool.releaseSlots(sheetSlots[index], shapeSlots[index]);
            switch (renderers[index].getKind()) {
                case 2:
                    sprites[index] = null;
                case 0:
                case 1:
                    shapeSlots[index] = -1;
                    sheetSlots[index] = -1;
                    break;
            }
            renderers[index] = null;
        }
    }
}
