/*
 * Reports a failed base-file fetch as an unrecoverable Collabrify exception; the constructors only
 * forward to the superclass and set none of the fields below.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class GetBaseFileException extends CollabrifyUnrecoverableException {

    public GetBaseFileException(final String detailMessage,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType_) {
        super(detailMessage, exceptionType_);
    }

    public GetBaseFileException(final String detailMessage) {
        super(detailMessage);
    }

    public GetBaseFileException(final Throwable throwable) {
        super(throwable);
    }

    public GetBaseFileException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GetBaseFileException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        super(e, exceptionType);
    }

    // Additional fields for session-specific information
    public int startPos;
    /**
     * Together with startPos, chunk and maxSize, these public fields describe the chunk being
     * fetched; they stay 0, null or false unless the code that throws assigns them first.
     */
    public int len;
    public byte[] chunk;
    public int maxSize;
    public boolean startPaused = false;
}
