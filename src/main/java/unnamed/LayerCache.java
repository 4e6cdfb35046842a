/*
 * Singleton cache of sprite sheets, one slot per entry of the id list given to setIndices, plus
 * the current level texts. select loads a slot when its sheet is absent or its id changed, and
 * hands the sheet to the shared GlyphFont only when the id differs from the one already shown.
 * load fetches through ResourceManager and clears that manager's cache after each fetch.
 */
package unnamed;

public class LayerCache {
    public static LayerCache instance = null;
    public GlyphFont painter;
    public static int[] sourceIndices;
    private int[] loadedIds;
    public LevelInfo texts;
    private int textsId;
    private int currentId;
    private App owner = App.getInstance();
    private SheetFrame[][] loadedTiles;

    public LayerCache() {
        painter = new GlyphFont();
    }

    public static LayerCache getInstance() {
        if (instance == null) {
            instance = new LayerCache();
        }
        return instance;
    }

    public void setIndices(int[] indices) {
        // Store a copy of the indices
        sourceIndices = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            sourceIndices[i] = indices[i];
        }
    }

    public void select(int index) {
        if (loadedTiles == null || loadedTiles[index] == null) {
            load(index);
        }

        // Comparing ids rather than slots means two slots with the same id do not re-set the
        // glyphs.
        if (currentId != loadedIds[index]) {
            currentId = loadedIds[index];
            painter.setGlyphs(loadedTiles[index]);
        }
    }

    public void load(int index) {
        // Before setIndices is called nothing is loaded.
        if (sourceIndices != null) {
            if (loadedIds == null) {
                loadedIds = new int[sourceIndices.length];
            }

            if (loadedTiles == null) {
                loadedTiles = new SheetFrame[sourceIndices.length][];
            }

            // Only reload if the resource is actually different
            if (loadedIds[index] != sourceIndices[index]) {
                loadedTiles[index] = null; // Release old resource
                loadedIds[index] = sourceIndices[index];
                loadedTiles[index] = ResourceManager.loadSprites(loadedIds[index]);

                ResourceManager.clearCache();
            }
        }
    }

    public void unload(int index) {
        if (loadedTiles[index] != null) {
            loadedTiles[index] = null;
        }

        // Setting -1 makes the next load see a changed id and fetch the sheet again.
        loadedIds[index] = -1;
    }

    public void setTexts(int textsId) {
        this.textsId = textsId;
        this.texts = ResourceManager.loadTexts(this.textsId);

        ResourceManager.clearCache();
    }
}
