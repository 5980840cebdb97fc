/*
 * Uploads a session's base file in chunks, one asynchronous HTTP request per chunk, where a null
 * chunk marks the end of the upload. getRequest fills the protocol-buffer header from the
 * interface's credentials and the session's id and password, and attaches the chunk as trailing
 * data. doPostExecute passes the response and the chunk back through AddToBaseFileDone.
 * createException wraps a failure in an AddToBaseFileException holding the chunk. retry rebuilds
 * the task with the same chunk, session and participant id and dispatches it on the session
 * executor.
 */
package edu.umich.imlc.collabrify.client.async;

import android.util.Log;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.AddToBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddToBaseFile;
import edu.umich.imlc.http.TrailingDataWriteCallback;

import java.io.OutputStream;

public class AsyncAddToBaseFile extends AsyncSessionTask<HttpRequest_AddToBaseFile> {
    private static final String TAG = AsyncAddToBaseFile.class.getSimpleName();

    /**
     * Bytes of one chunk, or null for the final request, which only signals completion. A null
     * value is passed unchanged to the done callback and to exceptions.
     */
    private final byte[] baseFileChunk;
    private final AddToBaseFileInterface atbfi;

    public AsyncAddToBaseFile(AddToBaseFileInterface i, byte[] baseFileChunk, int currentRetries) {
        // No listener is given to the base class, so results come back only through the interface.
        super(i, null, currentRetries);
        Utils.printMethodName(TAG);
        atbfi = i;
        this.baseFileChunk = baseFileChunk;
    }

    /**
     * Used only by retry, so a repeated upload goes to the same session and participant as the
     * attempt that failed.
     */
    private AsyncAddToBaseFile(AddToBaseFileInterface i,
                              byte[] baseFileChunk,
                              CollabrifySession session,
                              long pid,
                              int currentRetries)
    {
        super(i, null, session, pid, currentRetries);
        Utils.printMethodName(TAG);
        atbfi = i;
        this.baseFileChunk = baseFileChunk;
    }

    @Override
    protected HttpRequest_AddToBaseFile getRequest() throws AddToBaseFileException {
        Utils.printMethodName(TAG);
        CollabrifyProtocolBuffer.Request_AddToBaseFile_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddToBaseFile_PB.newBuilder();

        builder.setAccessToken(atbfi.accessToken())
            .setAccountGmail(atbfi.accountGmail())
            .setParticipantId(pid)
            .setSessionId(session.id())
            .setSessionPassword(session.password());

        // Stays null for the completion request, so that request carries no trailing data at all.
        TrailingDataWriteCallback writeCallback = null;

        if (baseFileChunk == null) {
            // Then we are done adding chunks to the base file.
            Log.d(TAG, "Base file complete");
            // A null chunk produces the complete flag with zero bytes to follow. By contrast, a
            // 4096-byte chunk produces the flag false and 4096 bytes to follow.
            builder.setFlagBaseFileComplete(true)
                .setNumberOfBytesToFollow(0);
        } else {

            builder.setFlagBaseFileComplete(false)
                .setNumberOfBytesToFollow(baseFileChunk.length);

            // Writes the chunk after the serialized header. The number of bytes written must match
            // the NumberOfBytesToFollow set just above.
            writeCallback = new TrailingDataWriteCallback() {
                @Override
                public void write(OutputStream outputStream) throws Exception {
                    outputStream.write(baseFileChunk);
                    Log.d(TAG, "wrote base file chunk of length " + baseFileChunk.length);
                }
            };
        }

        return new HttpRequest_AddToBaseFile(
                atbfi.baseURL(),
                builder.build(),
                true,
                writeCallback);
    }


    @Override
    protected void retry(int currentRetries) {
        Utils.printMethodName(TAG);
        // Returns without scheduling anything when shouldRetry refuses. Otherwise the copy keeps
        // the same chunk, so a failed completion request is retried as another completion request.
        if (!shouldRetry()) {
            return;
        }
        AsyncAddToBaseFile task = new AsyncAddToBaseFile(
                                            atbfi,
                                            baseFileChunk,
                                            session,
                                            pid,
                                            currentRetries
                                            );
        MainThreadTaskDispatcher.dispatchAsync(task, atbfi.getSessionExecutor());
    }

    @Override
    protected void doPostExecute(HttpRequest_AddToBaseFile request) {
        CollabrifyProtocolBuffer.Response_AddToBaseFile_PB addResponse = request.getResponseObject();
        // The chunk is handed back exactly as it was sent, which is null for the completion
        // request.
        atbfi.AddToBaseFileDone(addResponse, baseFileChunk, session.id());
    }

    @Override
    protected CollabrifyException createException(Exception e,
            CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
        Utils.printMethodName(TAG);
        // Keeping the chunk on the exception lets the handler resend that same piece of the base
        // file.
        AddToBaseFileException result = new AddToBaseFileException(
                                            e,
                                            exceptionType,
                                            session,
                                            baseFileChunk
                                            );
        return result;
    }

    public interface AddToBaseFileInterface extends AsyncSessionTask.SessionTaskInterface {
        void AddToBaseFileDone(CollabrifyProtocolBuffer.Response_AddToBaseFile_PB addToResponse,
                               byte[] baseFileChunk,
                               long sessionId);
    }

}
