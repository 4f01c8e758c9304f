// Stand-in for Media3's ExoPlayer (Media3 is not served here); its Builder makes an ExoPlayerImpl.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    final class Builder {
        private DefaultMediaSourceFactory sources;
        public Builder(Context context) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { sources = f; return this; }
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { return this; }
        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }
        public Builder setWakeMode(int wakeMode) { return this; }
        /**
         * Needs setMediaSourceFactory, unlike Media3, which defaults; load control, audio settings
         * and wake mode are dropped.
         */
        public ExoPlayer build() { return new ExoPlayerImpl(sources.getDataSourceFactory()); }
    }
}
