/*
 * Asks the server for the current order id of the session this participant is in and, if the
 * client is still in that session, stores the value through the session interface. getRequest
 * turns the session id, password and participant id captured by AsyncSessionTask into a protocol
 * buffer request. doPostExecute applies the reply, createException wraps failures as
 * UpdateOrderIdException, and retry queues a new attempt on the session executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.UpdateOrderIdException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetCurrentOrderID;

public class AsyncGetOrderId extends AsyncSessionTask<HttpRequest_GetCurrentOrderID> {
	private final static String TAG = AsyncGetOrderId.class.getSimpleName();
	private final SessionTaskInterface sti;
	private final CollabrifyListener.CollabrifySessionListener listener;

	public AsyncGetOrderId(SessionTaskInterface sti_, CollabrifyListener.CollabrifySessionListener listener_, int tries) {
		super(sti_, listener_, tries);
		Utils.printMethodName(TAG);
		sti = sti_;
		listener = listener_;
	}
	
	private AsyncGetOrderId(SessionTaskInterface sti_, CollabrifyListener.CollabrifySessionListener listener_, long sid_, String spw_, long pid_, int tries) {
		super(sti_, listener_,sid_, spw_, pid_, tries);
		Utils.printMethodName(TAG);
		sti = sti_;
		listener = listener_;
	}
	
	@Override
	protected HttpRequest_GetCurrentOrderID getRequest(){
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetCurrentOrderID_PB.Builder b = CollabrifyProtocolBuffer.Request_GetCurrentOrderID_PB.newBuilder();
		
		b.setAccessToken(sti.accessToken())
		 .setAccountGmail(sti.accountGmail())
		 .setParticipantId(pid)
		 .setSessionId(sid)
		 .setSessionPassword(spw);
		HttpRequest_GetCurrentOrderID request = new HttpRequest_GetCurrentOrderID(
				sti.baseURL(), b.build(), true);
		return request;
	}
	
	@Override
	protected void retry(int retries){
		Utils.printMethodName(TAG);
		// The new attempt is built with the public constructor, so its session id, password and
		// participant id are read again from sti at that moment rather than copied from this
		// attempt.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetOrderId(sti, listener, retries), sti.getSessionExecutor());
	}
	
	@Override
	protected void doPostExecute(HttpRequest_GetCurrentOrderID request) {
		CollabrifyProtocolBuffer.Response_GetCurrentOrderID_PB getresponse = request.getResponseObject();
		//if we are currently in the session referenced by the request update the last order ID
		if (sti.currentSession().id() == sid){
			sti.updateOrderId(getresponse.getCurrentOrderId());
		}
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		UpdateOrderIdException result = new UpdateOrderIdException(e, type);
		return result;
	}
}
