/*
 * Moves work onto Android's main thread. dispatchAsync starts an AsyncBaseTask there, since
 * AsyncTask execution is meant to begin on the main thread, and dispatchFutureTask runs a
 * FutureTask there and waits for its result. Both run the work inline when already on the main
 * thread, and otherwise post it to a lazily created Handler bound to the main Looper.
 */
package edu.umich.imlc.collabrify.client.util;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.client.async.AsyncBaseTask;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class MainThreadTaskDispatcher {
    private static final String TAG = MainThreadTaskDispatcher.class.getSimpleName();

    private static Handler mHandler = null;

    private MainThreadTaskDispatcher() {
    }

    private static Handler mainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /**
     * Dispatches an AsyncTask to be executed on the main thread with the
     * specified executor
     * 
     * @return returns the task
     */
    public static <T extends AsyncBaseTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>>> T dispatchAsync(
            final T task, final Executor executor) {
        Utils.printMethodName(TAG);
        if (isOnMainThread()) {
            task.executeOnExecutor(executor);
        } else {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Utils.printMethodName(TAG);
                    task.executeOnExecutor(executor);
                }
            });
        }

        // Returned at once; if the start was posted, the task may not have begun yet.
        return task;
    }

    /**
     * Dispatches a FutureTask to be executed on the main thread
     */
    public static <T> T dispatchFutureTask(final FutureTask<T> task) throws InterruptedException,
            ExecutionException {
        Utils.printMethodName(TAG);
        // Running inline here is required: posting and then blocking in get would wait on the very
        // thread that has to run the task.
        if (isOnMainThread()) {
            task.run();
        } else {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Utils.printMethodName(TAG);
                    task.run();
                }
            });
        }

        // Blocks the caller until the task finishes; an exception thrown by the task surfaces as
        // ExecutionException.
        return task.get();
    }

    private static boolean isOnMainThread() {
        // myLooper is null on a thread that never prepared a Looper, which counts as not the main
        // thread.
        if (Looper.myLooper() != null && Looper.myLooper() == mainHandler().getLooper()) {
            return true;
        }
        return false;
    }

}
