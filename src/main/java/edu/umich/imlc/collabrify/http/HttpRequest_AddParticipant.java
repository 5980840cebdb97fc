/*
 * Binds the /AddParticipant path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddParticipant_PB;

public class HttpRequest_AddParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_AddParticipant_PB, Response_AddParticipant_PB> {
    public HttpRequest_AddParticipant(String baseURL, Request_AddParticipant_PB request, boolean baseClassHandlesStreamClose) {
        // No write or read callback, so nothing is sent or read beyond the two messages.
        super(baseURL, "/AddParticipant", request, Response_AddParticipant_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
