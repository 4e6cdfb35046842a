package unnamed;

import com.jalvito.common.CommonMIDlet;

public class SamMIDlet extends CommonMIDlet {
    public void initGame() {
        BaseScreen screen = new GameLauncher();
        super.engine.setScreen(screen);
        screen.setState((short) 0);
    }
}
