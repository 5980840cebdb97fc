/*
 * Supplies do-nothing implementations of the callback interfaces in CollabrifyListener, one nested
 * class per sub-interface, so a caller can subclass an adapter and override only the callbacks it
 * cares about. Every method body is empty, so any callback a subclass does not override, onError
 * included, is silently ignored and its failure goes unreported.
 */
package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;

import java.io.File;
import java.util.List;

public class CollabrifyAdapter {
  public static class CollabrifyJoinSessionAdapter implements CollabrifyListener.CollabrifyJoinSessionListener {
    @Override
    public void onError(CollabrifyException e) { }

    @Override
    public void onSessionJoined(CollabrifySession session) { }

  }

  /**
   * Covers the seven session callbacks plus onError; the parameter names differ from the interface
   * (fileSize, baseFile) but the types match, so overriding works the same way.
   */
  public static class CollabrifySessionAdapter implements CollabrifyListener.CollabrifySessionListener {
    @Override
    public void onError(CollabrifyException e) { }

    @Override
    public void onBaseFileUploadComplete(long fileSize) { }

    @Override
    public void onBaseFileReceived(File baseFile) { }

    @Override
    public void onReceiveEvent(CollabrifyEvent event) { }

    @Override
    public void onParticipantJoined(CollabrifyParticipant participant) { }

    @Override
    public void onParticipantLeft(CollabrifyParticipant participant) { }

    @Override
    public void onSessionEnd(long sessionId) { }

    @Override
    public void onFurtherJoinsPrevented() { }

  }

  public static class CollabrifyBroadcastAdapter implements CollabrifyListener.CollabrifyBroadcastListener {
    @Override
    public void onError(CollabrifyException e) { }

    @Override
    public void onBroadcastDone(CollabrifyEvent event) { }
  }

  public static class CollabrifyCreateSessionAdapter implements CollabrifyListener.CollabrifyCreateSessionListener {
    @Override
    public void onError(CollabrifyException e) { }

    @Override
    public void onSessionCreated(CollabrifySession session) { }
  }

  public static class CollabrifyListSessionAdapter implements
CollabrifyListener.CollabrifyListSessionsListener {
    @Override
    public void onError(CollabrifyException e) { }

    @Override
    public void onReceiveSessionList(List<CollabrifySession> sessionList) { }
  }

  public static class CollabrifyLeaveSessionAdapter implements
      CollabrifyListener.CollabrifyLeaveSessionListener {
    /**
     * onDisconnect is a no-op here too, so a subclass must override it to react to a disconnect.
     */
    @Override
    public void onError(CollabrifyException e) { }
    @Override
    public void onDisconnect() { }
  }
}
