/*
 * Wraps one MIDP Player for a jar resource: the constructor realizes and prefetches it to loop
 * endlessly, play starts it, stop halts and rewinds it, and release frees and closes it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public Player player;
    
    public SoundPlayer(final String path, final String contentType) {
        try {
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), contentType);
            this.player.realize();
            // A loop count of -1 repeats the media without end, so playback only ends through stop
            // or release.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        }
        catch (Exception ex) {}
    }
    
    public final void play() {
        if (this.player == null) {
            return;
        }
        try {
            // Player.stop keeps the media time, so play on a running sound stops and restarts it
            // from the same position.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.start();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
            // Rewinding here makes the next play begin from the start.
            this.player.setMediaTime(0L);
        }
        catch (MediaException ex) {}
    }
    
    /**
     * Sets the level, 0 to 100, through the player's VolumeControl when it has one.
     */
    public final void setVolume(final int level) {
        try {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
        }
        catch (Exception ex) {}
    }
    
    public final void release() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
        }
        catch (Exception ex) {}
    }
}
