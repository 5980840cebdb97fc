/*
 * Sends one broadcast event to a collaboration session as an asynchronous HTTP request, with the
 * event bytes streamed after a protocol-buffer header. getRequest builds that header from
 * credentials supplied by the AddEventInterface and from the task's session and participant id.
 * doPostExecute hands the parsed response back to the interface together with the original event.
 * createException wraps a failure in a BroadcastException that carries the event's payload, type
 * and registration id. retry clones the task with the same payload, session and participant id and
 * dispatches the copy on the interface's session executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddEvent;
import edu.umich.imlc.http.TrailingDataWriteCallback;

import java.io.OutputStream;

public class AsyncAddEvent extends AsyncSessionTask<HttpRequest_AddEvent> {
    private static final String TAG = AsyncAddEvent.class.getSimpleName();

    /**
     * Raw event payload. It is written verbatim as trailing data and is also passed to the
     * completion callback and copied onto failure exceptions.
     */
    private final byte[] event;
    private final String eventType;
    /**
     * Submission registration id. It is sent with the request and copied into any
     * BroadcastException.
     */
    private final int regId;
    private final AddEventInterface aei;
    private final CollabrifyListener.CollabrifyBroadcastListener listener;

    /**
     * Used only by retry, so the new attempt targets the same session and participant as the
     * attempt that failed.
     */
    private AsyncAddEvent(AddEventInterface ai,
                          CollabrifyListener.CollabrifyBroadcastListener l,
                          byte[] event,
                          String eventType,
                          int regId,
                          CollabrifySession session,
                          long pid,
                          int currentRetries) {
        super(ai, l, session, pid, currentRetries);
        Utils.printMethodName(TAG);
        this.aei = ai;
        this.event = event;
        this.eventType = eventType;
        this.regId = regId;
        this.listener = l;
    }

    public AsyncAddEvent(AddEventInterface ai,
                         CollabrifyListener.CollabrifyBroadcastListener l,
                         byte[] event,
                         String eventType,
                         int regId,
                         int currentRetries) {
        super(ai, l, currentRetries);
        Utils.printMethodName(TAG);
        this.aei = ai;
        this.event = event;
        this.eventType = eventType;
        this.regId = regId;
        this.listener = l;
    }

    @Override
    protected void retry(int currentRetries) {
        Utils.printMethodName(TAG);
        if (!shouldRetry()) {
            return;
        }
        AsyncAddEvent a = new AsyncAddEvent(aei,
                                            listener,
                                            event,
                                            eventType,
                                            regId,
                                            session,
                                            pid,
                                            currentRetries);

        MainThreadTaskDispatcher.dispatchAsync(a, aei.getSessionExecutor());
    }

    @Override
    protected HttpRequest_AddEvent getRequest() {
        Utils.printMethodName(TAG);
        CollabrifyProtocolBuffer.Request_AddEvent_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddEvent_PB.newBuilder();

        // The byte count must equal what the callback writes. For a 12-byte event, 12 is set here
        // and the callback then writes exactly those 12 bytes after the message.
        builder.setAccessToken(aei.accessToken())
            .setAccountGmail(aei.accountGmail())
            .setParticipantId(pid)
            .setSessionId(session.id())
            .setSessionPassword(spw)
            .setEventType(eventType)
            .setNumberOfBytesToFollow(event.length)
            .setSubmissionRegistrationId(regId);

        return new HttpRequest_AddEvent(aei.baseURL(), builder.build(), true, new TrailingDataWriteCallback() {
            @Override
            public void write(OutputStream outputStream) throws Exception {
                // Streams the event after the serialized header; the flush pushes the bytes out
                // before the callback returns.
                outputStream.write(event);
                outputStream.flush();
            }
        });
    }

    @Override
    protected CollabrifyException createException(Exception e,
            CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
        Utils.printMethodName(TAG);
        BroadcastException result = new BroadcastException(e, type, session);

        // Copying the payload, type and registration id onto the exception lets whoever handles it
        // see exactly which event failed.
        result.event = event;
        result.eventType = eventType;
        result.submissionRegistrationId = regId;

        return result;
    }

    @Override
    protected void doPostExecute(HttpRequest_AddEvent request) {
        Utils.printMethodName(TAG);
        CollabrifyProtocolBuffer.Response_AddEvent_PB addResponse = request.getResponseObject();
        // The interface receives this task's listener, payload, type and session id with the
        // response, which ties the completion to the event that was sent.
        aei.addEventDone(addResponse, listener, event, eventType, session.id());
    }

    /**
     * Implemented by the owner of the session. Credentials, base URL and the session executor come
     * through the inherited SessionTaskInterface, and addEventDone is added here.
     */
    public interface AddEventInterface extends AsyncSessionTask.SessionTaskInterface {
        void addEventDone(CollabrifyProtocolBuffer.Response_AddEvent_PB addResponse,
                          CollabrifyListener.CollabrifyBroadcastListener l,
                          byte[] event,
                          String eventType,
                          long sessionId);
    }

}
