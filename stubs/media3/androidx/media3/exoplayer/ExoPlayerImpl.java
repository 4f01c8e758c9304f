// Stand-in for Media3's player (Media3 is not served here), without an audio device: prepare() reads the item
// through the data source chain on a thread; the duration comes from the bytes (WAVE: data / byte rate, else
// 128 kbps); the position runs on the main looper's clock; listeners hear on the main looper.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer {
    private static final Commands COMMANDS = new Commands.Builder().add(COMMAND_PLAY_PAUSE).add(COMMAND_PREPARE)
        .add(COMMAND_STOP).add(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM).build();
    private final DataSource.Factory dataSources;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = () -> set(STATE_ENDED, this.playWhenReady, Long.MAX_VALUE);
    private MediaItem item;
    private int state = STATE_IDLE, load; // load: bumped when a running load must no longer report
    private boolean playWhenReady;
    private long pos, since, duration = C.TIME_UNSET;
    private float volume = 1f;

    ExoPlayerImpl(DataSource.Factory dataSources) { this.dataSources = dataSources; }

    /** Moves to state st and playWhenReady pwr at position at (kept if < 0), re-arms the end, reports changes. */
    private void set(int st, boolean pwr, long at) {
        boolean was = isPlaying();
        pos = at < 0 ? getCurrentPosition() : duration == C.TIME_UNSET ? at : Math.min(at, duration);
        int old = state;
        state = st;
        playWhenReady = pwr;
        boolean now = isPlaying();
        handler.removeCallbacks(end);
        if (now) { since = SystemClock.uptimeMillis(); handler.postDelayed(end, duration - pos); }
        if (old != st) tell(l -> l.onPlaybackStateChanged(st));
        if (was != now) tell(l -> l.onIsPlayingChanged(now));
    }

    private void tell(Consumer<Listener> event) { handler.post(() -> listeners.forEach(event)); }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem mediaItem) {
        load++;
        item = mediaItem;
        duration = C.TIME_UNSET;
        set(STATE_IDLE, playWhenReady, 0);
    }

    public void prepare() {
        if (state != STATE_IDLE || item == null) return;
        set(STATE_BUFFERING, playWhenReady, -1);
        int token = ++load;
        Uri uri = item.localConfiguration.uri;
        // Downloads the whole item on a new thread before STATE_READY, while Media3's player
        // streams it through its extractors and plays the audio; this stub has no audio output,
        // and its position only follows the clock.
        new Thread(() -> {
            Runnable done;
            DataSource source = dataSources.createDataSource();
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                source.open(new DataSpec(uri));
                byte[] buf = new byte[16384];
                for (int n; (n = source.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; ) out.write(buf, 0, n);
                long d = durationMs(out.toByteArray());
                done = () -> { duration = d; set(STATE_READY, playWhenReady, pos); };
            } catch (IOException e) {
                PlaybackException error = new PlaybackException("Source error: " + e.getMessage(), e,
                    e instanceof HttpDataSource.InvalidResponseCodeException ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    : e instanceof InterruptedIOException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                done = () -> { tell(l -> l.onPlayerError(error)); set(STATE_IDLE, playWhenReady, -1); };
            }
            try { source.close(); } catch (IOException ignored) {}
            Runnable r = done;
            handler.post(() -> { if (token == load) r.run(); });
        }).start();
    }

    /**
     * Media3 takes durations from the container of any supported format; this stub parses only a
     * WAVE header (for example, 16000 data bytes at a byte rate of 8000 give 2000 ms) and treats
     * other bytes as 128 kbps.
     */
    private static long durationMs(byte[] b) {
        if (b.length >= 12 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE")) {
            long byteRate = 0;
            for (int i = 12; i + 8 <= b.length; i += 8 + (le(b, i + 4) + 1 & ~1L)) { // the chunks
                String id = new String(b, i, 4);
                if (id.equals("fmt ") && i + 20 <= b.length) byteRate = le(b, i + 16);
                if (id.equals("data") && byteRate > 0) return Math.min(le(b, i + 4), b.length - i - 8) * 1000 / byteRate;
            }
        }
        return b.length / 16; // 128 kbps is 16 bytes a millisecond
    }

    private static long le(byte[] b, int i) {
        return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (long) (b[i + 3] & 0xff) << 24;
    }

    public void play() { set(state, true, -1); }
    public void pause() { set(state, false, -1); }
    public int getPlaybackState() { return state; }
    public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    public void seekTo(long ms) { set(state == STATE_ENDED && ms < duration ? STATE_READY : state, playWhenReady, Math.max(0, ms)); }
    public long getCurrentPosition() { return isPlaying() ? Math.min(duration, pos + SystemClock.uptimeMillis() - since) : pos; }
    public void setVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); }
    public float getVolume() { return volume; }
    public void stop() { load++; set(STATE_IDLE, playWhenReady, -1); }
    public void clearMediaItems() { setMediaItem(null); }
    public void release() { stop(); listeners.clear(); }
    /**
     * Offers just four commands, unlike Media3's player, which also reports others such as setting
     * the volume and getting the media item.
     */
    public Commands getAvailableCommands() { return COMMANDS; }
    public boolean isCommandAvailable(int command) { return COMMANDS.contains(command); }
    public void seekToNext() {}
    public void seekToNextMediaItem() {}
}
