// Stand-in for Media3's MediaItem (Media3 is not served here).
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;
        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public final LocalConfiguration localConfiguration; // null without a URI
    public final MediaMetadata mediaMetadata;

    private MediaItem(Builder b) {
        localConfiguration = b.uri == null ? null : new LocalConfiguration(Uri.parse(b.uri));
        // Null when no metadata was set, unlike Media3, which gives MediaMetadata.EMPTY.
        mediaMetadata = b.metadata;
    }

    public static final class Builder {
        private String uri;
        private MediaMetadata metadata;
        public Builder setUri(String uri) { this.uri = uri; return this; }
        public Builder setMediaMetadata(MediaMetadata m) { metadata = m; return this; }
        public MediaItem build() { return new MediaItem(this); }
    }
}
