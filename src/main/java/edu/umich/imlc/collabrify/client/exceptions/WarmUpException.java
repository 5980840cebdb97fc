/*
 * Recoverable failure of warmup, built only from a failed request's exception and its type.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * A failed warmup request.
 */
public class WarmUpException extends CollabrifyRecoverableException {

    public WarmUpException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
