/*
 * Runs the MIDlet lifecycle: the first start builds the screen and engine, lets the subclass set
 * up the game through initGame, then shows the screen; later starts, pause and destroy each reach
 * the screen, and destroy also shuts down playback and the engine first.
 */
package com.jalvito.common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.GameScreen;
import unnamed.AppScreen;
import unnamed.MediaPlaybackController;

public abstract class CommonMIDlet extends MIDlet {
    private GameScreen canvas;

    public App engine;

    public void startApp() {
        if (canvas == null) {
            canvas = new AppScreen(this);
            engine = new App(canvas);
            // initGame runs after engine is assigned, because subclasses set their scene on it.
            initGame();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        MediaPlaybackController.getInstance().destroy();

        App.destroy();

        this.engine = null;

        canvas.handleStateChange(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public abstract void initGame();
}
