/*
 * Binds the /GetCurrentOrderID path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetCurrentOrderID_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetCurrentOrderID_PB;

public class HttpRequest_GetCurrentOrderID extends HttpRequest_BasicCollabrifyPostRequest<Request_GetCurrentOrderID_PB, Response_GetCurrentOrderID_PB> {
    public HttpRequest_GetCurrentOrderID(String baseURL, Request_GetCurrentOrderID_PB request, boolean baseClassHandlesStreamClose) {
        // No callbacks are set, so the answer is just the header and the response message.
        super(baseURL, "/GetCurrentOrderID", request, Response_GetCurrentOrderID_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
