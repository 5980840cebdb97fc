/*
 * Holds a client-side view of one collaboration session: fixed metadata copied from a
 * protocol-buffer session record at construction, plus mutable state for the participant map, the
 * current order id and an ended flag. The protected methods keep that state in step with the
 * server: onChannelConnectSynchronization reconciles participant ids against a backend list and
 * inserts placeholders for unknown ids, and updateParticipantInfo then replaces those placeholders
 * with full records and drops any still unresolved.
 */
package edu.umich.imlc.collabrify.client;

import android.util.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CollabrifySession {
  private static final String TAG = CollabrifySession.class.getSimpleName();
  private static final String PARTICIPANT_UPDATE_STRING = "Updating...";

  private final long id;
  private final String name;
  private final String password;
  private final boolean passwordProtected;
  private final CollabrifyParticipant owner;
  private final boolean hasBaseFile;
  private final int baseFileSize;
  private final int participantLimit;
  private final List<String> sessionTags;
  private final long creationTime;

  /**
   * Keyed by participant id; ConcurrentHashMap iterators are weakly consistent, which lets the
   * sync methods remove entries while iterating the map's views.
   */
  private final ConcurrentHashMap<Long, CollabrifyParticipant> participants;
  private long currentOrderId;
  private boolean sessionEnded;

  public CollabrifySession(CollabrifyProtocolBuffer.Session_PB sessionPB, String password)
  {
    participants = new ConcurrentHashMap<Long, CollabrifyParticipant>();
    Utils.printMethodName(TAG);

    id = sessionPB.getSessionId();
    name = sessionPB.getSessionName();
    this.password = password;

    passwordProtected = sessionPB.getPasswordProtected();
    owner = new CollabrifyParticipant(sessionPB.getOwner());
    hasBaseFile = sessionPB.hasBaseFileKey();
    // The size is read only when the record has a base file key; otherwise it is 0.
    baseFileSize = (hasBaseFile) ? sessionPB.getBaseFileSize() : 0;
    currentOrderId = sessionPB.getCurrentOrderId();
    participantLimit = sessionPB.getParticipantLimit();
    sessionEnded = false;
    // Wraps the record's tag list in a read-only view, so callers of sessionTags cannot modify it.
    sessionTags = Collections.unmodifiableList(sessionPB.getSessionTagList());
    for (CollabrifyProtocolBuffer.Participant_PB p : sessionPB.getParticipantList())
      participants.put(p.getParticipantId(), new CollabrifyParticipant(p));
    creationTime = sessionPB.getCreationTimestamp();
  }

  public int baseFileSize() {
    return baseFileSize;
  }

  public long currentOrderId() {
    return currentOrderId;
  }

  public boolean hasBaseFile() {
    return hasBaseFile;
  }

  public long id()
  {
    return id;
  }

  public long creationTime() {
    return creationTime;
  }

  public boolean isPasswordProtected()
  {
    return passwordProtected;
  }

  public String name()
  {
    return name;
  }

  public String password()
  {
    return password;
  }

  /**
   * Both Sets.difference results are live views over the map's keySet, so the second pass sees the
   * removals made by the first. Example: local {1,2,3} and backend {1,2,4} remove 3, add 4 as a
   * placeholder and return [4].
   */
  protected List<Long> onChannelConnectSynchronization(ImmutableSet<Long> participantPBs)
  {
    Utils.printMethodName(TAG);
    // Given the list of participants from the backend, clear out invalid participants
    Set<Long> currentIds = participants.keySet();
    Set<Long> backendIds = new HashSet<Long>();
    for (Long p : participantPBs) {
      Log.d(TAG, "From backend " + p);
      backendIds.add(p);
    }

    // Which ids are here in our participants list but not in the backend list?
    for (Long l : Sets.difference(currentIds, backendIds) ) {
      Log.d(TAG, "removing participant: " + participants.get(l).getDisplayName());
      participants.remove(l);
    }

    // Which are there in the backend list but not here?
    List<Long> toUpdate = new ArrayList<Long>();
    for (Long l : Sets.difference(backendIds, currentIds) ) {
      Log.d(TAG, "need to update participant id: " + l);
      // Placeholder entries use the marker text for both name and gmail; updateParticipantInfo
      // later treats a gmail equal to it as unresolved.
      participants.put(l, new CollabrifyParticipant(l, PARTICIPANT_UPDATE_STRING,
          PARTICIPANT_UPDATE_STRING, System.currentTimeMillis()));
      toUpdate.add(l);
    }
    return toUpdate;
  }

  protected void updateParticipantInfo(List<CollabrifyProtocolBuffer.Participant_PB> participantList) {
    Utils.printMethodName(TAG);
    // Reload the current participant set with the new server information
    for (CollabrifyProtocolBuffer.Participant_PB p : participantList ) {
      // Only ids already in the map are refreshed, so records for unknown ids are ignored;
      // afterwards any entry still carrying the placeholder gmail is removed.
      if (participants.containsKey(p.getParticipantId()))
        participants.put(p.getParticipantId(), new CollabrifyParticipant(p));
    }
    // Clear out the remaining ids.
    for (CollabrifyParticipant p : participants.values())
      if (p.getGmail().equals(PARTICIPANT_UPDATE_STRING))
        participants.remove(p.getId());
  }

  public CollabrifyParticipant owner()
  {
    return owner;
  }

  public int participantCount()
  {
    return participants.size();
  }

  public int participantLimit()
  {
    return participantLimit;
  }

  public boolean sessionEnded()
  {
    return sessionEnded;
  }

  public List<String> sessionTags()
  {
    return sessionTags;
  }

  @Override
  public String toString()
  {
    return "(" + name + "," + id + ")";
  }

  protected void addParticipant(CollabrifyParticipant p_)
  {
    Utils.printMethodName(TAG);

    participants.put(p_.getId(), p_);
  }

  protected void endSession()
  {
    Utils.printMethodName(TAG);

    sessionEnded = true;
  }

  public CollabrifyParticipant participant(long id) {
    return participants.get(id);
  }

  /**
   * Read-only view over the live map values, so it reflects later joins and leaves rather than a
   * snapshot.
   */
  public Collection<CollabrifyParticipant> participants() {
    return Collections.unmodifiableCollection(participants.values());
  }

  /**
   * Returns the removed participant, or null if the id was not present.
   */
  protected CollabrifyParticipant removeParticipant(long participantId_)
  {
    Utils.printMethodName(TAG);
    CollabrifyParticipant p = participants.remove(participantId_);
    return p;
  }

  protected void updateCurrentOrderId(long newOrderId_) {
    Utils.printMethodName(TAG);

    currentOrderId = newOrderId_;
  }
}
