/*
 * Base for level objects drawn through SpriteManager, with view window, unit size and hero state
 * held in static fields shared by all instances, plus static arrays of the level's other objects.
 * update() advances the sprites and recomputes the floor index unless the static frozen flag is
 * set. paint() draws only when the first element's position lies inside the view window, and
 * records the outcome in inView. Subclasses override saveState() to fill savedState, where -1
 * means nothing is saved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameEntity extends SpriteManager {

    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int unitSize;
    public static boolean frozen = false;
    public static int heroX;

    public static int heroY;

    public static int heroDx;
    public static int heroDy;
    protected int floor;
    protected boolean onHeroFloor;
    protected int[] cachedValues = new int[5];
    protected boolean inView;


    public static int objectivesDone;

    public static GameWorld hero;
    public static StageScreen[] transits;
    public static ActionSprite[] lasers;
    public static GameScene[] guards;
    public static PlayerUnit[] doors;
    public static MoveScreen[] objectives;
    public static SpriteData config;
    protected MediaPlaybackController controller;
    /**
     * Shared by all instances; only the first constructor call fetches it.
     */
    protected static KeyMap input = null;
    protected int savedState;

    public GameEntity() {
        if (input == null) {
            input = KeyMap.getInstance();
        }

        controller = MediaPlaybackController.getInstance();
        savedState = -1;
    }

    public void saveState() {
    }

    public int getSavedState() {
        return savedState;
    }

    public void clearSavedState() {
        savedState = -1;
    }

    /**
     * Counts whole units up from the bottom of the grid to the first element's y. Example: 10 rows
     * of 32 px give 320, and y 200 with unitSize 40 gives (320 - 200) / 40 = 3. With no first
     * renderer, floor keeps its old value. unitSize must already be set to a nonzero value.
     */
    public void updateFloor() {
        if (renderers[0] != null) {
            // Kind 2 renderers take the position from the sprite, the others from the offset
            // table.
            if (renderers[0].getKind() == 2) {
                floor = (config.gridRows * config.tileHeight - sprites[0].getY()) / unitSize;

            } else {
                floor = (config.gridRows * config.tileHeight - offsets[0][1]) / unitSize;

            }

        }
    }

    public int getFloor() {
        return floor;
    }

    /**
     * getBoundsArray must return at least five entries.
     */
    public void loadCachedValues() {
        int[] bounds = getBoundsArray(0, 0);
        for (int i = 0; i < 5; i++) {
            cachedValues[i] = bounds[i];
        }

    }

    public static void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public static void setViewPosition(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void setUnitSize(int size) {
        unitSize = size;
    }

    public void update() {
        if (!frozen) {
            super.update();
            updateFloor();
        }

    }

    /**
     * The bounds are strict: with viewX 0 and viewWidth 240, an element at x 0 or x 240 is skipped
     * and inView becomes false. With no elements, nothing is drawn and inView is left unchanged.
     */
    public void paint(Graphics g) {
        if (count > 0) {
            int x;
            if (renderers[0].getKind() == 2) {
                x = sprites[0].getX();
                int y = sprites[0].getY();
                if (x > viewX && x < viewX + viewWidth && y > viewY && y < viewY + viewHeight) {
                    super.paint(g);
                    inView = true;
                } else {
                    inView = false;
                }

            } else {
                x = offsets[0][0];
                int y = offsets[0][1];
                if (x > viewX && x < viewX + viewWidth && y > viewY && y < viewY + viewHeight) {
                    super.paint(g);
                    inView = true;
                } else {
                    inView = false;
                }

            }

        }
    }

    /**
     * Draws without the view test and leaves inView as it was.
     */
    public void paintInner(Graphics g) {
        super.paint(g);
    }

    /**
     * Unlike update(), this runs even while frozen is set.
     */
    public void updateBase() {
        super.update();
        updateFloor();
    }
}
