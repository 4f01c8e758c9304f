// Stand-in for Media3's AudioAttributes (Media3 is not served here).
package androidx.media3.common;

/**
 * Unlike Media3's, flags and capture policy aren't held.
 */
public final class AudioAttributes {
    public final int usage, contentType;
    private AudioAttributes(Builder b) { usage = b.usage; contentType = b.contentType; }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA, contentType;
        public Builder setUsage(int v) { usage = v; return this; }
        public Builder setContentType(int v) { contentType = v; return this; }
        public AudioAttributes build() { return new AudioAttributes(this); }
    }
}
