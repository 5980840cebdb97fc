/*
 * Looks up participant records for a list of participant ids within the session captured at
 * construction. It hands them, with that session id, to
 * GetParticipantInterface.getParticipantDone. getRequest sends the ids together with the captured
 * session id and password. retry requeues an attempt on the session executor carrying the same ids
 * and session values, and createException records which ids were asked for.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetParticipantException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetParticipant;

import java.util.List;

public class AsyncGetParticipant extends AsyncSessionTask<HttpRequest_GetParticipant> {
	private final static String TAG = AsyncGetParticipant.class.getSimpleName();
	/**
	 * The list is stored without copying and is reused by every retry and by the exception, so
	 * changes the caller makes to it after construction show up in later attempts.
	 */
	private final List<Long> participantIds;
	private final GetParticipantInterface gpi;
	private final CollabrifyListener.CollabrifySessionListener listener;

	public AsyncGetParticipant(GetParticipantInterface gpi_, CollabrifyListener.CollabrifySessionListener listener_,
			List<Long> participantIds_, int tries) {
		super(gpi_, listener_, tries);
		Utils.printMethodName(TAG);
		participantIds = participantIds_;
		gpi = gpi_;
		listener = listener_;
	}
	
	private AsyncGetParticipant(GetParticipantInterface gpi_, CollabrifyListener.CollabrifySessionListener listener_, List<Long> participantIds_,
			long sid_, String spw_, long pid_, int tries) {
		super(gpi_,listener_, sid_, spw_, pid_, tries);
		Utils.printMethodName(TAG);
		participantIds = participantIds_;
		gpi = gpi_;
		listener = listener_;
	}
	
	@Override
	protected HttpRequest_GetParticipant getRequest(){
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetParticipant_PB.Builder b = CollabrifyProtocolBuffer.Request_GetParticipant_PB.newBuilder();
		b.setAccessToken(gpi.accessToken())
		 .setAccountGmail(gpi.accountGmail())
		 .setSessionId(sid)
		 .setSessionPassword(spw);
		// No caller participant id is set on this request; the ids to look up go in the repeated
		// participant id field.
		b.addAllParticipantId(participantIds);
		HttpRequest_GetParticipant request = new HttpRequest_GetParticipant(
				gpi.baseURL(), b.build(), true);
		return request;
	}
	
	@Override
	protected void retry(int retries){
		Utils.printMethodName(TAG);
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetParticipant(gpi, listener, participantIds, sid, spw, pid, retries), gpi.getSessionExecutor());
	}
	
	@Override
	protected void doPostExecute(HttpRequest_GetParticipant request) {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Response_GetParticipant_PB getresponse = request.getResponseObject();
		// sid is the session the request was made for, which may differ from the client's current
		// session by the time the reply arrives.
		gpi.getParticipantDone(getresponse.getParticipantList(), sid);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		GetParticipantException result = new GetParticipantException(e, type);
		result.participantIds = participantIds;
		return result;
	}

	public interface GetParticipantInterface extends SessionTaskInterface {
		public void getParticipantDone(List<CollabrifyProtocolBuffer.Participant_PB> participants, long currentSessionId);
	}
}
