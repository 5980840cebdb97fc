/*
 * Immutable snapshot of one session participant, read either from a protocol-buffer record or from
 * explicit values; the getters only expose what was stored.
 */
package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class CollabrifyParticipant {
  private final long id;
  private final String displayName;
  private final String gmail;
  private final long joinTime;

  public CollabrifyParticipant(CollabrifyProtocolBuffer.Participant_PB participant) {
    id = participant.getParticipantId();
    displayName = participant.getDisplayName();
    // The gmail field holds whatever the record's user id contains.
    gmail = participant.getUserId();
    joinTime = participant.getJoinedTimestamp();
  }

  /**
   * Package-private so CollabrifySession can create placeholder entries with a display name and
   * gmail of its own choosing.
   */
  CollabrifyParticipant(long id_, String displayName_, String gmail_, long joinTime_) {
    id = id_;
    displayName = displayName_;
    gmail = gmail_;
    joinTime = joinTime_;
  }

  public long getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getGmail() {
    return gmail;
  }

  public long getJoinTime() {
    return joinTime;
  }
}
