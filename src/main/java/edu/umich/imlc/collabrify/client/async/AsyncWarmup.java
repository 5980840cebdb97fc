/*
 * Sends a warmup request to the server through the shared async task machinery. getRequest builds
 * an HttpRequest_Warmup from the default Request_Warmup_PB message and bti's base URL,
 * doPostExecute does nothing with the reply beyond logging, and any failure is wrapped as a
 * WarmUpException. A retry is a brand-new AsyncWarmup carrying the remaining count, handed to
 * MainThreadTaskDispatcher on bti's executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.WarmUpException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_Warmup;

/**
 * AsyncTask for warmup
 * 
 */
public class AsyncWarmup extends AsyncBaseTask<HttpRequest_Warmup> {
    static final String TAG = AsyncWarmup.class.getSimpleName();

    /**
     * Kept here as well as passed to super, so retry can rebuild an identical task.
     */
    private final AsyncBaseTask.BaseTaskInterface bti;
    private final CollabrifyListener.CollabrifyErrorListener listener;

    /**
     * Creates a new warmup AsyncTask
     * 
     * @param tries_
     *            number of retries remaining
     */
    public AsyncWarmup(AsyncBaseTask.BaseTaskInterface bti_, CollabrifyListener.CollabrifyErrorListener listener_,
            final int tries_) {
        super(bti_, listener_, tries_);
        Utils.printMethodName(TAG);
        this.bti = bti_;
        this.listener = listener_;
    }

    @Override
    protected void retry(final int retries) {
        Utils.printMethodName(TAG);
        // Builds a fresh task because an AsyncTask instance can be executed only once; the
        // dispatcher moves the start onto the main thread if needed.
        MainThreadTaskDispatcher.dispatchAsync(new AsyncWarmup(bti, listener, retries),
                bti.getExecutor());
    }

    @Override
    protected HttpRequest_Warmup getRequest() {
        Utils.printMethodName(TAG);
        final HttpRequest_Warmup request = new HttpRequest_Warmup(bti.baseURL(),
                CollabrifyProtocolBuffer.Request_Warmup_PB.getDefaultInstance(), true);
        return request;
    }

    @Override
    protected void doPostExecute(final HttpRequest_Warmup request) {
        Utils.printMethodName(TAG);
    }

    @Override
    protected CollabrifyException createException(final Exception e,
            final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
        final WarmUpException result = new WarmUpException(e, type);

        return result;
    }

}
