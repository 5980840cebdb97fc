/*
 * Downloads one chunk of a session's base file, starting at startPos and asking for len bytes. The
 * task is also its own TrailingDataReadCallback: the HTTP request parses the protobuf response and
 * then hands the rest of the stream to read(), which stores the raw bytes. doPostExecute merges
 * those bytes into the response, updates the client's order id, and passes everything to
 * getBaseFileChunkDone along with maxSize and startPaused. A failure produces a
 * GetBaseFileException that carries the chunk position and whatever bytes were read.
 */
package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.ByteString;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetBaseFileException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetFromBaseFile;
import edu.umich.imlc.http.TrailingDataReadCallback;

import java.io.InputStream;

public class AsyncGetBaseFileChunk extends
		AsyncSessionTask<HttpRequest_GetFromBaseFile> implements
		TrailingDataReadCallback {

	public interface GetBaseFileChunkInterface extends SessionTaskInterface {
		void getBaseFileChunkDone(
				CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB response,
				CollabrifyListener.CollabrifySessionListener listener, int maxSize,
				boolean startPaused, long session);

	}

	private static final String TAG = AsyncGetBaseFileChunk.class
			.getSimpleName();
	/**
	 * Null until read() runs; doPostExecute and createException depend on that order.
	 */
	private ByteString chunk;
	private final GetBaseFileChunkInterface gbfci;
	private final CollabrifyListener.CollabrifySessionListener listener;
	/**
	 * len is the bytes left in the file, capped at MAX_BASE_FILE_CHUNK_SIZE. For example, maxSize
	 * 10000 and startPos 8000 give 2000, unless the cap is smaller. If startPos has reached
	 * maxSize, len is zero or negative.
	 */
	private final int len; // The length of this particular chunk.
	private final int maxSize;
	private final boolean startPaused;
	private final int startPos;

	public AsyncGetBaseFileChunk(final GetBaseFileChunkInterface gbfci,
			final CollabrifyListener.CollabrifySessionListener listener, final int startPosition,
			final int maxSize, final boolean startPaused, final int tries) {
		super(gbfci, listener, tries);
		Utils.printMethodName(TAG);
		this.gbfci = gbfci;
		startPos = startPosition;
		this.startPaused = startPaused;
		this.maxSize = maxSize;
		len = Math.min(maxSize - startPos, CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE);
		this.listener = listener;
	}

	private AsyncGetBaseFileChunk(final GetBaseFileChunkInterface gbfci,
			final CollabrifyListener.CollabrifySessionListener listener, final int startPosition,
			final int maxSize, final boolean startPaused,
			final long sessionId, final String sessionPassword,
			final long participantId, final int tries) {
		super(gbfci, listener, sessionId, sessionPassword, participantId, tries);
		Utils.printMethodName(TAG);
		this.gbfci = gbfci;
		startPos = startPosition;
		this.startPaused = startPaused;
		this.maxSize = maxSize;
		len = Math.min(maxSize - startPos, CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE);
		this.listener = listener;
	}

	@Override
	protected void doPostExecute(final HttpRequest_GetFromBaseFile request) {
		Utils.printMethodName(TAG);

		CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB response = request.getResponseObject();
		// Protobuf messages are immutable, so a rebuilt copy carries the trailing bytes in its
		// baseFileChunk field.
		response = response.toBuilder().setBaseFileChunk(chunk).build();
		// The order id is updated before the done callback, so the receiver already sees the
		// server's current position.
		gbfci.updateOrderId(response.getCurrentOrderId());
		gbfci.getBaseFileChunkDone(response, listener, maxSize, startPaused,
				sid);

	}

	@Override
	protected HttpRequest_GetFromBaseFile getRequest() {
		Utils.printMethodName(TAG);

		final CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB.Builder pb = CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB
				.newBuilder();
		pb.setAccessToken(gbfci.accessToken())
				.setAccountGmail(gbfci.accountGmail()).setLength(len)
				.setParticipantId(pid).setSessionId(sid)
				.setSessionPassword(spw).setStartPosition(startPos);
		// Passing this registers read() as the handler for the bytes after the message.
		return new HttpRequest_GetFromBaseFile(gbfci.baseURL(), pb.build(),
				true, this);
	}

	@Override
	protected void retry(final int tries) {
		Utils.printMethodName(TAG);

		// The retry asks for the same start position and length again, so a failed chunk is
		// fetched whole rather than resumed.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetBaseFileChunk(gbfci,
				listener, startPos, maxSize, startPaused, sid, spw, pid, tries),
				gbfci.getSessionExecutor());

	}

	@Override
	public void read(final InputStream stream) throws Exception {
		// ByteString.readFrom drains the stream to its end, with len used as the read buffer size
		// rather than as a byte limit.
		chunk = ByteString.readFrom(stream, len);
	}

	@Override
	protected CollabrifyException createException(final Exception e,
			final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		Utils.printMethodName(TAG);

		// The position fields let whoever handles the error rebuild the same chunk request.
		final GetBaseFileException ex = new GetBaseFileException(e, type);
		ex.startPos = startPos;
		ex.len = len;
		ex.maxSize = maxSize;
		ex.startPaused = startPaused;
		// The chunk is only set once trailing data has been read
		ex.chunk = chunk == null ? null : chunk.toByteArray();
		return ex;
	}

}
