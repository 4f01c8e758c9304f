// Stand-in for Media3's ForwardingPlayer (Media3 is not served here): every call goes to the wrapped player.
package androidx.media3.common;

public class ForwardingPlayer implements Player {
    private final Player p;
    public ForwardingPlayer(Player player) { p = player; }

    /**
     * Hands the listener straight to the wrapped player; Media3's ForwardingPlayer wraps it so
     * callbacks report the forwarding player.
     */
    public void addListener(Listener listener) { p.addListener(listener); }
    public void setMediaItem(MediaItem item) { p.setMediaItem(item); }
    public void prepare() { p.prepare(); }
    public void play() { p.play(); }
    public void pause() { p.pause(); }
    public int getPlaybackState() { return p.getPlaybackState(); }
    public boolean isPlaying() { return p.isPlaying(); }
    public void seekTo(long positionMs) { p.seekTo(positionMs); }
    public long getCurrentPosition() { return p.getCurrentPosition(); }
    public void setVolume(float volume) { p.setVolume(volume); }
    public float getVolume() { return p.getVolume(); }
    public void stop() { p.stop(); }
    public void clearMediaItems() { p.clearMediaItems(); }
    public void release() { p.release(); }
    public Commands getAvailableCommands() { return p.getAvailableCommands(); }
    public boolean isCommandAvailable(int command) { return p.isCommandAvailable(command); }
    public void seekToNext() { p.seekToNext(); }
    public void seekToNextMediaItem() { p.seekToNextMediaItem(); }
}
