// Stand-in for Media3's MediaMetadata (Media3 is not served here).
package androidx.media3.common;

import android.net.Uri;

/**
 * Equality here is by identity; Media3's MediaMetadata compares its fields.
 */
public final class MediaMetadata {
    public final CharSequence title, artist, station;
    public final Uri artworkUri;

    private MediaMetadata(Builder b) { title = b.title; artist = b.artist; station = b.station; artworkUri = b.artworkUri; }

    public static final class Builder {
        private CharSequence title, artist, station;
        private Uri artworkUri;
        public Builder setTitle(CharSequence v) { title = v; return this; }
        public Builder setArtist(CharSequence v) { artist = v; return this; }
        public Builder setStation(CharSequence v) { station = v; return this; }
        public Builder setArtworkUri(Uri v) { artworkUri = v; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
