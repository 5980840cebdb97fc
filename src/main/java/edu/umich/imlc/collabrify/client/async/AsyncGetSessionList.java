/*
 * Lists the sessions that match a set of tags and passes the whole response, with the caller's
 * listener, to GetSessionListInterface.getSessionListDone. The tags list must be non-null and
 * non-empty. It is sent in every attempt and attached to GetSessionListException on failure. Like
 * AsyncGetSession, it does not depend on a current session, so retries use getExecutor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetSessionListException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_ListSessions;

import java.util.List;

public class AsyncGetSessionList extends AsyncBaseTask<HttpRequest_ListSessions> {
	private final static String TAG = AsyncGetSessionList.class.getSimpleName();
	private final List<String> tags;
	private final GetSessionListInterface gsli;
	private final CollabrifyListener.CollabrifyListSessionsListener listener;

	public interface GetSessionListInterface extends BaseTaskInterface {
		public void getSessionListDone(CollabrifyProtocolBuffer.Response_ListSessions_PB response, CollabrifyListener.CollabrifyListSessionsListener listener);
	}

	public AsyncGetSessionList(GetSessionListInterface gsli_, CollabrifyListener.CollabrifyListSessionsListener listener_, List<String> tags_, int retries) {
		super(gsli_, listener_, retries);
		Utils.printMethodName(TAG);
		// These asserts run only when the JVM has assertions enabled; otherwise a null list is not
		// caught here and fails later, when the tags are added to the request.
		assert(tags_ != null);
		assert(!tags_.isEmpty());
		gsli = gsli_;
		tags = tags_;
		listener = listener_;
	}
	
	@Override
	protected void doPostExecute(HttpRequest_ListSessions request) {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Response_ListSessions_PB listResponse = request.getResponseObject();
		// The response is forwarded as is; turning it into results for the listener is left to the
		// receiver.
		gsli.getSessionListDone(listResponse, listener);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		Utils.printMethodName(TAG);
		GetSessionListException result = new GetSessionListException(e, exceptionType);
		result.tags = tags;
		return result;
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetSessionList(gsli, listener, tags, retries), gsli.getExecutor());
	}

	@Override
	protected HttpRequest_ListSessions getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_ListSessions_PB.Builder builder = CollabrifyProtocolBuffer.Request_ListSessions_PB.newBuilder();
		builder.setAccessToken(gsli.accessToken())
		.setAccountGmail(gsli.accountGmail())
		.setLimitQueryToOrganizationAccount(true)
		.setUseSubsetQuery(true)
		.addAllSessionTag(tags);
		HttpRequest_ListSessions request = new HttpRequest_ListSessions(
				gsli.baseURL(), builder.build(), true);
		return request;
	}
}
