/*
 * Binds the /AddEvent path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddEvent_PB;
import edu.umich.imlc.http.TrailingDataWriteCallback;

public class HttpRequest_AddEvent extends HttpRequest_BasicCollabrifyPostRequest<Request_AddEvent_PB, Response_AddEvent_PB> {
    public HttpRequest_AddEvent(String baseURL, Request_AddEvent_PB request, boolean baseClassHandlesStreamClose, TrailingDataWriteCallback writeCallback) {
        // The write callback's bytes are sent after the request message in the same post; no read
        // callback is set.
        super(baseURL, "/AddEvent", request, Response_AddEvent_PB.PARSER, baseClassHandlesStreamClose, writeCallback, null);
    }
}
