package edu.umich.imlc.collabrify.client.async;

import android.os.AsyncTask;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyErrorListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.util.concurrent.Executor;

/**
 * Base class for all async tasks.
 */
public abstract class AsyncBaseTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> extends AsyncTask<Void, Void, Void> {

	/**
	 * logging tag
	 */
	private static final String TAG = AsyncBaseTask.class.getSimpleName();

	/**
	 * interface used to declare the methods used to pass information from the
	 * task back to the client
	 */
	public interface BaseTaskInterface {
		void onError(CollabrifyException exception, CollabrifyErrorListener listener);
		String baseURL();
		String accessToken();
		Executor getExecutor();
		String displayName();
		String accountGmail();
		String gmail();
		void setPending(boolean pending);
	}

	/**
	 * the task interface
	 */
	private final BaseTaskInterface bti;

	/**
	 * retries left in case of an IO error
	 */
	final int retries;
	/**
	 * request instance used to communicate with the server
	 */
	private REQUEST_OBJECT request;

	/**
	 * stores an error (thrown from the request instance).
	 */
	private CollabrifyException error = null;

	/**
	 * set once this task has handed its work on to a retry
	 */
	private boolean retried = false;

	private final CollabrifyErrorListener listener;

	AsyncBaseTask(BaseTaskInterface bti, CollabrifyErrorListener listener, int tries) {
		Utils.printMethodName(TAG);
		this.retries = tries;
		this.bti = bti;
		this.listener = listener;
	}

	/**
	 * executes the HTTP call.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		Utils.printMethodName(TAG);
		
		/*
		 * Pre-execution: back off exponentially when fewer retries are left
		 */
		if (2 - retries > 0) {
			try {
				// Back off before a retried attempt: 2 retries left means no wait, 1 waits 2 s and
				// 0 waits 4 s.
				Thread.sleep((long) Math.pow(2, 2 - retries) * 1000);
			} catch (InterruptedException e) {
				// Restore the interrupt flag so doErrorChecking sees it and starts no further
				// retry.
				Thread.currentThread().interrupt();
			}
		}
		

		try {
			request = getRequest();
			request.execute();
		}
		// Collabrify thrown exceptions:
		catch (CollabrifyException e) {
			System.out.println(e);
			error = e;
		}
		// global exception handler
		catch (Exception e) {
			System.out.println(e);
			// Any other failure is wrapped as a client-side error.
			error = createException(e,
					CollabrifyExceptionType_PB.CLIENT_SIDE_ERROR);
		}

		/*
		 * Post-execution:
		 */

		if (doErrorChecking()) {
			// A task whose retry carries on has not terminated.
			if (!retried) onTerminatingDueToError();
			return null;
		}

		try {
			doPostExecute(request);
		} catch (Exception e) {
			System.out.println(e);
			// Failures while handling a successful response are reported as general errors.
			bti.onError(createException(e,
					CollabrifyExceptionType_PB.GENERAL_ERROR), listener);
		} finally {
			// Cleanup runs even if doPostExecute throws, but not when the task ends on an error.
			doCleanup();
		}

		return null;
	}

	protected boolean doErrorChecking() {
		Utils.printMethodName(TAG);
		
		CollabrifyException exception = getException();
		if (exception != null) {

			switch (exception.exceptionType()) {
			case IO_EXCEPTION:
				// IO errors start a new task with one retry fewer; once none are left, they fall
				// through and are reported.
				if (retries > 0) {
					// An interrupted thread ends without retrying and without reporting the error.
					if (!Thread.currentThread().isInterrupted()) {
						retry(retries - 1);
						retried = true;
					}
					return true;
				}
				break;
			// This type ends the task silently, without calling onError.
			case NO_EVENT_WITH_ORDER_ID:
				return true;
			default:
				break;
			}
			bti.onError(exception, listener);
			return true;

		}
		return false;

	}

	protected CollabrifyException getException() {
		Utils.printMethodName(TAG);
		
		// A stored error takes precedence, so request is not read when getRequest threw before
		// assigning it.
		return (error != null) ? error : (request.getSuccessFlag() ? null
				: createException(request.getException(),
						request.getExceptionType()));
	}

	protected abstract CollabrifyException createException(Exception e,
			CollabrifyExceptionType_PB type);

	protected abstract REQUEST_OBJECT getRequest() throws Exception;

	protected abstract void retry(int retries);

	protected abstract void doPostExecute(REQUEST_OBJECT request);
	
	protected void onTerminatingDueToError() {
	};

	protected void doCleanup() {
	};

	@Override
	protected void onPostExecute(Void result) {
		Utils.printMethodName(TAG);
		
	}

}
