/*
 * Creates a session and uploads an initial chunk of its base file in the same request. The
 * protobuf message announces how many bytes follow it, and a TrailingDataWriteCallback writes
 * exactly that chunk after the message on the output stream. On success, doPostExecute reports the
 * session, the owner ids, the chunk itself, and the time elapsed since the server timestamp to
 * createSessionWithBaseDone. Retries rebuild the task with the same chunk, mark the connect as
 * pending and register the new task before dispatching it.
 */
package edu.umich.imlc.collabrify.client.async;

import android.util.Log;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_CreateSessionWithBaseFile;
import edu.umich.imlc.http.TrailingDataWriteCallback;

import java.io.OutputStream;
import java.util.List;

public class AsyncCreateSessionWithBase extends
		AsyncConnectTask<HttpRequest_CreateSessionWithBaseFile> {
	private static final String TAG = AsyncCreateSessionWithBase.class
			.getSimpleName();
	private final byte[] baseFileChunk;
	private final CollabrifyListener.CollabrifyCreateSessionListener listener;
	/**
	 * Set in getRequest before the request is built, and only read by the write callback for
	 * logging.
	 */
	private int initialChunkLength;

	public AsyncCreateSessionWithBase(final ConnectInterface ci,
			final CollabrifyListener.CollabrifyCreateSessionListener listener,
			final String sessionName, final String sessionPassword,
			final int participantLimit, final byte[] initialFileChunk,
			final List<String> tags, final boolean startPaused, final int tries) {
		super(ci, listener, sessionName, sessionPassword, tags, startPaused,
				participantLimit, tries);
		Utils.printMethodName(TAG);
		this.baseFileChunk = initialFileChunk;
		this.listener = listener;
	}

	@Override
	protected void doPostExecute(final HttpRequest_CreateSessionWithBaseFile request) {
		final CollabrifyProtocolBuffer.Response_CreateSessionWithBaseFile_PB response = request
				.getResponseObject();
		// Here the owner is read from the session inside the response, not from a top-level owner
		// field.
		final CollabrifyProtocolBuffer.Participant_PB owner = response.getSession().getOwner();
		ci.createSessionWithBaseDone(response.getSession(), listener,
				owner.getParticipantId(), owner.getNotificationId(), password,
				baseFileChunk, startPaused, System.currentTimeMillis()
						- request.getResponseTimestamp());
	}

	@Override
	protected HttpRequest_CreateSessionWithBaseFile getRequest() {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Request_CreateSessionWithBaseFile_PB.Builder builder = CollabrifyProtocolBuffer.Request_CreateSessionWithBaseFile_PB
				.newBuilder();
		// A null chunk counts as zero bytes, and the write callback then writes nothing, so the
		// announced count and the bytes sent stay equal. For example, a 4096-byte chunk announces
		// 4096 and writes those 4096 bytes.
		this.initialChunkLength = baseFileChunk == null ? 0
				: baseFileChunk.length;
		builder.setAccessToken(ci.accessToken())
				.setAccountGmail(ci.accountGmail())
				.setBaseFileComplete(false)
				.setOwnerDisplayName(ci.displayName())
				.setOwnerGmail(ci.gmail())
				.setOwnerNotificationId("")
				.setOwnerNotificationType(
						CollabrifyProtocolBuffer.NotificationMediumType_PB.COLLABRIFY_CLOUD_CHANNEL)
				.setParticipantLimit(participantLimit)
				.setSessionName(sessionName).setSessionPassword(password)
				.addAllSessionTag(tags)
				.setNumberOfBytesToFollow(initialChunkLength);

		final HttpRequest_CreateSessionWithBaseFile request = new HttpRequest_CreateSessionWithBaseFile(
				ci.baseURL(), builder.build(), true,
				new TrailingDataWriteCallback() {
					@Override
					public void write(final OutputStream outputStream)
							throws Exception {
						if (baseFileChunk != null) {
							outputStream.write(baseFileChunk);
							Log.d(TAG, "wrote initial chunk of length "
									+ initialChunkLength);
						}

					}
				});
		// Needed for the elapsed-time calculation in doPostExecute.
		request.setIncludeTimestampInResponse(true);
		return request;
	}

	@Override
	protected void retry(final int tries) {
		Utils.printMethodName(TAG);
		// The same chunk array is passed on, so later changes to it by the caller would show up in
		// the retried upload.
		ci.setPending(true);
		final AsyncCreateSessionWithBase connectSessionTask = new AsyncCreateSessionWithBase(
				ci, listener, sessionName, password, participantLimit,
				baseFileChunk, tags, startPaused, tries);
		ci.setConnectSessionTask(connectSessionTask);
		MainThreadTaskDispatcher
				.dispatchAsync(connectSessionTask, ci.getExecutor());
	}

}
