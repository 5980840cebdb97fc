package com.google.protobuf;

/**
 * Placed in the com.google.protobuf package so it can read the package-level LiteralByteString and
 * its bytes array.
 */
public final class ZeroCopyLiteralByteString extends LiteralByteString {

  /**
   * Always throws, so the class is never instantiated; only the static method is used.
   */
  private ZeroCopyLiteralByteString() {
    super(null);
    throw new UnsupportedOperationException("Should never be here.");
  }

  /**
   *         DON'T USE UNLESS YOU KNOW WHAT YOU'RE DOING.
   *         DON'T USE UNLESS YOU KNOW WHAT YOU'RE DOING.
   *         DON'T USE UNLESS YOU KNOW WHAT YOU'RE DOING.
   * Zero-copy get bytes from a ByteString.
   * @param buf a ByteString which is expected to be a LiteralByteString.
   * @return a handle to the ByteString's internal byte array.
   */
  public static byte[] zeroCopyGetBytes(final ByteString buf) {
    if (buf instanceof LiteralByteString) {
      // Returns the backing array itself, not a copy, so any write to it changes the ByteString.
      return ((LiteralByteString) buf).bytes;
    }
    // A null argument fails here with a NullPointerException from getClass().
    throw new UnsupportedOperationException("Need a LiteralByteString, got a " + buf.getClass().getName());
  }
}
