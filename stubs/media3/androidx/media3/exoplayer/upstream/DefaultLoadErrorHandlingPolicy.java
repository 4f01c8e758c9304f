// Stand-in for Media3's DefaultLoadErrorHandlingPolicy (Media3 is not served here): holds the retry count.
package androidx.media3.exoplayer.upstream;

public final class DefaultLoadErrorHandlingPolicy {
    private final int retries;
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) { retries = minimumLoadableRetryCount; }
}
