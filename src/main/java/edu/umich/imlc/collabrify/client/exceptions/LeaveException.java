package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * A failed leave or end of a session. The client resets, so it is out of the session either way.
 */
public class LeaveException extends CollabrifyUnrecoverableException {

    public LeaveException(final String detailMessage) {
        super(detailMessage);
    }

    public LeaveException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }
}
