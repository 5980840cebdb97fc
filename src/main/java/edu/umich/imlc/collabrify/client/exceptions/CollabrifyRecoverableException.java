/*
 * Base of the recoverable failures, such as BroadcastException, PreventFurtherJoinException and
 * WarmUpException. Its five constructors match CollabrifyException's one for one.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * The client stays as it was; the caller may try again.
 */
public class CollabrifyRecoverableException extends CollabrifyException {

    public CollabrifyRecoverableException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    /**
     * No exception type is given, so the type stays null, as for a failure found before any
     * request.
     */
    public CollabrifyRecoverableException(final String detailMessage) {
        super(detailMessage);
    }

    public CollabrifyRecoverableException(final Throwable throwable) {
        super(throwable);
    }

    public CollabrifyRecoverableException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * For failed requests: wraps the request's exception along with the type it gave.
     */
    public CollabrifyRecoverableException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
