/*
 * Binds the /EndSession path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_EndSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_EndSession_PB;

public class HttpRequest_EndSession extends HttpRequest_BasicCollabrifyPostRequest<Request_EndSession_PB, Response_EndSession_PB> {
    public HttpRequest_EndSession(String baseURL, Request_EndSession_PB request, boolean baseClassHandlesStreamClose) {
        // No callbacks, so only the header and messages are exchanged.
        super(baseURL, "/EndSession", request, Response_EndSession_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
