/*
 * Holds one level's parsed object tables and fills them from the display's bitstream. setMode
 * loads the level for a mode, resetting the per-slot tables before and regrouping walls and layers
 * after. The setCount and readRecord pair build every table: setCount allocates a table and
 * rewinds its index, and readRecord stores one record at the next index, pulling extra fields
 * through display.readBits. A type's setCount must come before its records, and setTileset before
 * records that scale by tile size.
 */
package unnamed;

public class SpriteData {

    public GameScreen display = App.canvas;
    public int[][][] byType;
    public int[][][] walls;
    public int wallCount;
    public int wallIndex;
    public int hasExtra;
    public int hotspotCount;
    public int hotspotIndex;
    public int[][] hotspots;
    public int[] grid;
    public int gridCols;
    public int gridRows;
    public int eventCount;
    public int eventIndex;
    public int[][] events;
    public int linkCount;
    public int linkIndex;
    public int[][] links;
    public int[] heroStart;
    public int layerCount;
    public int layerIndex;
    public int[][][] layers;
    public int tilesetImage;
    public int pathCount;
    public int pathIndex;
    public int[][] paths;
    public int rectCount;
    public int rectIndex;
    public int[][] rects;
    public int stripCount;
    public int stripIndex;
    public int[][] strips;
    public int tileHeight;
    public int tileWidth;
    public int[] typeCounts;
    public int[] typeIndexes;
    public int vertexCount;
    public int vertexIndex;
    public int[][] vertices;
    public int zoneCount;
    public int zoneIndex;
    public int[][] zones;
    /**
     * Starts at -2 so that the first call with -1 or any mode of 0 or more loads a level.
     */
    private int currentMode;

    public SpriteData() {
        release();
        currentMode = -2;
    }

    public void setMode(int mode) {
        // Repeating the current mode keeps the loaded tables.
        if (mode != currentMode) {
            currentMode = mode;
            resetCounts();

            // Mode -1 loads level 22528 and any other mode m loads 22529 + m, so mode 2 loads
            // 22531.
            if (currentMode == -1) display.loadLevel(22528);
            else display.loadLevel(22529 + currentMode);

            // Regrouping needs walls and layers to hold at least one record, since groupByFirst
            // reads their first row.
            rebuildArrays();
        }
    }

    public void resetCounts() {
        // Seven slots cover every value typeSlot returns, which are 1, 2, 4, 5 and 6.
        typeCounts = new int[7];
        typeIndexes = new int[7];
        byType = new int[7][][];

        for (int i = 0; i < 7; i++) {
            typeCounts[i] = 0;
            typeIndexes[i] = 0;
        }
    }

    public void rebuildArrays() {
        copyFrames();
        copyLayers();
    }

    public void copyFrames() {
        // walls becomes a fresh array indexed by each record's key in column 0.
        int[][][] grouped = groupByFirst(walls);
        walls = new int[grouped.length][][];
        for (int i = 0; i < grouped.length; i++) {
            walls[i] = new int[grouped[i].length][];
            for (int j = 0; j < grouped[i].length; j++) {
                walls[i][j] = new int[grouped[i][j].length];
                for (int k = 0; k < grouped[i][j].length; k++) walls[i][j][k] = grouped[i][j][k];
            }
        }
    }

    public void copyLayers() {
        int[][][] grouped = groupByFirst(layers);
        layers = new int[grouped.length][][];
        for (int i = 0; i < grouped.length; i++) {
            layers[i] = new int[grouped[i].length][];
            for (int j = 0; j < grouped[i].length; j++) {
                layers[i][j] = new int[grouped[i][j].length];
                for (int k = 0; k < grouped[i][j].length; k++) layers[i][j][k] = grouped[i][j][k];
            }
        }
    }

