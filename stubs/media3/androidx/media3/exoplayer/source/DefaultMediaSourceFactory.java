// Stand-in for Media3's DefaultMediaSourceFactory (Media3 is not served here): holds the player's data sources.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    private DataSource.Factory dataSources;
    private DefaultLoadErrorHandlingPolicy policy;

    public DefaultMediaSourceFactory(Context context) {}
    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory f) { dataSources = f; return this; }
    /**
     * The policy is only stored, unlike Media3, where it decides load retries.
     */
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy p) { policy = p; return this; }
    public DataSource.Factory getDataSourceFactory() { return dataSources; }
}
