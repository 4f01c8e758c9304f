// Stand-in for Media3's DefaultLoadControl (Media3 is not served here): holds the buffer numbers.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private final int[] ms; // min, max, for playback, after rebuffer, back buffer
    private DefaultLoadControl(int[] ms) { this.ms = ms; }

    public static final class Builder {
        private final int[] ms = new int[5];
        public Builder setBufferDurationsMs(int min, int max, int forPlayback, int afterRebuffer) {
            ms[0] = min; ms[1] = max; ms[2] = forPlayback; ms[3] = afterRebuffer; return this;
        }
        public Builder setBackBuffer(int backBufferMs, boolean fromKeyframe) { ms[4] = backBufferMs; return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(ms.clone()); }
    }
}
