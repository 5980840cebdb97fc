package edu.umich.imlc.http;

import java.io.InputStream;

/**
 * Reads the raw bytes that follow a response message.
 */
public interface TrailingDataReadCallback {
    void read(InputStream inputStream) throws Exception;
}
