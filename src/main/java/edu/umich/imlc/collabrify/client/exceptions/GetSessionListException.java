package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.util.List;

/**
 * A failed request for the session list.
 */
public class GetSessionListException extends CollabrifyRecoverableException {

    public GetSessionListException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }

    // The tags that were asked for
    public List<String> tags;
}
