// Stand-in for NewPipe Extractor's StreamInfo (the extractor is not served here): getInfo fetches the page through
// NewPipe's downloader but cannot decipher it, so it always ends in an exception.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

public final class StreamInfo {
    private StreamInfo() {}
    public List<AudioStream> getAudioStreams() { return Collections.emptyList(); }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        int code = NewPipe.getDownloader().get(url).responseCode();
        if (code != 200) throw new ExtractionException("HTTP " + code + " for " + url);
        throw new ParsingException("The stand-in extractor cannot decipher " + url);
    }
}
