package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * A failed fetch of the session's current order id.
 */
public class UpdateOrderIdException extends CollabrifyRecoverableException {

    public UpdateOrderIdException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
