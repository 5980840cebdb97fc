/*
 * Contract for recording a session's events, base file, final session state and errors;
 * CollabrifySessionLoggerImpl writes them to files.
 */
package edu.umich.imlc.collabrify.client.util;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.io.File;

public interface CollabrifySessionLogger {
    void logEvent(CollabrifyProtocolBuffer.CollabrifyEvent_PB event);

    void cleanup();

    void logLeaveSession();

    void logBaseFile(File baseFileCopy);

    void logSessionError(Exception e);
}
