/*
 * Binds the shared Collabrify POST request to the "/ListSessions" path and the ListSessions
 * response parser, leaving the base URL, the request and the stream-close flag to the caller.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_ListSessions_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_ListSessions_PB;

public class HttpRequest_ListSessions extends HttpRequest_BasicCollabrifyPostRequest<Request_ListSessions_PB, Response_ListSessions_PB> {
    public HttpRequest_ListSessions(String baseURL, Request_ListSessions_PB request, boolean baseClassHandlesStreamClose) {
        super(baseURL, "/ListSessions", request, Response_ListSessions_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
