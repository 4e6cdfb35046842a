/*
 * Sets up the shared layer cache and progress panel, creates fresh save data, and turns each
 * numeric state into the screen object to show. enterState replaces the screen according to state
 * and sets that screen's load mode, and onHide decides whether sound resumes.
 */
package unnamed;

public class GameLauncher extends BaseScreen {
    public GameLauncher() {
        // Registers this instance as BaseScreen.current so static callers reach it.
        BaseScreen.current = this;
    }

    public void initResources() {
        LayerCache layers = LayerCache.getInstance();
        layers.setTexts(20480);
        layers.setIndices(new int[]{19456, 19457});
    }

    public void initObjects() {
        ProgressPanel progress = ProgressPanel.getInstance();
        progress.onShow(10);
        progress.setFillColor(1);
        progress.setSpriteIds(18437, 18433);
        progress.setTextIds(1, 25);
        progress.setBarColors(11758894, 13642517);
        progress.setSegmentCount(0);
        progress.setVisibilityRows(2);
        progress.setVisibility(0, false, true, true, true, true);
        progress.setVisibility(1, false, false, false, true, true);
    }

    public void initLogic() {
        App.saveData = new SaveData();
    }

    public void onHide() {
        // Sound resumes in every case except state 9 while the current screen reports paused.
        if (state != 9) {
            sound.resume();
        } else if (!screen.paused) {
            sound.resume();
        }
    }

    public void enterState() {
        // States without a case fall through the switch and leave screen unchanged.
        switch (state) {
            case 0:
                screen = new IntroScreen();
                screen.setLoadMode(-1);
                sound.setVibration(true);
                break;
            case 1:
                screen = new TutorialScene(state);
                screen.setLoadMode(0);
                break;
            case 2:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
                screen = new MenuScreen(state);
                screen.setLoadMode(0);
                break;
            case 10:
            case 11:
            case 13:
            case 14:
                screen = new LevelSelectScreen(state);
                screen.setLoadMode(0);
                break;
            case 12:
                screen = new ResultStage(state);
                screen.setLoadMode(0);
                break;
            case 9:
                // Only state 9 changes the track (to SaveData.level) and resumes sound, and its
                // ResultStage gets no state argument and load mode 1.
                sound.switchTrack(SaveData.level);
                sound.resume();
                screen = new ResultStage();
                screen.setLoadMode(1);
                break;
        }
    }
}
