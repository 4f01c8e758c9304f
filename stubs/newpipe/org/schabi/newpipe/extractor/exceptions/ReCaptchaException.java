// Stand-in for NewPipe Extractor's ReCaptchaException (the extractor is not served here).
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message, String url) { super(message + " " + url); }
}
