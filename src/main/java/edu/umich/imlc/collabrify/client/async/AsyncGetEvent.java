/*
 * Fetches a batch of session events between the last order id the client has and the session's
 * current order id, then passes each event to getEventDone. getRequest refuses to build a request
 * when the two ids match, throwing NO_EVENT_WITH_ORDER_ID instead. doPostExecute records the
 * server's current order id before it delivers the events. doCleanup then calls moreEvent if the
 * client is still behind, which continues the fetch until the ids meet. Retries keep the same ids
 * and run on the dedicated get-event executor.
 */
package edu.umich.imlc.collabrify.client.async;

import android.util.Log;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetEventException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetEventBatch;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncGetEvent extends AsyncSessionTask<HttpRequest_GetEventBatch> {
	public interface GetEventInterface extends SessionTaskInterface {
		void getEventDone(CollabrifyProtocolBuffer.CollabrifyEvent_PB event, long sessionId);

		void moreEvent();

		Executor getGetEventExecutor();
	}

	private static final String TAG = AsyncGetEvent.class.getSimpleName();
	private AtomicBoolean done = new AtomicBoolean(false);
	private final boolean getLatest;
	private final GetEventInterface gei;
	private final CollabrifyListener.CollabrifySessionListener listener;
	/**
	 * Stays −1 until getRequest runs, so an exception raised before then reports −1 for both
	 * bounds.
	 */
	private long endingOrderId = -1;
	private long startingOrderId = -1;

	public AsyncGetEvent(final GetEventInterface gei,
			final CollabrifyListener.CollabrifySessionListener listener, final boolean getLatest,
			final int tries) {
		super(gei, listener, tries);
		Utils.printMethodName(TAG);
		this.getLatest = getLatest;
		this.gei = gei;
		this.listener = listener;
	}

	private AsyncGetEvent(final GetEventInterface gei,
			final CollabrifyListener.CollabrifySessionListener listener, final boolean getLatest,
			final long sessionId, final String sessionPassword,
			final long participantId, final int tries) {
		super(gei, listener, sessionId, sessionPassword, participantId, tries);
		Utils.printMethodName(TAG);
		this.getLatest = getLatest;
		this.gei = gei;
		this.listener = listener;
	}

	@Override
	protected void doCleanup() {
		super.doCleanup();
		done.set(true);

		Log.v(TAG, "GET EVENT DONE----------------------");
		// For example, if the last order id is 5 and the session is at 8, another fetch is
		// requested; once the client reaches 8, the loop stops.
		if (gei.lastOrderId() < gei.currentSession().currentOrderId())
			gei.moreEvent();
	}

	@Override
	protected void doPostExecute(final HttpRequest_GetEventBatch request) {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Response_GetEventBatch_PB response = request.getResponseObject();
		final long newOrderId = response.getCurrentOrderId();
		// Updating first means the order id is already current while each event callback runs.
		gei.updateOrderId(newOrderId);
		for (final CollabrifyProtocolBuffer.CollabrifyEvent_PB event : request.getEvents()) {
			gei.getEventDone(event, sid);
		}

	}

	@Override
	protected HttpRequest_GetEventBatch getRequest()
			throws CollabrifyException {

		Utils.printMethodName(TAG);
		Log.v(TAG, "GET EVENT ORDER ID:" + gei.lastOrderId());

		// Equal ids mean there is nothing new, so the task fails with a typed exception instead of
		// sending an empty request.
		if (gei.lastOrderId() == gei.currentSession().currentOrderId()) {
			throw createException(null,
					CollabrifyProtocolBuffer.CollabrifyExceptionType_PB.NO_EVENT_WITH_ORDER_ID);
		}

		endingOrderId = gei.currentSession().currentOrderId();
		final CollabrifyProtocolBuffer.Request_GetEventBatch_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetEventBatch_PB
				.newBuilder();
		builder.setAccessToken(gei.accessToken())
				.setAccountGmail(gei.accountGmail()).setParticipantId(pid)
				.setSessionId(sid).setSessionPassword(spw)
				.setEndingOrderId(endingOrderId);

		// With the session at order id 12 and the client at 7, getLatest asks for just 12..12;
		// otherwise it asks for 8..12 and skips nothing.
		if (getLatest) {
			startingOrderId = gei.currentSession().currentOrderId();
			builder.setStartingOrderId(startingOrderId);
		} else {
			startingOrderId = gei.lastOrderId() + 1;
			builder.setStartingOrderId(startingOrderId);
		}

		return new HttpRequest_GetEventBatch(gei.baseURL(), builder.build(),
				true);
	}

	@Override
	protected CollabrifyException createException(final Exception e,
			final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		Utils.printMethodName(TAG);
		final GetEventException ex = new GetEventException(e, type);
		ex.getLatest = getLatest;
		ex.endingOrderId = endingOrderId;
		ex.startingOrderId = startingOrderId;
		return ex;
	}

	@Override
	protected void retry(final int tries) {
		Utils.printMethodName(TAG);
		final AsyncGetEvent task = new AsyncGetEvent(gei, listener, getLatest,
				sid, spw, pid, tries);
		// Retries use the get-event executor, not the session executor, so they stay in line with
		// other event fetches.
		MainThreadTaskDispatcher.dispatchAsync(task, gei.getGetEventExecutor());
	}

}
