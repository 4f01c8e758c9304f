// Stand-in for Media3's C constants (Media3 is not served here).
package androidx.media3.common;

public final class C {
    private C() {}
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1, RESULT_END_OF_INPUT = -1;
    public static final int USAGE_MEDIA = 1, AUDIO_CONTENT_TYPE_MUSIC = 2, WAKE_MODE_NETWORK = 2;
}
