package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Base of the client's exceptions. A failed request sets the type that the server, or the request
 * layer, gave; an exception thrown before any request has none.
 */
public class CollabrifyException extends Exception {
    private final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType;

    public CollabrifyException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage);
        exceptionType = exceptionType_;
    }

    public CollabrifyException(final String detailMessage) {
        this(detailMessage, (CollabrifyProtocolBuffer.CollabrifyExceptionType_PB) null);
    }

    public CollabrifyException(final Throwable throwable) {
        this(throwable, null);
    }

    public CollabrifyException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
        exceptionType = null;
    }

    public CollabrifyException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(e);
        exceptionType = exceptionType_;
    }

    public CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType() {
        return exceptionType;
    }
}
