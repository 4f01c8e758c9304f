// Stand-in for NewPipe Extractor's Request (the extractor is not served here); dataToSend is null without a body.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public record Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {}