    /**
     * Buckets the rows of src[0] by their first value, keeping input order inside each bucket;
     * other outer entries are ignored, keys must be zero or more, and rows are taken to be as long
     * as the first. With keys 2, 0, 2 there are three buckets: bucket 0 holds the second row,
     * bucket 1 is empty and bucket 2 holds the first and third rows.
     */
    public int[][][] groupByFirst(int[][][] src) {
        int maxKey = 0;
        int groups = src.length;
        int rows = src[0].length;
        int cols = src[0][0].length;

        int[][][] copy = new int[groups][rows][cols];
        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < cols; k++) copy[0][j][k] = src[0][j][k];
        }

        for (int j = 0; j < copy[0].length; j++) {
            if (copy[0][j][0] > maxKey) maxKey = copy[0][j][0];
        }

        // The largest key plus one is the bucket count.
        maxKey++;

        int[] counts = new int[maxKey];
        int[] offsets = new int[maxKey];

        for (int key = 0; key < offsets.length; key++) {
            counts[key] = 0;
            offsets[key] = 0;
        }

        // The first pass counts each key to size its bucket; the second pass uses offsets as
        // per-bucket write cursors.
        for (int j = 0; j < copy[0].length; j++) counts[copy[0][j][0]]++;

        int[][][] result = new int[maxKey][][];
        for (int i = 0; i < maxKey; i++) result[i] = new int[counts[i]][cols];

        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < cols; k++) result[copy[0][j][0]][offsets[copy[0][j][0]]][k] = copy[0][j][k];

            offsets[copy[0][j][0]]++;
        }

        return result;
    }

    /**
     * Maps each group of three record types to a slot. The first type of a group owns byType rows,
     * and the next two go to the shared vertices and paths tables with the slot stored in column
     * 0. For example, 16 maps to 2.
     */
    public int typeSlot(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:  return 1;
            case 3:
            case 4:
            case 5:  return 5;
            case 11:
            case 12:
            case 13: return 6;
            case 15:
            case 16:
            case 17: return 2;
            case 18:
            case 19:
            case 20: return 4;
            default: return -1;
        }
    }

    public void readHeader(int header) {
        // The header argument is not used; the next 16 bits become hasExtra.
        hasExtra = display.readBits(16);
    }

    /**
     * Only the image id and tile size are kept; walls, strips, links and layers scale by tileWidth
     * and tileHeight, so this must run before their records.
     */
    public void setTileset(int type, int columns, int imageId, int tileW, int tileH, int layer, int tileCount) {
        this.tilesetImage = imageId;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    public void noop(int layer, int block) {}

    public void setGrid(int cols, int rows) {
        gridCols = cols;
        gridRows = rows;
        grid = new int[gridRows * gridCols];
    }

    public void setGridCell(int column, int row, int value) {
        // Cells are stored row by row: with 10 columns, column 3 of row 2 is index 23.
        grid[row * gridCols + column] = value;
    }

    /**
     * The five vertex types share one vertices table and the five path types one paths table, so
     * each setCount for any of them replaces and rewinds that table.
     */
    public void setCount(int type, int count) {
        switch (type) {
            case 0:
            case 3:
            case 11:
            case 15:
            case 18:
                typeCounts[typeSlot(type)] = count;
                typeIndexes[typeSlot(type)] = 0;
                byType[typeSlot(type)] = new int[count][];
                break;

            case 1:
            case 4:
            case 12:
            case 16:
            case 19:
                vertexCount = count;
                vertexIndex = 0;
                vertices = new int[vertexCount][5];
                break;

            case 2:
            case 5:
            case 13:
            case 17:
            case 20:
                pathCount = count;
                pathIndex = 0;
                paths = new int[pathCount][7];
                break;

            case 6:
                wallCount = count;
                wallIndex = 0;
                // One outer entry so that copyFrames can regroup it by key.
                walls = new int[1][count][5];
                break;

            case 7:
                stripCount = count;
                stripIndex = 0;
                strips = new int[stripCount][4];
                break;

            case 8:
                eventCount = count;
                eventIndex = 0;
                events = new int[eventCount][];
                break;

            case 9:
                linkCount = count;
                linkIndex = 0;
                links = new int[linkCount][8];
                break;

            case 10:
                hotspotCount = count;
                hotspotIndex = 0;
                hotspots = new int[hotspotCount][4];
                break;

            case 14:
                zoneCount = count;
                zoneIndex = 0;
                zones = new int[zoneCount][3];
                break;

            case 21:
                // The count is ignored; there is a single start position.
                heroStart = new int[3];
                break;

            case 23:
                rectCount = count;
                rectIndex = 0;
                rects = new int[rectCount][3];
                break;

            case 24:
                layerCount = count;
                layerIndex = 0;
                layers = new int[1][layerCount][6];
                break;

            default: break;
        }
    }

    /**
     * x and y come from the caller; the other fields are read from the stream in the order written
     * here, so moving a readBits call shifts every field after it.
     */
    public void readRecord(int type, int x, int y) {
        switch (type) {
            case 0:
            case 3:
            case 11:
            case 15:
            case 18: {
                int slot = typeSlot(type);

                byType[slot][typeIndexes[slot]] = new int[3];
                // types 11 and 15 store a 7-bit id, the others a 6-bit one
                byType[slot][typeIndexes[slot]][0] = display.readBits(type == 11 || type == 15 ? 7 : 6);
                byType[slot][typeIndexes[slot]][1] = x;
                byType[slot][typeIndexes[slot]][2] = y;

                typeIndexes[slot]++;
            } break;

            case 1:
            case 4:
            case 12:
            case 16:
            case 19: {
                // Column 0 holds the slot, not the type.
                vertices[vertexIndex][0] = typeSlot(type);
                vertices[vertexIndex][1] = display.readBits(3);
                vertices[vertexIndex][2] = display.readBits(16);
                vertices[vertexIndex][3] = x;
                vertices[vertexIndex][4] = y;

                vertexIndex++;
            } break;

            case 2:
            case 5:
            case 13:
            case 17:
            case 20: {
                // For type 2 with a nonzero two-bit field read next, the slot 1 stored here
                // becomes 6 below.
                paths[pathIndex][0] = typeSlot(type);
                paths[pathIndex][1] = display.readBits(2);
                paths[pathIndex][2] = display.readFlag() ? 1 : 0;
                paths[pathIndex][3] = x;
                paths[pathIndex][4] = y;
                paths[pathIndex][5] = display.readBits(16);
                paths[pathIndex][6] = display.readBits(16);

                // type 13 keeps its slot
                if (type != 13 && paths[pathIndex][1] > 0) paths[pathIndex][0] = 6;

                pathIndex++;
            } break;

            case 6: {
                // The first value is a width in tiles, scaled to pixels before the key is read, so
                // a width of 3 with 16-pixel tiles stores 48; the key in column 0 drives
                // copyFrames, and the height is fixed at four tiles.
                walls[0][wallIndex][3] = display.readBits(16) * tileWidth;
                walls[0][wallIndex][0] = display.readBits(16);
                walls[0][wallIndex][1] = x;
                walls[0][wallIndex][2] = y;
                walls[0][wallIndex][4] = 4 * tileHeight;

                wallIndex++;
            } break;

            case 7: {
                strips[stripIndex][0] = x;
                // Strips read nothing from the stream: each is a box one tile below y, four tiles
                // wide and three high.
                strips[stripIndex][1] = y + tileHeight;
                strips[stripIndex][2] = tileWidth * 4;
                strips[stripIndex][3] = tileHeight * 3;

                stripIndex++;
            } break;

            case 8: {
                events[eventIndex] = new int[5];
                events[eventIndex][0] = display.readBits(3);
                events[eventIndex][1] = x;
                events[eventIndex][2] = y;
                events[eventIndex][3] = display.readBits(16);

                eventIndex++;
            } break;

            case 9: {
                links[linkIndex][0] = display.readBits(4);
                links[linkIndex][1] = x;
                links[linkIndex][2] = y;
                // Link ids are the index plus 1000, so the third link gets 1002.
                links[linkIndex][3] = linkIndex + 1000;
                links[linkIndex][4] = display.readBits(16);

                // The half-width in tiles is read between fields 4 and 5; with 2 tiles of 16
                // pixels at x 100 the span is 68 to 132.
                int r = display.readBits(16) * tileWidth;
                links[linkIndex][5] = display.readBits(16);
                links[linkIndex][6] = x - r;
                links[linkIndex][7] = x + r;

                linkIndex++;
            } break;

            case 10: {
                hotspots[hotspotIndex][0] = display.readBits(4);
                hotspots[hotspotIndex][1] = x;
                hotspots[hotspotIndex][2] = y;
                hotspots[hotspotIndex][3] = display.readBits(16);

                hotspotIndex++;
            } break;

            case 14: {
                zones[zoneIndex][0] = display.readBits(2);
                zones[zoneIndex][1] = x;
                zones[zoneIndex][2] = y;

                zoneIndex++;
            } break;

            case 21: {
                heroStart[0] = display.readBits(7);
                heroStart[1] = x;
                heroStart[2] = y;
            } break;

            case 23: {
                int kind = display.readBits(4);
                // The slot comes from the stream rather than from a running count, so records may
                // arrive in any order but must stay below the count given to setCount.
                rectIndex = display.readBits(16);

                rects[rectIndex][2] = kind;
                rects[rectIndex][0] = x;
                rects[rectIndex][1] = y;
            } break;

            case 24: {
                // Column 0, the first value read, is the key copyLayers groups by.
                layers[0][layerIndex][0] = display.readBits(16);
                layers[0][layerIndex][1] = display.readBits(16);
                layers[0][layerIndex][2] = display.readBits(16);
                layers[0][layerIndex][5] = display.readBits(16);

                // Field 5 below 2 anchors at the tile's horizontal middle, otherwise at its right
                // edge; with 16-pixel tiles at x 32 that is 40 or 48, both at the tile's bottom.
                if (layers[0][layerIndex][5] < 2) {
                    layers[0][layerIndex][3] = x + tileWidth / 2;
                    layers[0][layerIndex][4] = y + tileHeight;
                }
                else {
                    layers[0][layerIndex][3] = x + tileWidth;
                    layers[0][layerIndex][4] = y + tileHeight;
                }

                layerIndex++;
            } break;

            default: break;
        }
    }

    public void release() {}
}
