// Stand-in for NewPipe Extractor's AudioStream (the extractor is not served here).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Holds only these six values; the extractor's AudioStream also carries an itag and audio track
 * details.
 */
public final class AudioStream {
    private final String content;
    private final boolean isUrl;
    private final DeliveryMethod deliveryMethod;
    private final MediaFormat format;
    private final int averageBitrate, bitrate; // kbps, bps

    public AudioStream(String content, boolean isUrl, DeliveryMethod method, MediaFormat format, int averageBitrate, int bitrate) {
        this.content = content; this.isUrl = isUrl; deliveryMethod = method; this.format = format;
        this.averageBitrate = averageBitrate; this.bitrate = bitrate;
    }

    public boolean isUrl() { return isUrl; }
    public String getContent() { return content; }
    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }
    public MediaFormat getFormat() { return format; }
    public int getAverageBitrate() { return averageBitrate; }
    public int getBitrate() { return bitrate; }
}
