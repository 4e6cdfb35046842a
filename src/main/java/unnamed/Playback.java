/*
 * Per-channel sound player contract: start, reset, volume, stop, shutdown.
 */
package unnamed;

public interface Playback {
    void start(int channel, int soundId, int loops, int volume);

    void reset(int channel);

    void setVolume(int channel, int volume);

    void stopChannel(int channel);

    int channelCount();

    void shutdown();
}
