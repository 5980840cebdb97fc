/*
 * Binds the /CreateSession path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_CreateSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_CreateSession_PB;

public class HttpRequest_CreateSession extends HttpRequest_BasicCollabrifyPostRequest<Request_CreateSession_PB, Response_CreateSession_PB> {
    public HttpRequest_CreateSession(String baseURL, Request_CreateSession_PB request, boolean baseClassHandlesStreamClose) {
        // Both callbacks are null, so only the header and messages cross the wire.
        super(baseURL, "/CreateSession", request, Response_CreateSession_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
