/*
 * Fetches a batch of events, which follow the response message as trailing data. readTrailingData
 * overrides the base class's read callback and collects them.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetEventBatch_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetEventBatch_PB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The events of the batch follow the response message, each length-delimited, in order.
 */
public class HttpRequest_GetEventBatch extends HttpRequest_BasicCollabrifyPostRequest<Request_GetEventBatch_PB, Response_GetEventBatch_PB> {
    /**
     * Filled only on success, since readResponse reads trailing data only after a success header.
     */
    private final List<CollabrifyEvent_PB> events = new ArrayList<CollabrifyEvent_PB>();

    public HttpRequest_GetEventBatch(String baseURL, Request_GetEventBatch_PB request, boolean baseClassHandlesStreamClose) {
        super(baseURL, "/GetEventBatch", request, Response_GetEventBatch_PB.PARSER, baseClassHandlesStreamClose, null, null);
    }

    @Override
    protected void readTrailingData(InputStream inputStream) throws Exception {
        CollabrifyEvent_PB event;
        // parseDelimitedFrom returns null at a clean end of stream, which ends the loop; a batch
        // of zero events leaves the list empty.
        while ((event = CollabrifyEvent_PB.parseDelimitedFrom(inputStream)) != null) {
            events.add(event);
        }
    }

    public List<CollabrifyEvent_PB> getEvents() {
        // Returns the live list, not a copy.
        return events;
    }
}
