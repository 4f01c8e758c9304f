// Stand-in for NewPipe Extractor's MediaFormat (the extractor is not served here): the audio formats.
package org.schabi.newpipe.extractor;

public enum MediaFormat { M4A, WEBMA, MP3, OPUS, WEBMA_OPUS }
