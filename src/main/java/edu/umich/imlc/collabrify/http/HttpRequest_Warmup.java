/*
 * Binds the shared Collabrify POST request to the "/Warmup" path and the Warmup response parser;
 * SessionTest expects this path as the first request of a newly made client.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_Warmup_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_Warmup_PB;

public class HttpRequest_Warmup extends HttpRequest_BasicCollabrifyPostRequest<Request_Warmup_PB, Response_Warmup_PB> {
    public HttpRequest_Warmup(String baseURL, Request_Warmup_PB request, boolean baseClassHandlesStreamClose) {
        super(baseURL, "/Warmup", request, Response_Warmup_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }
}
