/*
 * Asks the server to stop accepting new participants in the session captured at construction. It
 * sends the caller's participant id with the session id and password, and on success reports the
 * session id to PreventFurtherJoinInterface.preventFurtherJoinDone. Failures are wrapped as
 * PreventFurtherJoinException, and retries go to the session executor with the same captured
 * values.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.PreventFurtherJoinException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_PreventFurtherJoins;

public class AsyncPreventFurtherJoin extends
		AsyncSessionTask<HttpRequest_PreventFurtherJoins> {
	private final static String TAG = AsyncPreventFurtherJoin.class.getSimpleName();
	PreventFurtherJoinInterface pfji;
	private final CollabrifyListener.CollabrifyErrorListener listener;

	public interface PreventFurtherJoinInterface extends SessionTaskInterface {
		public void preventFurtherJoinDone(long sessionId);
	}

	public AsyncPreventFurtherJoin(PreventFurtherJoinInterface pfji_,
			CollabrifyListener.CollabrifyErrorListener listener_, int tries) {
		super(pfji_, listener_, tries);
		Utils.printMethodName(TAG);
		pfji = pfji_;
		listener = listener_;
	}

	private AsyncPreventFurtherJoin(PreventFurtherJoinInterface pfji_,
			CollabrifyListener.CollabrifyErrorListener listener_, long sid_, String spw_, long pid_, int tries) {
		super(pfji_, listener_, sid_, spw_, pid_, tries);
		Utils.printMethodName(TAG);
		pfji = pfji_;
		listener = listener_;
	}

	@Override
	protected void doPostExecute(HttpRequest_PreventFurtherJoins request) {
		Utils.printMethodName(TAG);
		// The reply body is not read. sid is the session this task was built for, which is not
		// necessarily the current one.
		pfji.preventFurtherJoinDone(sid);
	}

	@Override
	protected CollabrifyException createException(Exception e,
			CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		Utils.printMethodName(TAG);
		// No session details or ids are attached to this exception, unlike the lookup exceptions.
		PreventFurtherJoinException result = new PreventFurtherJoinException(
				e, exceptionType);
		return result;
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// The retry carries over the captured sid, spw and pid, and the retries value passed in.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncPreventFurtherJoin(
				pfji, listener, sid,spw,pid, retries), pfji.getSessionExecutor());
	}

	@Override
	protected HttpRequest_PreventFurtherJoins getRequest()
			throws CollabrifyException {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB.Builder b = CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB.newBuilder();
		b.setAccessToken(pfji.accessToken())
		 .setAccountGmail(pfji.accountGmail())
		 .setParticipantId(pid)
		 .setSessionId(sid)
		 .setSessionPassword(spw);
		// This request is created without the third constructor argument that the other tasks pass
		// as true.
		HttpRequest_PreventFurtherJoins request = new HttpRequest_PreventFurtherJoins(pfji.baseURL(), b.build());
		return request;
	}
}
