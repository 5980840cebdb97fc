/*
 * Abstract base for tasks that open a session with the server, holding the settings that each
 * connect request and each retry are built from. Subclasses supply the request, result handling
 * and retry; this class fixes the error type to ConnectException. When a task gives up after an
 * error, it clears the pending flag on the ConnectInterface, which subclasses set again on each
 * retry. ConnectInterface is the callback surface that finished connects report through, and where
 * the currently running connect task is registered.
 */
package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.util.List;

public abstract class AsyncConnectTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>>
		extends AsyncBaseTask<REQUEST_OBJECT> {
	private static final String TAG = AsyncConnectTask.class.getSimpleName();
	
	/**
	 * Kept under its connect-specific type so subclasses can call the result callbacks and
	 * setPending, which the base interface does not offer.
	 */
	protected final ConnectInterface ci;
	protected final int participantLimit;
	protected final String password;
	REQUEST_OBJECT request;
	protected final boolean startPaused;
	protected final String sessionName;
	protected final List<String> tags;

	AsyncConnectTask(final ConnectInterface ci,
			final CollabrifyListener.CollabrifyErrorListener listener, final String sessionName,
			final String sessionPassword, final List<String> tags,
			final boolean startPaused, final int participantLimit,
			final int tries) {
		super(ci, listener, tries);
		Utils.printMethodName(TAG);

		this.ci = ci;
		// A null password becomes the empty string, so the protobuf builder setters, which reject
		// null, always get a value, and retries pass on the same normalized string.
		this.password = sessionPassword == null ? "" : sessionPassword;
		this.startPaused = startPaused;
		this.sessionName = sessionName;
		this.tags = tags;
		this.participantLimit = participantLimit;
	}

	@Override
	protected CollabrifyException createException(final Exception e,
			final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		Utils.printMethodName(TAG);
		return new ConnectException(e, type);
	}

	@Override
	protected void onTerminatingDueToError() {
		super.onTerminatingDueToError();
		// Runs after the base termination so a failed connect that will not be retried leaves the
		// owner no longer marked as pending.
		ci.setPending(false);
	}

	public interface ConnectInterface extends BaseTaskInterface {

		void createSessionWithBaseDone(CollabrifyProtocolBuffer.Session_PB session,
				CollabrifyListener.CollabrifyCreateSessionListener listener,
				long ownerParticipantId, String ownerNotificationMedium,
				String password, byte[] baseFileChunk, boolean startPaused,
				long elapsedTime);

		void createSessionDone(CollabrifyProtocolBuffer.Session_PB session,
				CollabrifyListener.CollabrifyCreateSessionListener listener,
				long ownerParticipantId, String ownerNotificationMedium,
				String password, boolean startPaused, long elapsedTime);

		void joinSessionDone(CollabrifyProtocolBuffer.Session_PB session,
				CollabrifyListener.CollabrifyJoinSessionListener listener, long participantId,
				String notificationMedium, String password,
				boolean startPaused, long elapsedTime);

		/**
		 * Retries call this with the new task they create, so the owner always refers to the
		 * attempt that is actually running.
		 */
		void setConnectSessionTask(
				AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> connectSessionTask);
	}
}
