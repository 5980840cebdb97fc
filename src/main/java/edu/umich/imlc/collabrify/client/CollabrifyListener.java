/*
 * Groups the callback interfaces the client reports results through; each one extends
 * CollabrifyErrorListener, so the listener for every operation also receives failures via onError.
 */
package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;

import java.io.File;
import java.util.List;

public interface CollabrifyListener {
  public interface CollabrifyErrorListener {
    public void onError(CollabrifyException e);
  }

  public interface CollabrifyListSessionsListener extends CollabrifyErrorListener {
    public void onReceiveSessionList(List<CollabrifySession> sessions);
  }

  public interface CollabrifyJoinSessionListener extends CollabrifyErrorListener {
    public void onSessionJoined(CollabrifySession session);
  }

  /**
   * The long-lived listener for an active session: base-file transfer, incoming events,
   * participant joins and leaves, session end and the blocking of further joins all arrive here.
   */
  public interface CollabrifySessionListener extends CollabrifyErrorListener {
    public void onBaseFileUploadComplete(long updatedBaseFileSize);
    public void onBaseFileReceived(File savedFile);
    public void onReceiveEvent(CollabrifyEvent event);
    public void onParticipantJoined(CollabrifyParticipant participant);
    public void onParticipantLeft(CollabrifyParticipant participant);
    public void onSessionEnd(long sessionId);
    public void onFurtherJoinsPrevented();
  }

  public interface CollabrifyCreateSessionListener extends CollabrifyErrorListener {
      public void onSessionCreated(CollabrifySession session);
  }

  public interface CollabrifyBroadcastListener extends CollabrifyErrorListener {
      public void onBroadcastDone(CollabrifyEvent event);
  }

  public interface CollabrifyLeaveSessionListener extends CollabrifyErrorListener {
    public void onDisconnect();
  }
}
