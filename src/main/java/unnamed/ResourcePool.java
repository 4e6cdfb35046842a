/*
 * Keeps a static, reference-counted table of loaded sprite sheets and of sprite sets bound to
 * them, so entries asking for the same ids share one load. acquire finds or loads a sheet and then
 * a shape in the same call, bumps their counts and leaves the chosen slots for getSheetSlot and
 * getShapeSlot; releaseSlots undoes one acquire. slotKeys row 0 holds sheet ids, row 1 shape ids,
 * row 2 the sheet id each shape was bound to. New loads always go into slot used, which only rises
 * until release or dispose.
 */
package unnamed;

public class ResourcePool {
    private static ResourcePool instance = null;

    public static int capacity;
    public static int growStep;

    public static SheetFrame[][] sheets;
    public static int[] sheetRefs;

    public static SpriteSet[] shapes;
    public static int[] shapeRefs;

    public static int[][] slotKeys;

    /**
     * Number of slots filled since the last reset; grow at the end of acquire keeps it below
     * capacity, so slot used is free for the next load.
     */
    private static int used;
    /**
     * Results of the latest acquire, -1 when that id was -1; read them before the next acquire.
     */
    private static int lastSheetSlot;
    private static int lastShapeSlot;

    /**
     * Runs lazily from the first acquire and again after dispose, setting up five empty slots with
     * zero counts.
     */
    public ResourcePool() {
        capacity = 5;
        growStep = capacity;
        sheets = new SheetFrame[capacity][];
        sheetRefs = new int[capacity];
        shapes = new SpriteSet[capacity];
        shapeRefs = new int[capacity];
        slotKeys = new int[3][capacity];
        lastSheetSlot = -1;
        lastShapeSlot = -1;

        used = 0;
        lastSheetSlot = -1;
        lastShapeSlot = -1;
        for (int i = 0; i < capacity; i++) {
            sheetRefs[i] = 0;
            shapeRefs[i] = 0;
        }
    }

    /**
     * A shape id needs a sheet id in the same call, since the shape is matched against and bound
     * to the sheet slot chosen just before. Example on an empty pool: acquire(10, 20) loads both
     * into slot 0 and used becomes 1; acquire(10, 21) finds sheet slot 0 (count 2), loads shape 21
     * into slot 1 and used becomes 2.
     */
    public static void acquire(int sheetId, int shapeId) {
        if (instance == null) {
            instance = new ResourcePool();
        }
        if (sheetId != -1) {
            lastSheetSlot = findSlot(0, sheetId);

            if (lastSheetSlot == used) {
                sheets[used] = ResourceManager.loadSprites(sheetId);
                slotKeys[0][used] = sheetId;
                ResourceManager.clearCache();
            }
            sheetRefs[lastSheetSlot]++;
        } else {
            lastSheetSlot = -1;
        }

        if (shapeId != -1) {
            lastShapeSlot = findSlot(1, shapeId);
            if (lastShapeSlot == used) {
                shapes[used] = ResourceManager.loadSpriteSet(shapeId);
                shapes[used].setParts(sheets[lastSheetSlot]);
                slotKeys[1][used] = shapeId;
                slotKeys[2][used] = sheetId;
                ResourceManager.clearCache();
            }
            shapeRefs[lastShapeSlot]++;
        } else {
            lastShapeSlot = -1;
        }

        // used advances once even when both loads were new, because both then sit in the same
        // slot.
        if (lastSheetSlot == used || lastShapeSlot == used) {
            used++;
        }

        if (used == capacity) {
            grow();
        }
    }

    // Shapes only match a slot loaded for the same sheet; a miss yields the next free slot.
    private static int findSlot(int type, int id) {
        int result = -1;

        // Scans every used slot without breaking, so the last match wins; type 0 compares only the
        // sheet id, while type 1 also compares against the sheet id at lastSheetSlot, which
        // acquire sets first.
        for (int j = 0; j < used; j++) {
            if (slotKeys[type][j] == id) {
                if (type != 1 || slotKeys[2][j] != slotKeys[0][lastSheetSlot]) {
                    if (type == 0) {
                        result = j;
                    }
                } else {
                    result = j;
                }
            }
        }

        if (result == -1) {
            result = used;
        }

        return result;
    }

