// Stand-in for NewPipe Extractor's Downloader (the extractor is not served here): the app supplies execute().
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, Collections.emptyMap(), null));
    }
}
