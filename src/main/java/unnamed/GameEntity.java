package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameEntity extends SpriteManager {

    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int unitSize;
    public static boolean frozen = false;
    public static int targetX;

    public static int targetY;

    public static int offsetY;
    public static int delayCount;
    protected int screenY;
    protected boolean active2;
    protected int[] cachedValues = new int[5];
    protected boolean inView;


    public static int lastId;

    public static GameWorld input;
    public static StageScreen[] units;
    public static ActionSprite[] enemies;
    public static GameScene[] levels;
    public static PlayerUnit[] players;
    public static MoveScreen[] effects;
    public static SpriteData config;
    protected MediaPlaybackController controller;
    protected static KeyMap settings = null;
    protected int savedState;

    public GameEntity() {
        if (settings == null) {
            settings = KeyMap.getInstance();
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

    public void updateScroll() {
        if (renderers[0] != null) {
            if (renderers[0].getKind() == 2) {
                screenY = (config.gridRows * config.tileHeight - sprites[0].getY()) / unitSize;

            } else {
                screenY = (config.gridRows * config.tileHeight - offsets[0][1]) / unitSize;

            }

        }
    }

    public int getScreenY() {
        return screenY;
    }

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
            updateScroll();
        }

    }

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

    public void paintInner(Graphics g) {
        super.paint(g);
    }

    public void updateBase() {
        super.update();
        updateScroll();
    }
}
