// Stand-in for NewPipe Extractor's Response (the extractor is not served here).
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public record Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                       String responseBody, String latestUrl) {}
