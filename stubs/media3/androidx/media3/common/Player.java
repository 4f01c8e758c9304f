// Stand-in for Media3's Player (Media3 is not served here): the members the app calls.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int COMMAND_PLAY_PAUSE = 1, COMMAND_PREPARE = 2, COMMAND_STOP = 3, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5,
        COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8, COMMAND_SEEK_TO_NEXT = 9;

    /**
     * Media3's Listener has many more default callbacks, onEvents among them; here only three.
     */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
    }

    /**
     * Equality here is by identity; Media3's Commands compares command sets.
     */
    final class Commands {
        private final Set<Integer> set;
        private Commands(Set<Integer> set) { this.set = set; }
        public boolean contains(int command) { return set.contains(command); }
        public Builder buildUpon() { Builder b = new Builder(); b.set.addAll(set); return b; }

        public static final class Builder {
            private final Set<Integer> set = new HashSet<>();
            public Builder add(int command) { set.add(command); return this; }
            public Commands build() { return new Commands(new HashSet<>(set)); }
        }
    }

    void addListener(Listener listener);
    void setMediaItem(MediaItem item);
    void prepare();
    void play();
    void pause();
    int getPlaybackState();
    boolean isPlaying();
    void seekTo(long positionMs);
    long getCurrentPosition();
    void setVolume(float volume);
    float getVolume();
    void stop();
    void clearMediaItems();
    void release();
    Commands getAvailableCommands();
    boolean isCommandAvailable(int command);
    void seekToNext();
    void seekToNextMediaItem();
}
