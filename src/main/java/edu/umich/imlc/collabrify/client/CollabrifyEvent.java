/*
 * Immutable record of one collaboration event, assembled through the nested Builder, which
 * collects fields with chained setters and passes them all to the private constructor in build().
 * fromPB fills a builder from a protocol-buffer event and leaves the author and time adjustment
 * for the caller to set before building. elapsed() combines the server timestamp with the stored
 * adjustment to measure the event's age against the local clock.
 */
package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class CollabrifyEvent {
  /**
   * Getters and setters share the field names; setters return this for chaining, and fields never
   * set keep Java defaults (null, 0).
   */
  public static class Builder {
    private String type;
    private byte[] data;
    private int srid;
    private long serverTimestamp;
    private long orderId;
    private long timeAdjustmentValue;
    private CollabrifyParticipant author;

    public String type() {
      return type;
    }

    public Builder setType(String type) {
      this.type = type;
      return this;
    }

    public byte [] data() {
      return data;
    }

    /**
     * Stores the array reference as given, not a copy, so later writes to the caller's array show
     * through in the built event.
     */
    public Builder setData(byte[] data) {
      this.data = data;
      return this;
    }

    public int srid() {
      return srid;
    }

    public Builder setSrid(int srid) {
      this.srid = srid;
      return this;
    }

    public long serverTimestamp() {
      return serverTimestamp;
    }

    public Builder setServerTimestamp(long serverTimestamp) {
      this.serverTimestamp = serverTimestamp;
      return this;
    }

    public long orderId() {
      return orderId;
    }

    public Builder setOrderId(long orderId) {
      this.orderId = orderId;
      return this;
    }

    public long timeAdjustmentValue() {
      return timeAdjustmentValue;
    }

    public Builder setTimeAdjustmentValue(long timeAdjustmentValue) {
      this.timeAdjustmentValue = timeAdjustmentValue;
      return this;
    }

    public CollabrifyParticipant author() {
      return author;
    }

    public Builder setAuthor(CollabrifyParticipant author) {
      this.author = author;
      return this;
    }

    public CollabrifyEvent build() {
      return new CollabrifyEvent(type, data, srid, serverTimestamp, orderId, timeAdjustmentValue, author);
    }
  }

  static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Copies payload bytes, order id, timestamp and type; srid is fixed at -1, while author and
   * timeAdjustmentValue stay null and 0 unless set afterwards.
   */
  static Builder fromPB(CollabrifyProtocolBuffer.CollabrifyEvent_PB eventPB) {
    Builder b = newBuilder();
    b.setData(eventPB.getPayload().toByteArray())
    .setOrderId(eventPB.getOrderId())
    .setServerTimestamp(eventPB.getTimestamp())
    .setSrid(-1)
    .setType(eventPB.getEventType());
    return b;
  }

  private final String type;
  private final byte[] data;
  private final int srid;
  private final long serverTimestamp;
  private final long orderId;
  private final long timeAdjustmentValue;
  private final CollabrifyParticipant author;

  private CollabrifyEvent(
      String type,
      byte[] data,
      int srid,
      long serverTimestamp,
      long orderId,
      long timeAdjustmentValue,
      CollabrifyParticipant author)
   {
      this.type = type;
      this.data = data;
      this.srid = srid;
      this.serverTimestamp = serverTimestamp;
      this.orderId = orderId;
      this.timeAdjustmentValue = timeAdjustmentValue;
      this.author = author;
   }

  public String type() {
    return type;
  }

  public byte [] data() {
    return data;
  }

  public int srid() {
    return srid;
  }

  public long serverTimestamp() {
    return serverTimestamp;
  }

  public long orderId() {
    return orderId;
  }

  /**
   * Local now minus the adjustment minus the server timestamp; for example now 10000, adjustment
   * 2000 and timestamp 7500 give 500 ms.
   */
  public long elapsed() {
    return System.currentTimeMillis() - timeAdjustmentValue - serverTimestamp;
  }

  public CollabrifyParticipant author() {
    return author;
  }
}
