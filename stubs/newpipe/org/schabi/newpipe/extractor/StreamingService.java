// Stand-in for NewPipe Extractor's StreamingService (the extractor is not served here).
package org.schabi.newpipe.extractor;

public class StreamingService {
    StreamingService() {}
}
