package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The sound channels: each one plays a resource through MMAPI. Channel -1 means all of them. */
public class GameTask implements Playback {
    private final Player[] channels;

    public GameTask(GameScreen canvas, int count) {
        channels = new Player[count];
        // Registers itself as the canvas's worker.
        canvas.worker = this;
    }

    /**
     * Whatever the channel held is closed first. If creating or preparing the player fails, or the
     * channel is out of range, the player is closed and the channel stays empty.
     */
    public synchronized void start(int channel, int soundId, int loops, int volume) {
        stopChannel(channel);
        Player player = null;
        try {
            player = Manager.createPlayer(ResourceManager.getStream(soundId), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            // Stored before setVolume, which only touches channels that hold a player and starts
            // it.
            channels[channel] = player;
            setVolume(channel, volume);
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
        }
    }

    /** Stops the channel but keeps its sound, so that setVolume can start it again. */
    public synchronized void reset(int channel) {
        for (int i = 0; i < channels.length; i++) {
            if ((channel == -1 || channel == i) && channels[i] != null) {
                try {
                    channels[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Sets the channel's attenuation and plays it from where it stands. */
    public synchronized void setVolume(int channel, int volume) {
        for (int i = 0; i < channels.length; i++) {
            if ((channel == -1 || channel == i) && channels[i] != null) {
                try {
                    VolumeControl control = (VolumeControl) channels[i].getControl("VolumeControl");
                    if (control != null) {
                        // volume is attenuation: 0 gives level 100, and 30 gives 70.
                        control.setLevel(100 - volume);
                    }
                    channels[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Stops the channel and forgets its sound. */
    public synchronized void stopChannel(int channel) {
        for (int i = 0; i < channels.length; i++) {
            if ((channel == -1 || channel == i) && channels[i] != null) {
                // Cleared so that reset and setVolume skip this channel.
                channels[i].close();
                channels[i] = null;
            }
        }
    }

    public int channelCount() {
        return channels.length;
    }

    public synchronized void shutdown() {
        stopChannel(-1);
    }

    /** Called once a frame on the game thread; the players run on their own. */
    public void run() {
    }
}
