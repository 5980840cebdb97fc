/*
 * Base for tasks that act on one session. It fixes at construction the session id, password and
 * participant id that subclasses put into their requests. The first constructor reads these from
 * the interface's current session, so a current session must exist at that time. The other two
 * constructors take them from the caller, which lets a retry keep addressing the original session.
 * SessionTaskInterface adds the session state and executor these tasks need.
 */
package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.util.concurrent.Executor;

public abstract class AsyncSessionTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>>
		extends AsyncBaseTask<REQUEST_OBJECT> {
	private final String TAG = AsyncSessionTask.class.getSimpleName();
	private final SessionTaskInterface sti;

	final long sid, pid;
	final String spw;
	/**
	 * The session captured at construction; null for a task built from a session id.
	 */
	final CollabrifySession session;
	
	public AsyncSessionTask(SessionTaskInterface sti_, CollabrifyListener.CollabrifyErrorListener listener_, int tries) {
		super(sti_,listener_, tries);
		sti = sti_;
		// currentSession() is dereferenced right away, so a null current session fails here with a
		// NullPointerException.
		session = sti.currentSession();
		sid = session.id();
		spw = sti.sessionPassword();
		pid = sti.participantId();
	}
	
	public AsyncSessionTask(SessionTaskInterface sti_, CollabrifyListener.CollabrifyErrorListener listener_, long sid_, String spw_, long pid_, int tries) {
		super(sti_,listener_, tries);
		sti = sti_;
		session = null;
		sid = sid_;
		spw = spw_;
		pid = pid_;
	}

	/**
	 * Lets retries carry over the original session and participant id.
	 */
	public AsyncSessionTask(SessionTaskInterface sti_, CollabrifyListener.CollabrifyErrorListener listener_, CollabrifySession session_, long pid_, int tries) {
		super(sti_,listener_, tries);
		sti = sti_;
		session = session_;
		sid = session_.id();
		// Here the password comes from the session object, not from sessionPassword() as in the
		// first constructor.
		spw = session_.password();
		pid = pid_;
	}

	/**
	 * Whether this attempt had retries left, so that a failure may start another one.
	 */
	protected boolean shouldRetry() {
		return retries > 0;
	}

	public interface SessionTaskInterface extends BaseTaskInterface {
		public CollabrifySession currentSession();
		public String sessionPassword();
		public void updateOrderId(long orderId);
		public long lastOrderId();
		public long participantId();
		public Executor getSessionExecutor();
	}
}
