/*
 * Recoverable, so the client stays in its session when closing it to joins fails.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * A failed request to close the session to further joins.
 */
public class PreventFurtherJoinException extends CollabrifyRecoverableException {

    /**
     * Raised before any request, so the type is null.
     */
    public PreventFurtherJoinException(final String detailMessage) {
        super(detailMessage);
    }

    public PreventFurtherJoinException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
