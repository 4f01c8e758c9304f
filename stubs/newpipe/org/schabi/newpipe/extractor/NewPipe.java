// Stand-in for NewPipe Extractor's NewPipe (the extractor is not served here): holds the downloader.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static volatile Downloader downloader;
    private NewPipe() {}
    public static void init(Downloader d) { downloader = d; }
    public static Downloader getDownloader() { return downloader; }
}
