// Stand-in for NewPipe Extractor's ParsingException (the extractor is not served here).
package org.schabi.newpipe.extractor.exceptions;

public class ParsingException extends ExtractionException {
    public ParsingException(String message) { super(message); }
}
