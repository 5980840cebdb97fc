package edu.umich.imlc.http;

import java.io.OutputStream;

/**
 * Writes the raw bytes that follow a request message.
 */
public interface TrailingDataWriteCallback {
    void write(OutputStream outputStream) throws Exception;
}
