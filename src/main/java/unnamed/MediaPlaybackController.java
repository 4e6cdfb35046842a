/*
 * Lazily created singleton that plays tracks through a Playback player and forwards vibration to
 * App.canvas. A track number selects a row of trackMap, whose first entry is a position in
 * trackIds, and the id there is started on channel 0. playing, paused and currentIndex record the
 * effect of playTrack, pause, stopAll and release, and switchTrack, resume, vibrate and
 * stopExtraChannels act only while playing is true.
 */
package unnamed;

public class MediaPlaybackController {
    public static MediaPlaybackController instance;
    public static int[][] trackMap;
    public static int[] trackIds;
    private App engine;
    private Playback player;
    private int currentIndex;
    private boolean playing;
    private boolean paused;
    private boolean muted;
    private boolean vibrateOnTick = false;

    public MediaPlaybackController() {
        this.engine = App.getInstance();
        this.paused = false;
        this.playing = false;
        // Starts muted, so isSoundEnabled is false until setSoundEnabled(true).
        this.muted = true;
        setVibration(true);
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

    public void setTrackIds(int[] indices) {
        // Both tables are static copies, so every instance reads the same ones.
        trackIds = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            trackIds[i] = indices[i];
        }
    }

    public void setTrackMap(int[][] map) {
        trackMap = new int[map.length][];
        for (int i = 0; i < map.length; i++) {
            trackMap[i] = new int[map[i].length];
            for (int j = 0; j < map[i].length; j++) {
                trackMap[i][j] = map[i][j];
            }
        }
    }

    public void playTrack(int track) {
        // The player is created or reset before the bounds check, so an out-of-range track still
        // resets channel 0 but leaves playing and currentIndex as they were; with 3 rows in
        // trackMap, playTrack(3) does only that.
        if (player == null) {
            player = new GameTask(App.canvas, 10);
        } else {
            player.reset(0);
        }
        if (trackMap == null || trackIds == null ||
                track < 0 || track >= trackMap.length) {
            return;
        }
        // trackMap[track] must have at least one entry, and that entry must be a valid index into
        // trackIds.
        player.start(0, trackIds[trackMap[track][0]], -1, 0);
        ResourceManager.clearCache();
        playing = true;
        paused = false;
        currentIndex = track;
    }

    public void resume() {
        if (playing) {
            player.setVolume(0, 0);
        }
    }

    public void onTick(int tick) {
        if (vibrateOnTick) {
            vibrateDefault();
        }
    }

    public void stopExtraChannels() {
        // Works only after pause: it stops every channel except 0 and clears paused.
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
            // Because playing becomes false, switchTrack and resume do nothing until playTrack
            // runs again.
            currentIndex = -1;
            playing = false;
        }
    }

    public void switchTrack(int track) {
        // Asking for the track already playing, such as switchTrack(2) while on 2, changes
        // nothing.
        if (!playing || track == currentIndex) {
            return;
        }
        stopExtraChannels();
        playTrack(track);
    }

    public void setVibration(boolean vibrationOn) {
        App.canvas.setVibrationOn(vibrationOn);
    }

    public void vibrateDefault() {
        vibrate(500);
    }

    public void vibrate(int ms) {
        if (playing) {
            App.canvas.vibrate(ms);
        }
    }

    public void destroy() {
        release();
    }
}
