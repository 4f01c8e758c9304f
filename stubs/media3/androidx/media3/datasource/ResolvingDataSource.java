// Stand-in for Media3's ResolvingDataSource (Media3 is not served here): the resolver may rewrite each spec.
package androidx.media3.datasource;

import java.io.IOException;

public final class ResolvingDataSource implements DataSource {
    public interface Resolver { DataSpec resolveDataSpec(DataSpec spec) throws IOException; }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;
        private final Resolver resolver;
        public Factory(DataSource.Factory upstream, Resolver resolver) { this.upstream = upstream; this.resolver = resolver; }
        public DataSource createDataSource() { return new ResolvingDataSource(upstream.createDataSource(), resolver); }
    }

    private final DataSource upstream;
    private final Resolver resolver;
    private ResolvingDataSource(DataSource upstream, Resolver resolver) { this.upstream = upstream; this.resolver = resolver; }

    public long open(DataSpec spec) throws IOException { return upstream.open(resolver.resolveDataSpec(spec)); }
    public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }
    /**
     * Always closes the upstream source; Media3's version skips that unless open has been called.
     */
    public void close() throws IOException { upstream.close(); }
}
