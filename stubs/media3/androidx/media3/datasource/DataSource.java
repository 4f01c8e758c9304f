// Stand-in for Media3's DataSource (Media3 is not served here).
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    interface Factory { DataSource createDataSource(); }

    long open(DataSpec spec) throws IOException; // the length, or C.LENGTH_UNSET
    int read(byte[] buffer, int offset, int length) throws IOException; // or C.RESULT_END_OF_INPUT
    void close() throws IOException;
}
