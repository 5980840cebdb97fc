/*
 * Base of the failures that drop the client out of its session, such as AddToBaseFileException and
 * LeaveException. Its five constructors match CollabrifyException's one for one.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * The client leaves its session and resets before the listener is told.
 */
public class CollabrifyUnrecoverableException extends CollabrifyException {

    public CollabrifyUnrecoverableException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    /**
     * Leaves the exception type null, as for a failure raised before any request.
     */
    public CollabrifyUnrecoverableException(final String detailMessage) {
        super(detailMessage);
    }

    public CollabrifyUnrecoverableException(final Throwable throwable) {
        super(throwable);
    }

    public CollabrifyUnrecoverableException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * For failed requests: wraps the request's exception along with the type the server or request
     * layer set.
     */
    public CollabrifyUnrecoverableException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
