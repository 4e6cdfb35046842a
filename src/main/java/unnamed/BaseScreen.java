/*
 * Base for screens that run one state at a time. The constructor calls initResources, initObjects
 * and initLogic in that order. init picks up the shared sound and backdrop and enters any state
 * set before it ran. setState swaps the active GameCanvasBase, and render paints the backdrop
 * first and the active screen on top of it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public static BaseScreen current;
    public short previousState;
    public short state = -1;
    public GameCanvasBase screen;
    private ProgressPanel backdrop;
    public MediaPlaybackController sound;

    public BaseScreen() {
        initResources();
        initObjects();
        initLogic();
    }

    public void init() {
        if (sound == null) {
            sound = MediaPlaybackController.getInstance();
        }
        backdrop = ProgressPanel.getInstance();
        // A state set before init was only recorded, so it is cleared to -1 here; otherwise
        // setState would see no change and would not enter it.
        if (state != -1) {
            short pendingState = state;
            state = -1;
            setState(pendingState);
        }
    }

    public static BaseScreen getCurrent() {
        return current;
    }

    public void updateScreen() {
        if (screen != null) {
            screen.update();
        }
    }

    public void render(Graphics graphics) {
        if (backdrop != null) {
            backdrop.paint(graphics);
        }
        if (screen != null) {
            screen.renderAll(graphics);
        }
    }

    public void pauseScreen() {
        if (screen != null) {
            screen.pause();
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void setState(short newState) {
        // Before init there is no backdrop, so the state is only stored for init to replay.
        if (backdrop == null) {
            state = newState;
            return;
        }
        if (state != newState) {
            if (sound != null && !sound.isSoundEnabled()) {
                sound.stopAll();
            }
            if (screen != null) {
                screen.release();
                screen = null;
            }
            // The old screen and pooled resources are freed first; enterState must then assign a
            // non-null screen, because it is read right after.
            ResourcePool.release();
            previousState = state;
            state = newState;
            enterState();
            if (!screen.paused) {
                screen.init();
            }
        }
    }

    public void release() {
        if (screen != null) {
            screen.release();
            screen = null;
        }
        // Teardown disposes of the pool, where a state change only releases it.
        ResourcePool.dispose();
    }

    public abstract void enterState();

    public abstract void initResources();

    public abstract void initObjects();

    public abstract void initLogic();
}
