/*
 * Binds the /GetFromBaseFile path and its response parser to the shared post request.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB;
import edu.umich.imlc.http.TrailingDataReadCallback;

public class HttpRequest_GetFromBaseFile extends HttpRequest_BasicCollabrifyPostRequest<Request_GetFromBaseFile_PB, Response_GetFromBaseFile_PB> {
    public HttpRequest_GetFromBaseFile(String baseURL, Request_GetFromBaseFile_PB request, boolean baseClassHandlesStreamClose, TrailingDataReadCallback readCallback) {
        // The read callback gets the stream after the response message, and only when the header
        // reports success.
        super(baseURL, "/GetFromBaseFile", request, Response_GetFromBaseFile_PB.PARSER, baseClassHandlesStreamClose, null, readCallback);
    }
}
