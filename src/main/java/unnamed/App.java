/*
 * Keeps the program-wide singletons in static fields and forwards lifecycle calls to the current
 * scene. The constructor creates the level data, a time-seeded random source and the resource
 * pool. setScene only stores the scene and flags it, so the next update runs its init instead of
 * updateScreen. paint centres a fixed 240x320 area, renders the scene inside it, then restores the
 * clip and translation. destroy releases the scene, clears the statics and re-arms the layout pass
 * for the next instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class App {
    public static GameScreen canvas;
    public static App instance = null;
    public static BaseScreen scene;
    public static ResourcePool resources;
    public static SpriteData level;
    public static int offsetX;
    public static int offsetY;
    public static int lastId;
    public static XorShiftRandom random;
    public static RecordCache saveData;
    private boolean paused;
    public static boolean needsLayout;
    private boolean pendingInit;
    private boolean idle = false;
    private int[] scratch = new int[4];
    private LayerCache layers = null;

    public App(GameScreen screen) {
        canvas = screen;
        level = new SpriteData();
        random = new XorShiftRandom(System.currentTimeMillis());
        resources = new ResourcePool();
        instance = this;
        this.paused = false;
        needsLayout = true;
        lastId = -1;
        this.pendingInit = false;
    }

    public static App getInstance() {
        return instance;
    }

    public void setScene(BaseScreen newScene) {
        scene = newScene;
        this.pendingInit = true;
    }

    public void update() {
        if (!this.paused && scene != null && !this.idle) {
            // The first update after setScene only initialises the scene; it gets no updateScreen
            // call on that tick.
            if (this.pendingInit) {
                scene.init();
                this.pendingInit = false;
            } else {
                scene.updateScreen();
            }
        }
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    public void pause() {
        this.paused = true;
        if (scene != null) {
            scene.pauseScreen();
        }
    }

    public void resume() {
        this.paused = false;
        if (scene != null) {
            scene.onShow();
        }
    }

    public void onIdle() {
        if (scene != null) {
            scene.onHide();
        }
    }

    public void paint(Graphics g) {
        centerOnScreen(g);
        scene.render(g);
        canvas.applyClip(g);
        // Undoes the translation added by centerOnScreen so each paint starts from the
        // untranslated origin.
        g.translate(-offsetX, -offsetY);
    }

    // centres the 240x320 play area on the actual screen
    private boolean centerOnScreen(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // The whole screen is cleared to black only on a layout pass, so the margins outside
            // the play area are painted once.
            g.setColor(0);
            g.setClip(0, 0, w, h);
            g.fillRect(0, 0, w, h);
            // For example a 240x400 screen gives offsets 0 and 40; a screen smaller than the area
            // gives negative offsets.
            offsetX = (w - 240) / 2;
            offsetY = (h - 320) / 2;
            canvas.setOffset(offsetX, offsetY);
        }
        g.translate(offsetX, offsetY);
        return false;
    }

    public static void destroy() {
        canvas = null;
        if (scene != null) {
            scene.release();
            scene = null;
        }
        saveData = null;
        ResourcePool.dispose();
        resources = null;
        random = null;
        needsLayout = true;
    }
}
