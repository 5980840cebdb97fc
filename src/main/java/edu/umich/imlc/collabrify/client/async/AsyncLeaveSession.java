/*
 * Removes the local participant from the session captured at construction, then calls
 * LeaveInterface.leaveSessionDone with the caller's listener. The request names the same
 * participant id as both the acting and the removed participant, so the participant only removes
 * itself. Retries reuse the captured session id, password and participant id, so a retry still
 * targets the original session even if the current one has changed. Failures surface as
 * LeaveException.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_RemoveParticipant;

public class AsyncLeaveSession extends AsyncSessionTask<HttpRequest_RemoveParticipant> {
	private final static String TAG = AsyncLeaveSession.class.getSimpleName();
	private final LeaveInterface li;
	private final CollabrifyListener.CollabrifyLeaveSessionListener listener;

	public interface LeaveInterface extends SessionTaskInterface {
		public void leaveSessionDone(CollabrifyListener.CollabrifyLeaveSessionListener listener);
	}

	/**
	 * This constructor captures the current session, its password and the participant id
	 * immediately, so it must be called while the client is still in the session to leave.
	 */
	public AsyncLeaveSession(LeaveInterface li_, CollabrifyListener.CollabrifyLeaveSessionListener listener_, int retries) {
		super(li_, listener_, retries);
		Utils.printMethodName(TAG);
		li = li_;
		listener = listener_;
	}
	
	private AsyncLeaveSession(LeaveInterface li_, CollabrifyListener.CollabrifyLeaveSessionListener listener_, long sid_, String spw_, long pid_, int retries) {
		super(li_, listener_, sid_, spw_, pid_, retries);
		Utils.printMethodName(TAG);
		li = li_;
		listener = listener_;
	}
	
	@Override
	protected void doPostExecute(HttpRequest_RemoveParticipant request) {
		Utils.printMethodName(TAG);
		// The response body is not read; a successful reply alone leads to the callback.
		li.leaveSessionDone(listener);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		Utils.printMethodName(TAG);
		LeaveException result = new LeaveException(e, exceptionType);
		return result;
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// The interface is marked pending before dispatch, so the flag is already set when the new
		// attempt starts on the session executor.
		li.setPending(true);
		MainThreadTaskDispatcher.dispatchAsync(new AsyncLeaveSession(li, listener, sid, spw, pid, retries), li.getSessionExecutor());
	}

	@Override
	protected HttpRequest_RemoveParticipant getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_RemoveParticipant_PB.Builder builder = CollabrifyProtocolBuffer.Request_RemoveParticipant_PB.newBuilder();
		builder.setAccessToken(li.accessToken())
			   .setAccountGmail(li.accountGmail())
			   .setAccessingParticipantId(pid)
			   .setToBeRemovedParticipantId(pid)
			   .setSessionId(sid)
			   .setSessionPassword(spw);
		HttpRequest_RemoveParticipant request = new HttpRequest_RemoveParticipant(
				li.baseURL(), builder.build(), true);
		return request;
	}
}
