/*
 * Reports a failed session lookup as a recoverable Collabrify exception, with public fields naming
 * the session asked for; the five constructors only forward to the superclass.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class GetSessionException extends CollabrifyRecoverableException {

    public GetSessionException(final String detailMessage) {
        super(detailMessage);
    }

    public GetSessionException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    public GetSessionException(final Throwable throwable) {
        super(throwable);
    }

    public GetSessionException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GetSessionException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(e, exceptionType_);
    }

    // Additional fields for session-specific information
    public long sessionId;
    /**
     * Set by assignment after construction, like sessionId; null until then, while sessionId
     * starts at 0.
     */
    public String password;
}
