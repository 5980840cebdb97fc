package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.util.List;

/**
 * A failed lookup of participants.
 */
public class GetParticipantException extends CollabrifyRecoverableException {

    public GetParticipantException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }

    // The ids that were looked up
    public List<Long> participantIds;
}
