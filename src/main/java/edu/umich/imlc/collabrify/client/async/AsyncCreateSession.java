/*
 * Creates a session without a base file. getRequest builds a create-session request from the
 * owner's account details and the stored settings, and asks for a server timestamp in the
 * response. On success, doPostExecute passes the new session, the owner's participant and
 * notification ids, and the time elapsed since that timestamp to
 * ConnectInterface.createSessionDone. A retry re-marks the connect as pending, registers a fresh
 * task and dispatches it on the connect executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_CreateSession;

import java.util.List;

public class AsyncCreateSession extends
		AsyncConnectTask<HttpRequest_CreateSession> {
	private static final String TAG = AsyncCreateSession.class.getSimpleName();
	private final CollabrifyListener.CollabrifyCreateSessionListener listener;

	public AsyncCreateSession(final ConnectInterface ci,
			final CollabrifyListener.CollabrifyCreateSessionListener listener,
			final String sessionName, final String sessionPassword,
			final int participantLimit, final List<String> tags,
			final boolean startPaused, final int tries) {
		super(ci, listener, sessionName, sessionPassword, tags, startPaused,
				participantLimit, tries);

		this.listener = listener;

		Utils.printMethodName(TAG);

	}

	@Override
	protected void doPostExecute(final HttpRequest_CreateSession request) {
		Utils.printMethodName(TAG);

		// The owner comes from the response itself; the elapsed time is the current clock minus
		// the server timestamp requested in getRequest, for example 1,000,500 − 1,000,000 = 500
		// ms.
		final CollabrifyProtocolBuffer.Response_CreateSession_PB response = request.getResponseObject();
		final CollabrifyProtocolBuffer.Participant_PB owner = response.getOwner();
		ci.createSessionDone(response.getSession(), listener,
				owner.getParticipantId(), owner.getNotificationId(), password,
				startPaused, System.currentTimeMillis()
						- request.getResponseTimestamp());
	}

	@Override
	protected HttpRequest_CreateSession getRequest() {
		Utils.printMethodName(TAG);

		final CollabrifyProtocolBuffer.Request_CreateSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_CreateSession_PB
				.newBuilder();
		// The owner is registered on the cloud-channel notification medium with an empty
		// notification id. The tag list is added whole, so tags must not be null here.
		builder.setAccessToken(ci.accessToken())
				.setAccountGmail(ci.accountGmail())
				.setOwnerDisplayName(ci.displayName())
				.setOwnerGmail(ci.gmail())
				.setOwnerNotificationType(
						CollabrifyProtocolBuffer.NotificationMediumType_PB.COLLABRIFY_CLOUD_CHANNEL)
				.setOwnerNotificationId("")
				.setParticipantLimit(participantLimit)
				.setSessionName(sessionName).setSessionPassword(password)
				.addAllSessionTag(tags);

		final HttpRequest_CreateSession request = new HttpRequest_CreateSession(
				ci.baseURL(), builder.build(), true);
		// Without this flag, getResponseTimestamp would have nothing to measure from in
		// doPostExecute.
		request.setIncludeTimestampInResponse(true);
		return request;
	}

	@Override
	protected void retry(final int tries) {
		Utils.printMethodName(TAG);

		// The password passed on is the already normalized field, and the try count comes from the
		// caller, so each retry starts from the same settings as this attempt.
		ci.setPending(true);
		final AsyncCreateSession connectSessionTask = new AsyncCreateSession(
				ci, listener, sessionName, password, participantLimit, tags,
				startPaused, tries);
		ci.setConnectSessionTask(connectSessionTask);
		MainThreadTaskDispatcher
				.dispatchAsync(connectSessionTask, ci.getExecutor());

	}

}
