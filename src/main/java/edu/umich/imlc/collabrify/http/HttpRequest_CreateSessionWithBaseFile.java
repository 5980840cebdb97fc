/*
 * Binds the /CreateSessionWithBaseFile path and its response parser to the shared post request,
 * for a creation request that carries trailing bytes.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_CreateSessionWithBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_CreateSessionWithBaseFile_PB;
import edu.umich.imlc.http.TrailingDataWriteCallback;

public class HttpRequest_CreateSessionWithBaseFile extends HttpRequest_BasicCollabrifyPostRequest<Request_CreateSessionWithBaseFile_PB, Response_CreateSessionWithBaseFile_PB> {
    public HttpRequest_CreateSessionWithBaseFile(String baseURL, Request_CreateSessionWithBaseFile_PB request, boolean baseClassHandlesStreamClose, TrailingDataWriteCallback writeCallback) {
        // The write callback writes after the request message, in the same post; no read callback
        // is set.
        super(baseURL, "/CreateSessionWithBaseFile", request, Response_CreateSessionWithBaseFile_PB.PARSER, baseClassHandlesStreamClose, writeCallback, null);
    }
}
