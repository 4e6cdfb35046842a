package unnamed;

public class MediaPlaybackController {
    public static MediaPlaybackController instance;
    public static int[][] frameMap;
    public static int[] frameIndices;
    private App engine;
    private Playback player;
    private int currentIndex;
    private boolean playing;
    private boolean paused;
    private boolean muted;
    private boolean fadeOnTick = false;

    public MediaPlaybackController() {
        this.engine = App.getInstance();
        this.paused = false;
        this.playing = false;
        this.muted = true;
        setEngineMute(true);
    }

    public static MediaPlaybackController getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackController();
        }
        return instance;
    }

    public void setSoundEnabled(boolean enabled) {
        muted = !enabled;
    }

    public boolean isSoundEnabled() {
        return !muted;
    }

    public void setFrameIndices(int[] indices) {
        frameIndices = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            frameIndices[i] = indices[i];
        }
    }

    public void setFrameMap(int[][] map) {
        frameMap = new int[map.length][];
        for (int i = 0; i < map.length; i++) {
            frameMap[i] = new int[map[i].length];
            for (int j = 0; j < map[i].length; j++) {
                frameMap[i][j] = map[i][j];
            }
        }
    }

    public void playFrame(int frameIndex) {
        if (player == null) {
            player = new GameTask(App.canvas, 10);
        } else {
            player.reset(0);
        }
        if (frameMap == null || frameIndices == null ||
                frameIndex < 0 || frameIndex >= frameMap.length) {
            return;
        }
        player.start(0, frameIndices[frameMap[frameIndex][0]], -1, 0);
        ResourceManager.clearCache();
        playing = true;
        paused = false;
        currentIndex = frameIndex;
    }

    public void mute() {
        if (playing) {
            player.setVolume(0, 0);
        }
    }

    public void onTick(int tick) {
        if (fadeOnTick) {
            fadeOutDefault();
        }
    }

    public void stopExtraChannels() {
        if (!playing || !paused) {
            return;
        }
        for (int i = 0; i < player.channelCount(); i++) {
            if (i != 0) {
                player.stopChannel(i);
            }
        }
        paused = false;
    }

    public void pause() {
        if (playing) {
            player.reset(0);
            paused = true;
        }
    }

    public void stopAll() {
        if (playing) {
            player.stopChannel(-1);
            playing = false;
        }
    }

    public void release() {
        if (player != null) {
            player.shutdown();
            player = null;
            currentIndex = -1;
            playing = false;
        }
    }

    public void switchFrame(int frameIndex) {
        if (!playing || frameIndex == currentIndex) {
            return;
        }
        stopExtraChannels();
        playFrame(frameIndex);
    }

    public void setEngineMute(boolean vibrationOn) {
        App.canvas.setVibrationOn(vibrationOn);
    }

    public void fadeOutDefault() {
        fadeOut(500);
    }

    public void fadeOut(int ms) {
        if (playing) {
            App.canvas.vibrate2(ms);
        }
    }

    public void destroy() {
        release();
    }
}
