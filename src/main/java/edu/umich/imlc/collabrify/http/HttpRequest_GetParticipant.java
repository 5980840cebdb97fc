/*
 * Binds the /GetParticipant path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetParticipant_PB;

public class HttpRequest_GetParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_GetParticipant_PB, Response_GetParticipant_PB> {
    public HttpRequest_GetParticipant(String baseURL, Request_GetParticipant_PB request, boolean baseClassHandlesStreamClose) {
        // No write or read callback, so the exchange is only the header and messages.
        super(baseURL, "/GetParticipant", request, Response_GetParticipant_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
