/*
 * Binds the shared Collabrify POST request to the "/RemoveParticipant" path and the
 * RemoveParticipant response parser, leaving the base URL, the request and whether the base class
 * closes the stream to the caller.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_RemoveParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_RemoveParticipant_PB;

public class HttpRequest_RemoveParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_RemoveParticipant_PB, Response_RemoveParticipant_PB> {
    public HttpRequest_RemoveParticipant(String baseURL, Request_RemoveParticipant_PB request, boolean baseClassHandlesStreamClose) {
        super(baseURL, "/RemoveParticipant", request, Response_RemoveParticipant_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
