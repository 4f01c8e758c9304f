// Stand-in for Media3's OkHttpDataSource (Media3 is not served here): a GET with the spec's headers and the user
// agent; a non-2xx answer throws InvalidResponseCodeException.
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource implements HttpDataSource {
    public static final class Factory implements DataSource.Factory {
        private final Call.Factory calls;
        private String userAgent;
        public Factory(Call.Factory callFactory) { calls = callFactory; }
        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public DataSource createDataSource() { return new OkHttpDataSource(calls, userAgent); }
    }

    private final Call.Factory calls;
    private final String userAgent;
    private Response response;

    private OkHttpDataSource(Call.Factory calls, String userAgent) { this.calls = calls; this.userAgent = userAgent; }

    public long open(DataSpec spec) throws IOException {
        // Always sends a plain GET for the whole resource and ignores the spec's position, length
        // and method, unlike Media3, which sends a Range header and uses the spec's method.
        Request.Builder rb = new Request.Builder().url(spec.uri.toString());
        spec.httpRequestHeaders.forEach(rb::header);
        if (userAgent != null) rb.header("User-Agent", userAgent);
        response = calls.newCall(rb.build()).execute();
        if (!response.isSuccessful()) { close(); throw new InvalidResponseCodeException(response.code(), response.message()); }
        return response.body().contentLength(); // -1 is C.LENGTH_UNSET
    }

    // -1 at the end is C.RESULT_END_OF_INPUT
    public int read(byte[] buffer, int offset, int length) throws IOException { return response.body().byteStream().read(buffer, offset, length); }
    public void close() { if (response != null) response.close(); }
}
