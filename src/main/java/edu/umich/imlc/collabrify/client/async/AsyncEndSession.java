/*
 * Ends the current session as its owner: the stored participant id is sent as the owner id,
 * together with the session id and password. Success is reported through
 * LeaveInterface.leaveSessionDone, the same callback a leave uses, and failures become
 * LeaveException. Retries carry the ids of the failed attempt and run on the session executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_EndSession;

public class AsyncEndSession extends AsyncSessionTask<HttpRequest_EndSession> {
	public static final String TAG = AsyncEndSession.class.getSimpleName();
	private final AsyncLeaveSession.LeaveInterface li;
	private final CollabrifyListener.CollabrifyLeaveSessionListener listener;

	/**
	 * The public entry point leaves the session id, password and participant id for
	 * AsyncSessionTask to fill in.
	 */
	public AsyncEndSession(final AsyncLeaveSession.LeaveInterface li,
			final CollabrifyListener.CollabrifyLeaveSessionListener listener, final int tries) {
		super(li, listener, tries);
		Utils.printMethodName(TAG);
		this.li = li;
		this.listener = listener;
	}

	/**
	 * Used only by retry, to pin the new attempt to the exact ids this attempt sent.
	 */
	private AsyncEndSession(final AsyncLeaveSession.LeaveInterface li,
			final CollabrifyListener.CollabrifyLeaveSessionListener listener, final long sessionId,
			final String sessionPassword, final long participantId,
			final int tries) {
		super(li, listener, sessionId, sessionPassword, participantId, tries);
		Utils.printMethodName(TAG);
		this.li = li;
		this.listener = listener;
	}

	@Override
	protected HttpRequest_EndSession getRequest() {
		Utils.printMethodName(TAG);

		final CollabrifyProtocolBuffer.Request_EndSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_EndSession_PB
				.newBuilder();
		builder.setAccessToken(li.accessToken())
				.setAccountGmail(li.accountGmail()).setOwnerId(pid)
				.setSessionId(sid).setSessionPassword(spw);

		return new HttpRequest_EndSession(li.baseURL(), builder.build(), true);
	}

	@Override
	protected void retry(final int tries) {
		Utils.printMethodName(TAG);
		// Unlike the connect tasks, no pending flag is set and no task is registered; the retry is
		// simply queued on the session executor.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncEndSession(li,
				listener, sid, spw, pid, tries), li.getSessionExecutor());

	}

	@Override
	protected void doPostExecute(final HttpRequest_EndSession request) {
		Utils.printMethodName(TAG);
		li.leaveSessionDone(listener);
	}

	@Override
	protected CollabrifyException createException(final Exception e,
			final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		return new LeaveException(e, type);
	}

}
