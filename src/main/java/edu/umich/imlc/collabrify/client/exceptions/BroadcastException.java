package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifySession;

/**
 * A broadcast that was refused or failed. The client stays in its session.
 */
public class BroadcastException extends CollabrifyRecoverableException {

    public BroadcastException(final String detailMessage) {
        super(detailMessage);
    }

    public BroadcastException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType,
            final CollabrifySession session_) {
        super(e, exceptionType);
        session = session_;
    }

    // The event that failed, and the session it was sent to
    public CollabrifySession session;
    public byte[] event;
    public String eventType;
    public int submissionRegistrationId;
}
