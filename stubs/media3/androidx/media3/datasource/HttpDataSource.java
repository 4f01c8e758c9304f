// Stand-in for Media3's HttpDataSource (Media3 is not served here): its bad-status exception.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;
        public InvalidResponseCodeException(int code, String message) { super("Response code: " + code + " " + message); responseCode = code; }
    }
}
