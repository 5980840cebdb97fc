package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifySession;

/**
 * Unrecoverable failure to upload the base file.
 */
public class AddToBaseFileException extends CollabrifyUnrecoverableException {

    public AddToBaseFileException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AddToBaseFileException(final Throwable e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType,
            final CollabrifySession session_, final byte[] baseFileChunk_) {
        super(e, exceptionType);
        session = session_;
        baseFileChunk = baseFileChunk_;
    }

    // The session and the chunk whose upload failed; the chunk is null for the completion request
    public CollabrifySession session;
    public byte[] baseFileChunk;
}
