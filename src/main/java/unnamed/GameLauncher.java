package unnamed;

public class GameLauncher extends BaseScreen {
    public GameLauncher() {
        BaseScreen.launcher = this;
    }

    public void configureLayers() {
        LayerCache layers = LayerCache.getInstance();
        layers.setLevel(20480);
        layers.setIndices(new int[]{19456, 19457});
    }

    public void configureRenderer() {
        ProgressPanel progress = ProgressPanel.getInstance();
        progress.onShow(10);
        progress.setFillColor(1);
        progress.setTileIds(18437, 18433);
        progress.setTextIds(1, 25);
        progress.setBarColors(11758894, 13642517);
        progress.setSegmentCount(0);
        progress.setVisibilityRows(2);
        progress.setVisibility(0, false, true, true, true, true);
        progress.setVisibility(1, false, false, false, true, true);
    }

    public void createMenu() {
        Engine.overlay = new SaveData();
    }

    public void updateStage() {
        if (stageIndex != 9) {
            mediaController.mute();
        } else if (!currentScreen.ready) {
            mediaController.mute();
        }
    }

    public void selectStage() {
        switch (stageIndex) {
            case 0:
                currentScreen = new IntroScreen();
                currentScreen.setState(-1);
                mediaController.setEngineMute(true);
                break;
            case 1:
                currentScreen = new TutorialScene(stageIndex);
                currentScreen.setState(0);
                break;
            case 2:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
                currentScreen = new MenuScreen(stageIndex);
                currentScreen.setState(0);
                break;
            case 10:
            case 11:
            case 13:
            case 14:
                currentScreen = new StageScreen2(stageIndex);
                currentScreen.setState(0);
                break;
            case 12:
                currentScreen = new ResultStage(stageIndex);
                currentScreen.setState(0);
                break;
            case 9:
                mediaController.switchFrame(SaveData.level);
                mediaController.mute();
                currentScreen = new ResultStage();
                currentScreen.setState(1);
                break;
        }
    }
}
