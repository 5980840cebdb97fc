/*
 * Fetches one session's description by id and password and hands it to
 * GetSessionInterface.getSessionDone. It extends AsyncBaseTask rather than AsyncSessionTask, so it
 * needs no current session. The id and password come from the caller and are kept for retries and
 * for GetSessionException, and retries run on the general executor from getExecutor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetSessionException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetSession;

public class AsyncGetSession extends AsyncBaseTask<HttpRequest_GetSession> {
	private final static String TAG = AsyncGetSession.class.getSimpleName();
	private final long sessionId;
	private final String password;
	private final GetSessionInterface gsi;
	private final CollabrifyListener.CollabrifyErrorListener listener;

	public interface GetSessionInterface extends BaseTaskInterface {
		public void getSessionDone(CollabrifyProtocolBuffer.Session_PB session);
	}

	public AsyncGetSession(GetSessionInterface gsi_, CollabrifyListener.CollabrifyErrorListener listener_, long sessionId_, String password_, int tries) {
		super(gsi_, listener_, tries);
		Utils.printMethodName(TAG);
		sessionId = sessionId_;
		// A null password becomes the empty string because protocol buffer string setters reject
		// null; the same value is then reused by retries and by the exception.
		password = password_ == null ? "" : password_;
		gsi = gsi_;
		listener = listener_;
	}
	
	@Override
	protected HttpRequest_GetSession getRequest(){
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetSession_PB.newBuilder();
		builder.setAccessToken(gsi.accessToken())
		.setAccountGmail(gsi.accountGmail())
		.setSessionId(sessionId)
		.setSessionPassword(password);
		HttpRequest_GetSession request = new HttpRequest_GetSession(
				gsi.baseURL(), builder.build(), true);
		return request;
	}
	
	@Override
	protected void retry(int retries){
		Utils.printMethodName(TAG);
		// Each retry repeats the same session id and password with the retries count it was given.
		AsyncGetSession g = new AsyncGetSession(gsi, listener, sessionId, password, retries);
		MainThreadTaskDispatcher.dispatchAsync(g, gsi.getExecutor());
	}
	
	@Override
	protected void doPostExecute(HttpRequest_GetSession request) {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Response_GetSession_PB getResponse = request.getResponseObject();
		gsi.getSessionDone(getResponse.getSession());
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		GetSessionException result = new GetSessionException(e, type);
		// The failed lookup's id and password are attached so an error listener can see which
		// session was requested.
		result.sessionId = sessionId;
		result.password = password;
		return result;
	}
}