    private static void grow() {
        // Step is half the capacity clamped to 5..15: capacity 5 becomes 10, then 15, 22, 33, 48.
        growStep = Math.max(Math.min(15, capacity / 2), 5);
        SheetFrame[][] grownSheets = new SheetFrame[capacity + growStep][];
        System.arraycopy(sheets, 0, grownSheets, 0, capacity);
        sheets = grownSheets;

        int[] refs = new int[capacity + growStep];
        for (int i = 0; i < refs.length; i++) {
            if (i < capacity) {
                refs[i] = sheetRefs[i];
            } else {
                refs[i] = 0;
            }
        }
        sheetRefs = refs;

        SpriteSet[] grownShapes = new SpriteSet[capacity + growStep];
        System.arraycopy(shapes, 0, grownShapes, 0, capacity);
        shapes = grownShapes;

        refs = new int[capacity + growStep];
        for (int i = 0; i < refs.length; i++) {
            if (i < capacity) {
                refs[i] = shapeRefs[i];
            } else {
                refs[i] = 0;
            }
        }
        shapeRefs = refs;

        int[][] grownKeys = new int[3][capacity + growStep];
        System.arraycopy(slotKeys[0], 0, grownKeys[0], 0, capacity);
        System.arraycopy(slotKeys[1], 0, grownKeys[1], 0, capacity);
        System.arraycopy(slotKeys[2], 0, grownKeys[2], 0, capacity);
        slotKeys = grownKeys;

        capacity += growStep;
    }

    public static int getSheetSlot() {
        return lastSheetSlot;
    }

    public static int getShapeSlot() {
        return lastShapeSlot;
    }

    public static void releaseSlots(int sheetSlot, int shapeSlot) {
        // Keys set to -1 stop findSlot matching the slot; used is not lowered, so the emptied slot
        // gets no new load until release.
        if (sheetSlot != -1 && --sheetRefs[sheetSlot] == 0) {
            sheets[sheetSlot] = null;
            slotKeys[0][sheetSlot] = -1;
        }

        if (shapeSlot != -1 && --shapeRefs[shapeSlot] == 0) {
            shapes[shapeSlot] = null;
            slotKeys[1][shapeSlot] = -1;
            slotKeys[2][shapeSlot] = -1;
        }
    }

    /**
     * Empties every slot but keeps the arrays at their grown capacity, so loads restart at slot 0.
     */
    public static void release() {
        lastSheetSlot = -1;
        lastShapeSlot = -1;
        for (int i = 0; i < capacity; i++) {
            sheets[i] = null;
            sheetRefs[i] = 0;
            shapes[i] = null;
            shapeRefs[i] = 0;
        }
        for (int i = 0; i < slotKeys.length; i++) {
            for (int j = 0; j < slotKeys[i].length; j++) {
                slotKeys[i][j] = -1;
            }
        }
        used = 0;
    }

    /**
     * Drops the sheet and shape arrays and nulls instance, so the next acquire runs the
     * constructor and rebuilds every array at capacity 5.
     */
    public static void dispose() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                if (sheets[i] != null) {
                    sheets[i] = null;
                }
            }
            sheets = null;
        }
        for (int i = 0; i < sheetRefs.length; i++) {
            sheetRefs[i] = 0;
        }
        if (shapes != null) {
            for (int i = 0; i < shapes.length; i++) {
                if (shapes[i] != null) {
                    shapes[i] = null;
                }
            }
            shapes = null;
        }
        for (int i = 0; i < shapeRefs.length; i++) {
            shapeRefs[i] = 0;
        }
        for (int i = 0; i < slotKeys.length; i++) {
            for (int j = 0; j < slotKeys[i].length; j++) {
                slotKeys[i][j] = -1;
            }
        }
        capacity = 5;
        growStep = capacity;
        lastSheetSlot = -1;
        lastShapeSlot = -1;
        used = 0;
        instance = null;
    }
}
