// Stand-in for NewPipe Extractor's ServiceList (the extractor is not served here).
package org.schabi.newpipe.extractor;

public final class ServiceList {
    private ServiceList() {}
    public static final StreamingService YouTube = new StreamingService();
}
