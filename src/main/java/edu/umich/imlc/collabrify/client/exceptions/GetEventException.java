/*
 * Reports a failed event fetch as a recoverable Collabrify exception, unlike the connect and
 * base-file failures; the constructors only forward to the superclass.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class GetEventException extends CollabrifyRecoverableException {

    public GetEventException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    public GetEventException(final String detailMessage) {
        super(detailMessage);
    }

    public GetEventException(final Throwable throwable) {
        super(throwable);
    }

    public GetEventException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GetEventException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }

    /**
     * Public request parameters with no constructor support, so they keep false and 0 unless the
     * thrower assigns them.
     */
    public boolean getLatest;
    public long endingOrderId;
    public long startingOrderId;

}
