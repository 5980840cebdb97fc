/*
 * Binds the /AddToBaseFile path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddToBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddToBaseFile_PB;
import edu.umich.imlc.http.TrailingDataWriteCallback;

public class HttpRequest_AddToBaseFile extends HttpRequest_BasicCollabrifyPostRequest<Request_AddToBaseFile_PB, Response_AddToBaseFile_PB> {
    public HttpRequest_AddToBaseFile(String baseURL, Request_AddToBaseFile_PB request, boolean baseClassHandlesStreamClose, TrailingDataWriteCallback writeCallback) {
        // The write callback streams its bytes after the request message; nothing is read after
        // the response message.
        super(baseURL, "/AddToBaseFile", request, Response_AddToBaseFile_PB.PARSER, baseClassHandlesStreamClose, writeCallback, null);
    }
}
