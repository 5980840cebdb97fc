/*
 * Binds the shared Collabrify POST request to the "/GetSession" path and the GetSession response
 * parser, leaving the base URL, the request and the stream-close flag to the caller.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetSession_PB;

public class HttpRequest_GetSession extends HttpRequest_BasicCollabrifyPostRequest<Request_GetSession_PB, Response_GetSession_PB> {
    public HttpRequest_GetSession(String baseURL, Request_GetSession_PB request, boolean baseClassHandlesStreamClose) {
        super(baseURL, "/GetSession", request, Response_GetSession_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
