/*
 * Binds the shared Collabrify POST request to the "/PreventFurtherJoins" path and its response
 * parser, and always passes true for the base-class stream-close flag, so no caller can choose it.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_PreventFurtherJoins_PB;

public class HttpRequest_PreventFurtherJoins extends HttpRequest_BasicCollabrifyPostRequest<Request_PreventFurtherJoins_PB, Response_PreventFurtherJoins_PB> {
    public HttpRequest_PreventFurtherJoins(String baseURL, Request_PreventFurtherJoins_PB request) {
        super(baseURL, "/PreventFurtherJoins", request, Response_PreventFurtherJoins_PB.PARSER, true, null, null);
    }
}
