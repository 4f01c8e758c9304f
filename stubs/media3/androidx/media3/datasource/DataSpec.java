// Stand-in for Media3's DataSpec (Media3 is not served here): a URI and extra HTTP headers.
package androidx.media3.datasource;

import android.net.Uri;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) { this(uri, Collections.emptyMap()); }
    private DataSpec(Uri uri, Map<String, String> headers) { this.uri = uri; httpRequestHeaders = headers; }

    public DataSpec withAdditionalHeaders(Map<String, String> additional) {
        Map<String, String> all = new HashMap<>(httpRequestHeaders);
        all.putAll(additional);
        return new DataSpec(uri, all);
    }
}
