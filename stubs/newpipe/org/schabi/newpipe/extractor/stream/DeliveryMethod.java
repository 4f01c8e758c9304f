// Stand-in for NewPipe Extractor's DeliveryMethod (the extractor is not served here).
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS, SS, TORRENT }
