/*
 * Joins an existing session as a new participant by sending an add-participant request with the
 * user's display name and account. It reports the session, the new participant id, the
 * notification id and a measured delay to ConnectInterface.joinSessionDone. It extends
 * AsyncConnectTask, which holds the password and startPaused values read here. Each retry replaces
 * the task registered through setConnectSessionTask before dispatching it.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddParticipant;

public class AsyncJoinSession extends AsyncConnectTask<HttpRequest_AddParticipant> {

	private static final String TAG = AsyncJoinSession.class.getSimpleName();
	private final long sessionId;
	private final ConnectInterface ci;
	private final CollabrifyListener.CollabrifyJoinSessionListener listener;

	public AsyncJoinSession(ConnectInterface ci_, CollabrifyListener.CollabrifyJoinSessionListener listener_,
			long sessionId__, String password__, boolean startPaused_, int retries) {
		// Of the join's inputs, only the password, start-paused flag, listener and retries go to
		// the superclass. The session id is kept in this class's own field for the request and for
		// retries.
		super(ci_, listener_, null, password__, null, startPaused_, 0, retries);
		Utils.printMethodName(TAG);
		ci = ci_;
		sessionId = sessionId__;
		listener = listener_;
	}
	
	@Override
	protected void doPostExecute(HttpRequest_AddParticipant request) {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Response_AddParticipant_PB joinResponse = request.getResponseObject();
		ci.joinSessionDone(joinResponse.getSession(), listener, joinResponse.getParticipant().
				getParticipantId(), joinResponse.getParticipant().
				getNotificationId(), password, startPaused, System.currentTimeMillis() - request.getResponseTimestamp());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		AsyncConnectTask<HttpRequest_AddParticipant> connectSessionTask = new AsyncJoinSession(ci, listener, sessionId, password, startPaused, retries);
		// The new attempt is registered with the connect interface before it is dispatched, so the
		// interface already holds the attempt that is about to run.
		ci.setConnectSessionTask(connectSessionTask);
		MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, ci.getExecutor());
	}
	
	@Override
	protected HttpRequest_AddParticipant getRequest(){
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_AddParticipant_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddParticipant_PB
				.newBuilder();
		builder.setAccessToken(ci.accessToken())
				.setAccountGmail(ci.accountGmail())
				.setParticipantDisplayName(ci.displayName())
				.setParticipantGmail(ci.gmail())
				.setParticipantNotificationId("")
				.setParticipantNotificationType(
						CollabrifyProtocolBuffer.NotificationMediumType_PB.COLLABRIFY_CLOUD_CHANNEL)
				.setSessionId(sessionId).setSessionPassword(password);
		HttpRequest_AddParticipant request = new HttpRequest_AddParticipant(
				ci.baseURL(), builder.build(), true);
		request.setIncludeTimestampInResponse(true);
		return request;
	}
}
