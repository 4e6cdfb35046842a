/*
 * Sets up the game by making a GameLauncher the engine's scene and putting it in state 0.
 */
package unnamed;

import com.jalvito.common.CommonMIDlet;

public class SamMIDlet extends CommonMIDlet {
    public void initGame() {
        BaseScreen screen = new GameLauncher();
        super.engine.setScene(screen);
        screen.setState((short) 0);
    }
}
