/*
 * Reports a connect failure as an unrecoverable Collabrify exception, with public fields for the
 * session details the connect involved; every constructor only forwards to the superclass.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.util.List;

public class ConnectException extends CollabrifyUnrecoverableException {
    // Additional fields for session-specific information
    public boolean startPaused = false;
    public String sessionName;
    public List<String> tags;
    public int participantLimit;

    public ConnectException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    public ConnectException(final String detailMessage) {
        super(detailMessage);
    }

    public ConnectException(final Throwable throwable) {
        super(throwable);
    }

    public ConnectException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConnectException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }

}
