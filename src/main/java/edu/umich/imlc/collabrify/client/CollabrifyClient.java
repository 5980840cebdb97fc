package edu.umich.imlc.collabrify.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyNotification_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_AddParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_EndSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_OnChannelConnected_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_RemoveParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Participant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddToBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_ListSessions_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Session_PB;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyBroadcastListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyCreateSessionListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyErrorListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyJoinSessionListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyLeaveSessionListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifyListSessionsListener;
import edu.umich.imlc.collabrify.client.CollabrifyListener.CollabrifySessionListener;
import edu.umich.imlc.collabrify.client.async.AsyncAddEvent;
import edu.umich.imlc.collabrify.client.async.AsyncAddEvent.AddEventInterface;
import edu.umich.imlc.collabrify.client.async.AsyncAddToBaseFile;
import edu.umich.imlc.collabrify.client.async.AsyncAddToBaseFile.AddToBaseFileInterface;
import edu.umich.imlc.collabrify.client.async.AsyncBaseTask.BaseTaskInterface;
import edu.umich.imlc.collabrify.client.async.AsyncConnectTask;
import edu.umich.imlc.collabrify.client.async.AsyncConnectTask.ConnectInterface;
import edu.umich.imlc.collabrify.client.async.AsyncCreateSession;
import edu.umich.imlc.collabrify.client.async.AsyncCreateSessionWithBase;
import edu.umich.imlc.collabrify.client.async.AsyncEndSession;
import edu.umich.imlc.collabrify.client.async.AsyncGetBaseFileChunk;
import edu.umich.imlc.collabrify.client.async.AsyncGetBaseFileChunk.GetBaseFileChunkInterface;
import edu.umich.imlc.collabrify.client.async.AsyncGetEvent;
import edu.umich.imlc.collabrify.client.async.AsyncGetEvent.GetEventInterface;
import edu.umich.imlc.collabrify.client.async.AsyncGetParticipant;
import edu.umich.imlc.collabrify.client.async.AsyncGetParticipant.GetParticipantInterface;
import edu.umich.imlc.collabrify.client.async.AsyncGetSession.GetSessionInterface;
import edu.umich.imlc.collabrify.client.async.AsyncGetSessionList;
import edu.umich.imlc.collabrify.client.async.AsyncGetSessionList.GetSessionListInterface;
import edu.umich.imlc.collabrify.client.async.AsyncJoinSession;
import edu.umich.imlc.collabrify.client.async.AsyncLeaveSession;
import edu.umich.imlc.collabrify.client.async.AsyncLeaveSession.LeaveInterface;
import edu.umich.imlc.collabrify.client.async.AsyncPreventFurtherJoin;
import edu.umich.imlc.collabrify.client.async.AsyncWarmup;
import edu.umich.imlc.collabrify.client.exceptions.AddToBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyUnrecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.collabrify.client.exceptions.GetBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.exceptions.PreventFurtherJoinException;
import edu.umich.imlc.collabrify.client.util.ChannelAPI;
import edu.umich.imlc.collabrify.client.util.ChannelAPI.ChannelAPIEventListener;
import edu.umich.imlc.collabrify.client.util.CollabrifyEventQueueManager;
import edu.umich.imlc.collabrify.client.util.CollabrifyEventQueueManager.EventQueueInterface;
import edu.umich.imlc.collabrify.client.util.CollabrifySessionLogger;
import edu.umich.imlc.collabrify.client.util.CollabrifySessionLoggerImpl;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.client.util.SerialExecutor;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Collabrify client.
 * 
 * After construction, an instance of this class should be stored and reused.
 */
public class CollabrifyClient {
    
    /**
     * Retry count passed to every async request this client dispatches.
     */
    public final static int REQUEST_RETRIES = 2; 
    
    /**
     * 2 MiB, which is 2,097,152 bytes: the largest base file chunk read from the upload stream at
     * once.
     */
    public static final int MAX_BASE_FILE_CHUNK_SIZE = 2*1024*1024;
    
    static final String TAG = CollabrifyClient.class.getSimpleName();
    private static final String BASE_URL = "https://collabrify-cloud.appspot.com";
    /**
     * The system property that points the requests and the channel at another server.
     */
    public static final String BASE_URL_PROPERTY = "collabrify.baseUrl";
    /**
     * Event fetches, session-scoped requests, and connect, list, or warmup requests each go
     * through their own executor. reset() resets only the first two.
     */
    private final SerialExecutor eventsExecutor = new SerialExecutor("GetEvent");
    private final SerialExecutor sessionExecutor = new SerialExecutor("Session");
    private final SerialExecutor collabrifyExecutor = new SerialExecutor("Collabrify");
    private final Context mContext;
    private final String accountGmail;
    private final String gmail;
    private final String displayName;
    private final String accessToken;
    private final boolean getLatest;
    private final CollabrifyEventQueueManager eventQueue;
    private final ChannelAPI channelApi;
    
    private CollabrifyListener.CollabrifySessionListener sessionListener = null;
    /**
     * true from a successful create or join until reset().
     */
    private final AtomicBoolean joined = new AtomicBoolean(false); 
    /**
     * Guards against a second create, join, or leave starting while one is in flight.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false); 
    /**
     * -1 means no event has been retrieved yet in this session.
     */
    private final AtomicLong lastOrderId = new AtomicLong(-1);
    private final AtomicInteger sridCounter = new AtomicInteger(1);
    /**
     * Srids broadcast by this client whose events have not yet been processed or failed.
     */
    private final Set<Integer> sridSet = new HashSet<Integer>();
    /**
     * Maps a server order id to the srid of this client's own broadcast. Filled in addEventDone
     * and consumed in processEvent.
     */
    private final Map<Long, Integer> oidMap = new HashMap<Long, Integer>();
    /**
     * Starts with no permits. addEventDone releases one for each recorded add response, and
     * processEvent takes one for each event authored by this participant. reset() drains any left
     * over so they do not carry into the next session.
     */
    private final Semaphore pendingEventsSemaphore = new Semaphore(0);
    
    private volatile String sessionPassword;
    private volatile long participantId;
    private volatile String notificationId;
    private volatile CollabrifySession currentSession;
    private BufferedInputStream baseFileInputStream;
    private BufferedOutputStream baseFileOutputStream;
    private File tempBaseFile;
    /**
     * Subtracted from the local clock in processEvent when computing an event's age.
     */
    private long timeAdjustmentValue = 0;
    private CollabrifySessionLogger sessionLogger;
    private boolean log = false;
    private AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> connectSessionTask;
    
    
    private CollabrifyClient(Context context, String gmail, String displayName, String accountGmail, String accessToken, boolean getLatest, ChannelAPI channelApi) {
        Utils.printMethodName(TAG);
        this.mContext = context;
        this.gmail = gmail;
        this.displayName = displayName;
        this.accountGmail = accountGmail;
        this.accessToken = accessToken;
        this.getLatest = getLatest;
        // Field initializers run before the constructor body in textual order, so cci and
        // channelListener are already assigned when they are used here, even though they are
        // declared further down.
        this.eventQueue = new CollabrifyEventQueueManager(cci);
        this.channelApi = channelApi;
        this.channelApi.addListener(channelListener);
        
    }
    
    /**
     * Construct a new client instance. Should be called only once per Activity.
     * @param context the context in which the client is created
     * @param gmail the user's gmail
     * @param displayName the user's display name
     * @param accountGmail the user's gmail
     * @param accessToken the user's access token, obtained from GoogleAuthUtil.getToken
     * @param getLatest if true, events only from event after join/create will be processed
     * @return a new client instance
     * @throws InterruptedException 
     *  if an interrupt occurs while attempting to connect to the Collabrify cloud
     * @throws ExecutionException 
     *  if an error occurs while attempting to connect to the Collabrify cloud
     */
    public final static CollabrifyClient newClient(Context context, String gmail, String displayName, String accountGmail, String accessToken, boolean getLatest) throws InterruptedException, ExecutionException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(gmail), "%s can't be null or empty", "Gmail");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(displayName), "%s can't be null or empty", "Display name");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(accountGmail), "%s can't be null or empty", "Account Gmail");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(accessToken), "%s can't be null or empty", "Access Token");
        Preconditions.checkNotNull(context, "%s can't be null", "Context");
        // The application context is used, not the passed one, for both the channel and the
        // client.
        ChannelAPI channelApi = ChannelAPI.newInstance(context.getApplicationContext());
        CollabrifyClient result = new CollabrifyClient(context.getApplicationContext(), gmail, displayName, accountGmail, accessToken, getLatest, channelApi);
        
        // The warmup is dispatched asynchronously, so this returns without waiting for it.
        result.doWarmup();
        return result;
    }
    
    /**
     * Returns the user's access token
     * @return the user's access token
     */
    public String accessToken() {
        return this.accessToken;
    }
    
    /**
     * Returns the user's Gmail
     * @return the user's Gmail
     */
    public String accountGmail() {
        return this.accountGmail;
    }
    
    /**
     * Broadcasts an event to the other session participants. An event is something you construct in order to communicate the actions you want the other participants to 
     * take. It is an object consisting of your message, and can be optionally associated with a type, which allows you to categorize events and make it easier for you 
     * to process them.
     * This is an asynchronous call 
     * @param payload the associated event payload
     * @param listener an optional event listener which will be notified when the event is successfully added.
     * onBroadcastDone(CollabrifyEvent) will be received, with the event's order id and submission registration id (the one this call returns),
     * when this event is successfully broadcasted.
     * onError(Exception) will receive details if the event cannot be broadcasted.
     * @return the submission registration ID for this event; this can be used to identify when the event is broadcasted
     * @throws CollabrifyException 
     *  if something happens and the event cannot be broadcasted
     */
    public synchronized int broadcast(byte[] payload, String eventType, CollabrifyListener.CollabrifyBroadcastListener listener) throws CollabrifyException {
        // Synchronized so that srid allocation and insertion into sridSet happen together with
        // respect to other broadcasts.
        Utils.printMethodName(TAG);
        connectivityCheck();
        if (!inSession()) throw new BroadcastException("not in a session");
        if (currentSession.sessionEnded()) throw new BroadcastException("Session already ended");
        
        // The first broadcast after a reset returns 1.
        int regId = sridCounter.getAndIncrement();
        // Recorded before dispatch, so hasPendingEvents stays true until the event comes back
        // through processEvent or a BroadcastException removes it.
        sridSet.add(regId);
        MainThreadTaskDispatcher.dispatchAsync(new AsyncAddEvent(cci, listener, payload, eventType, regId, REQUEST_RETRIES), sessionExecutor);
        return regId;
    }
    
    /**
     * Creates a session with the given information. When this call is completed successfully, the event processing loop will be started, and you will start receiving
     * events from other participants.
     * When a session is created, you are also automatically joined to the session.
     * This is an asynchronous call
     * @param sessionName the name of the session
     * @param tags a list of extra strings associated with this session. Currently, all of them must match when doing a session list query.
     * @param sessionPassword if this string is not empty or null, then any joins to this session must have sessionPassword field match
     * @param participantLimit the maximum number of participants who can be in this session
     * @param createSessionListener an optional session listener which will be notified when the session is created successfully.
     * onSessionCreated(CollabrifySession) will be received whenever your session has been successfully created
     * onError(Exception) will receive details if an exception prevents your session from being created
     * @param sessionListener a session listener which will be notified for all events relating to starting and maintaining the session
     * @throws CollabrifyException 
     *  Most likely, the exception occurred due to the client (this instance of CollabrifyClient) already being in a session or in the process of joining a session.
     * If the exception is a ConnectException, then the exception occurred while connecting to the Collabrify Cloud
     */
    public void createSession(String sessionName, List<String> tags, String sessionPassword, int participantLimit, CollabrifyCreateSessionListener createSessionListener,
            CollabrifySessionListener sessionListener) throws ConnectException, CollabrifyException {
        createSession(sessionName, tags, sessionPassword, participantLimit, false, createSessionListener, sessionListener);
    }
    
    /**
     * Creates a session with the given information. When this call is completed successfully, the event processing loop will be started, and you will start receiving
     * events from other participants.
     * When a session is created, you are also automatically joined to the session.
     * This is an asynchronous call
     * @param sessionName the name of the session
     * @param tags a list of extra strings associated with this session. Currently, all of them must match when doing a session list query.
     * @param sessionPassword if this string is not empty or null, then any joins to this session must have sessionPassword field match
     * @param participantLimit the maximum number of participants who can be in this session
     * @param startPaused have Collabrify start receiving events but don't process them until sessionListener's synonymous event processing method is called.
     * @param createSessionListener an optional session listener which will be notified when the session is created successfully.
     * onSessionCreated(CollabrifySession) will be received whenever your session has been successfully created
     * onError(Exception) will receive details if an exception prevents your session from being created
     * @param sessionListener a session listener which will be notified for all events relating to starting and maintaining the session
     * @throws CollabrifyException 
     *  Most likely, the exception occurred due to the client (this instance of CollabrifyClient) already being in a session or in the process of joining a session.
     * If the exception is a ConnectException, then the exception occurred while connecting to the Collabrify Cloud
     */
    public void createSession(String sessionName, List<String> tags, String sessionPassword, int participantLimit, boolean startPaused,
            CollabrifyCreateSessionListener createSessionListener, CollabrifySessionListener sessionListener) throws ConnectException, CollabrifyException {
        Utils.printMethodName(TAG);
        
        // Zero is accepted. Negative limits throw IllegalArgumentException.
        Preconditions.checkArgument(participantLimit >= 0, "invalid participant limit");
        preConnectCheck();
        
        // Stored before dispatch because the Done callbacks and channel notifications read this
        // field.
        this.sessionListener = sessionListener;
        
        connectSessionTask = new AsyncCreateSession(cci, createSessionListener, sessionName, sessionPassword, participantLimit, tags, startPaused, REQUEST_RETRIES);
        MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, collabrifyExecutor);   
    }
    
    /**
     * Enables the CollabrifyClient to instantiate CollabrifyLoggers, which will allow the user to create an identical record of the session that can be replayed at
     * a later time.
     * @param shouldLog whether Collabrify should keep a log of the session or not.
     */
    public void setLogEnabled(boolean shouldLog) {
        this.log = shouldLog;
    }
    public void createSessionWithBase(String sessionName, List<String> tags, String sessionPassword, int participantLimit, InputStream baseFileInputStream,
            CollabrifyCreateSessionListener createSessionListener, CollabrifySessionListener sessionListener) throws ConnectException, CollabrifyException {
        Utils.printMethodName(TAG);
        createSessionWithBase(sessionName, tags, sessionPassword, participantLimit, baseFileInputStream, false, createSessionListener, sessionListener);
    }
    
    /**
     * Creates a session with the given name, which includes the base file. You are automatically joined to the session, and Collabrify will start retrieving 
     * events from the other participants.
     * The first chunk of the base file is read from the InputStream before this method returns; the rest is read as the upload proceeds.
     * @param sessionName the name of the session
     * @param tags a list of extra strings associated with this session. Currently, all of them must match when doing a session list query.
     * @param sessionPassword if this string is not empty or null, then any joins to this session must have sessionPassword field match
     * @param participantLimit the maximum number of participants who can be in this session
     * @param baseFileInputStream the stream you wish to use as the base file.
     * @param startPaused have Collabrify start receiving events but don't process them until sessionListener's synonymous event processing method is called.
     * @param createSessionListener an optional session listener which will be notified when the session is created successfully.
     * onSessionCreated(CollabrifySession) will be received whenever your session has been successfully created
     * onError(Exception) will receive details if an exception prevents your session from being created
     * @param sessionListener a session listener which will be notified for all events relating to starting and maintaining the session
     * @throws CollabrifyException 
     *  Most likely, the exception occurred due to the client (this instance of CollabrifyClient) already being in a session or in the process of joining a session.
     * If the exception is a ConnectException, then the exception occurred while reading the initial base file chunk
     */
    public void createSessionWithBase(String sessionName, List<String> tags, String sessionPassword, int participantLimit, InputStream baseFileInputStream, 
            boolean startPaused, CollabrifyCreateSessionListener createSessionListener, CollabrifySessionListener sessionListener) throws ConnectException, 
            CollabrifyException {
        Utils.printMethodName(TAG);
        
        Preconditions.checkArgument(participantLimit >= 0, "invalid participant limit");
        
        preConnectCheck();
        
        // All later chunks come through this buffered wrapper of the caller's stream.
        this.baseFileInputStream = new BufferedInputStream(baseFileInputStream);
        
        this.sessionListener = sessionListener;
        
        try {
            // The first chunk is read synchronously here, up to 2 MiB, before the task is
            // dispatched. An IOException from that read is rethrown as ConnectException.
            connectSessionTask = new AsyncCreateSessionWithBase(cci, createSessionListener, sessionName, sessionPassword, participantLimit, readBaseFileChunk(), tags, startPaused, REQUEST_RETRIES);
            MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, collabrifyExecutor);   
            
        } catch (IOException e) {
            pending.set(false);
            throw new ConnectException("Error reading initial basefile chunk", e);
        }
    }
    
    /**
     * Returns the last orderId pulled from the server. Compare with the current session's currentOrderId() to see how far your event retrieval loop is from
     * the end of a session.
     * @return the last event's orderId that you have retrieved from the Collabrify cloud
     */
    public long currentSessionLastRetrievedOrderId() {
        return lastOrderId.get();
    }
    
    /**
     * Get the participant ID of the current user. This is an id that can be used relative to the session. I.e. if user with gmail x started a new CollabrifyClient and 
     * joined multiple sessions, he would have 1 possible gmailId but unique participant IDs for different sessions.
     * @return the participant ID of the current user
     */
    public long currentSessionParticipantId() {
        return participantId;
    }
    
    /**
     * Get the display name of the current user.
     * @return the display name of the current user
     */
    public String displayName() {
        return displayName;
    }
    
    /**
     * Get the gmail of the current user.
     * @return the gmail of the current user
     */
    public String gmail() {
        return gmail;
    }
    
    /**
     * Returns whether any events broadcast by this client have not been received back and processed yet.
     * 
     * @return whether there are any added events that have not been processed yet
     */
    public boolean hasPendingEvents() {
        // Non-empty sridSet while joined means some broadcasts have not yet come back as processed
        // events.
        return (inSession() && (sridSet != null && !sridSet.isEmpty()));
    }

    /**
     * Returns whether the given CollabrifyClient is in a session
     * @return true if user has joined a session, false otherwise. 
     */
    public boolean inSession() {
        Utils.printMethodName(TAG);
        return joined.get();
    }
    
    /**
     * Attempts to join the session described by sessionId.
     * @param sessionId the id of the session
     * @param sessionPassword if this string is not empty or null, then any joins to this session must have sessionPassword field match the one given during creation
     * @param joinSessionListener an optional session listener which will be notified when the session is joined successfully.
     * onSessionJoined(CollabrifySession) will receive notification if the user joins the session
     * onError(Exception) will receive details if an exception prevents the user from joining the session
     * @param sessionListener a session listener which will be notified for all events relating to starting and maintaining the session
     * @throws CollabrifyException 
     *  Most likely, the exception occurred due to the client (this instance of CollabrifyClient) already being in a session or in the process of joining a session.
     * If the exception is a ConnectException, then the exception occurred while connecting to the Collabrify Cloud
     */
    public void joinSession(long sessionId, String sessionPassword, CollabrifyJoinSessionListener joinSessionListener, CollabrifySessionListener sessionListener) 
            throws ConnectException, CollabrifyException {
        Utils.printMethodName(TAG);
        joinSession(sessionId, sessionPassword, false, joinSessionListener, sessionListener);
        
    }
    
    /**
     * Attempts to join the session described by sessionId.
     * @param sessionId the id of the session
     * @param sessionPassword if this string is not empty or null, then any joins to this session must have sessionPassword field match the one given during creation
     * @param startPaused have Collabrify start receiving events but don't process them until sessionListener's synonymous event processing method is called.
     * @param joinSessionListener an optional session listener which will be notified when the session is joined successfully.
     * onSessionJoined(CollabrifySession) will receive notification if the user joins the session
     * onError(Exception) will receive details if an exception prevents the user from joining the session
     * @param sessionListener a session listener which will be notified for all events relating to starting and maintaining the session
     * @throws CollabrifyException 
     *  Most likely, the exception occurred due to the client (this instance of CollabrifyClient) already being in a session or in the process of joining a session.
     * If the exception is a ConnectException, then the exception occurred while connecting to the Collabrify Cloud
     */
    public void joinSession(long sessionId, String sessionPassword, boolean startPaused, CollabrifyJoinSessionListener joinSessionListener, 
            CollabrifySessionListener sessionListener) throws ConnectException, CollabrifyException {
        Utils.printMethodName(TAG);
        
        preConnectCheck();
        this.sessionListener = sessionListener;
        
        connectSessionTask = new AsyncJoinSession(cci, joinSessionListener, sessionId, sessionPassword, startPaused, REQUEST_RETRIES);
        MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, collabrifyExecutor);   
    }
        
    /**
     * Attempts to leave the current session. This is an asynchronous method; in order to find the result from this method call, you must implement a listener.
     * Does nothing if the client has not joined a session.
     * @param deleteSession if true, then the session will also be deleted. Note that the user must be the session owner.
     * @param sessionListener a base session listener which will be notified if the user leaves the session.
     * onDisconnect() will receive notification when the user succesfully leaves the session.
     * onError(Exception) will receive details if an exception prevents the user from leaving the session
     * @throws CollabrifyException 
     *  if an exception is thrown before any network communication occurs. Most likely, the exception occurred due to there not being an internet connection,
     * the client already joining/creating/leaving a session, or not being the session owner when trying to delete the session.
     */
    public void leaveSession(boolean deleteSession, CollabrifyLeaveSessionListener sessionListener) throws LeaveException, CollabrifyException {
        Utils.printMethodName(TAG);
        
        connectivityCheck();
        
        // Connectivity is checked first, so an offline client throws even when not in a session.
        // Otherwise this returns silently when not joined.
        if (!joined.get()) return;
        // Only the participant whose id matches the session owner may end the session.
        if (deleteSession && currentSession.owner().getId() != participantId) {
            throw new LeaveException("Cannot delete session if you're not the owner");
        }
        // pending is claimed only after the ownership check passes, so a rejected delete leaves it
        // unchanged.
        if (!pending.compareAndSet(false, true)) {
            throw new LeaveException("Already in the process of joining/creating/leaving a session.");
        }
        
        if (deleteSession) {
            MainThreadTaskDispatcher.dispatchAsync(new AsyncEndSession(cci, sessionListener, REQUEST_RETRIES), sessionExecutor);
        }
        else {
            MainThreadTaskDispatcher.dispatchAsync(new AsyncLeaveSession(cci, sessionListener, REQUEST_RETRIES), sessionExecutor);
        }
    }
           
    /**
     * Returns whether the event retrieval loop is set to only gather new events from the server. If false, then it will attempt to go through the entire event history.
     * Setting this to true will enable a "fresh" start, where the user will only receive events that arrive after his joining/creating of the session. Otherwise, the
     * user will receive events as soon as possible.
     * Keep in mind events will still be processed as soon as possible so long as there are some left in the queue to process.
     * @return true if the client will only retrieve new events
     */
    public boolean onlyGetLatestEvent() {
        return getLatest;
    }
    
    /**
     * Pauses the event loop.
     */
    public void pauseEvents() {
        Utils.printMethodName(TAG);
        // This stops delivery of queued events and pauses the fetch executor. Events already
        // fetched stay queued until resumeEvents.
        eventQueue.stopProcessingEvents();
        eventsExecutor.pause();
    }
    
    /**
     * If the given CollabrifyClient is part of a session, call will prevent further joins of that session.
     * Blocks until the request has completed.
     * @throws InterruptedException 
     *  if an interrupt occurs while waiting for the request to complete
     * @throws CollabrifyException 
     *  if not in a session, not the session owner, or an error occurs while communicating with the Collabrify cloud.
     * @throws ExecutionException
     *  If the error occured while attempting to communicate with a remote server
     */
    public void preventFurtherJoins() throws InterruptedException, CollabrifyException, ExecutionException {
        Utils.printMethodName(TAG);
        if (!inSession()) throw new PreventFurtherJoinException("not in session");
        if (currentSession().owner().getId() != currentSessionParticipantId()) throw new PreventFurtherJoinException("Not Owner");
        
        // The task's errors are captured here instead of being routed to cci, so they can be
        // thrown on the calling thread after the task finishes.
        class CollabrifyExceptionHolder {
            CollabrifyException e = null;
        }
        final CollabrifyExceptionHolder holder = new CollabrifyExceptionHolder();
        
        // Every method delegates to cci except onError, which only records the exception. This
        // means a failure here neither resets the client nor notifies a listener.
        AsyncPreventFurtherJoin apfj = new AsyncPreventFurtherJoin(new AsyncPreventFurtherJoin.PreventFurtherJoinInterface() {
            
            @Override
            public void setPending(boolean pend) {
                cci.setPending(pend);
            }
            
            @Override
            public long participantId() {
                return cci.participantId();
            }
            
            @Override
            public String gmail() {
                return cci.gmail();
            }
            
            @Override
            public String displayName() {
                return cci.displayName();
            }
            
            @Override
            public String baseURL() {
                return cci.baseURL();
            }
            
            @Override
            public String accountGmail() {
                return cci.accountGmail();
            }
            
            @Override
            public String accessToken() {
                return cci.accessToken();
            }
            
            @Override
            public void updateOrderId(long newOrderId) {
                cci.updateOrderId(newOrderId);
            }
            
            @Override
            public String sessionPassword() {
                return cci.sessionPassword();
            }
            
            @Override
            public long lastOrderId() {
                return cci.lastOrderId();
            }
            
            @Override
            public CollabrifySession currentSession() {
                return cci.currentSession();
            }
            
            @Override
            public void onError(CollabrifyException e, CollabrifyErrorListener listener) {
                holder.e = e;
            }
            
            @Override
            public Executor getExecutor() {
                return collabrifyExecutor;
            }
            
            @Override
            public Executor getSessionExecutor() {
                return sessionExecutor;
            }
            
            // Nothing to do on success; the method returns once get() completes.
            @Override
            public void preventFurtherJoinDone(long sessionId) { }
        }, 
        sessionListener,
        REQUEST_RETRIES);
        
        MainThreadTaskDispatcher.dispatchAsync(apfj, sessionExecutor);
        // Blocks the calling thread until the task finishes, then rethrows any recorded error.
        apfj.get();
        
        if (holder.e != null) throw holder.e;
    }
    
    /**
     * Attempts to retrieve a list of sessions which match the given tags. <br>
     * @param tags an array of extra strings which can be used to filter the results of the session list
     * @param sessionListener a session listener which will be notified when the session list is retrieved successfully.
     * onReceiveSessionList(List<CollabrifySession>) will receive the list of sessions
     * onError(Exception) will receive details of the exception if it prevents the retrieval of the session list
     * @throws CollabrifyException 
     *  if an exception is thrown before any network communication occurs, i.e. there is no internet connection.
     */
    public void requestSessionList(List<String> tags, CollabrifyListSessionsListener sessionListener) throws CollabrifyException {
        Utils.printMethodName(TAG);
        connectivityCheck();
        
        MainThreadTaskDispatcher.dispatchAsync(new AsyncGetSessionList(cci, sessionListener, tags, REQUEST_RETRIES), collabrifyExecutor);
    }
    
    /**
     * Resumes the event loop.
     */
    public void resumeEvents() {
        Utils.printMethodName(TAG);
        eventQueue.resumeProcessingEvents();
        eventsExecutor.resume();
    }
    
    /**
     * Retrieves information about the current session, if one exists. <br>
     * Note that even if one does exist, it may not necessarily be populated with current information, as updates are done asynchronously.
     * @return CollabrifySession of current session, or null if not in a session.
     */
    public CollabrifySession currentSession() {
        // Returns null when not joined, even if the field still holds a session.
        if (inSession()) return currentSession;
        return null;
    }
    
    /**
     * Each call queues one AsyncGetEvent on eventsExecutor and does nothing when not joined. It is
     * triggered by add responses, ADD_EVENT notifications, moreEvent, and joins or downloads that
     * find existing events.
     */
    private synchronized void getEvent() {
        Utils.printMethodName(TAG);
        if (!joined.get()) return;
        
        MainThreadTaskDispatcher.dispatchAsync(new AsyncGetEvent(cci, sessionListener, getLatest, REQUEST_RETRIES), eventsExecutor);
    }
    
    private void connectivityCheck() throws CollabrifyException {
        Utils.printMethodName(TAG);
        if (!isOnline()) throw new CollabrifyRecoverableException("No internet connection");
    }
    
    private void preConnectCheck() throws CollabrifyException {
        Utils.printMethodName(TAG);
        connectivityCheck();
                
        // joined is checked before pending is claimed, so a rejected call does not leave pending
        // set. Once claimed, pending is cleared by a Done callback, by a task through setPending,
        // or by reset().
        if (joined.get()) throw new CollabrifyRecoverableException("Already in a session");
        if (!pending.compareAndSet(false, true)) {
            throw new CollabrifyRecoverableException("Already in the process of joining/creating/leaving a session.");
        }
    }
    
    /**
     * The server that requests and the channel reach: the system property BASE_URL_PROPERTY when
     * it is set, otherwise the Collabrify cloud.
     */
    public static String baseURL() {
        return System.getProperty(BASE_URL_PROPERTY, BASE_URL);
    }

    private boolean isOnline() {
        Utils.printMethodName(TAG);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * When logging is off or the real logger fails to open, a no-op logger is returned.
     * sessionLogger is then non-null while joined, and callers need not check the log flag.
     */
    private CollabrifySessionLogger instantiateSessionLogger() {
        if (log) {
            try {
                return new CollabrifySessionLoggerImpl(currentSession, sessionPassword, cci, mContext);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return new CollabrifySessionLogger() {
            @Override
            public void cleanup() { }
            
            @Override
            public void logBaseFile(File baseFile) { }
            @Override
            public void logEvent(CollabrifyProtocolBuffer.CollabrifyEvent_PB event) { }
            @Override
            public void logLeaveSession() { }
            @Override
            public void logSessionError(Exception e) { }
        };
    }
    
    private byte[] readBaseFileChunk() throws IOException {
        // A full 2,097,152-byte buffer is allocated on every call, even for the final short chunk.
        byte[] chunk = new byte[MAX_BASE_FILE_CHUNK_SIZE];
        
        // A single read may return fewer bytes than requested before the end of the stream. A
        // shorter chunk is trimmed, and -1 yields null as the end signal. Example: a 5 MiB stream
        // usually gives 2 MiB, 2 MiB, 1 MiB, then null.
        int read = baseFileInputStream.read(chunk, 0, MAX_BASE_FILE_CHUNK_SIZE);
        if (read == -1) return null;
        if (read < MAX_BASE_FILE_CHUNK_SIZE) chunk = Arrays.copyOf(chunk, read);
        
        return chunk;
    }

    /**
     * This tears down the channel, queue, and per-session executors, then clears session state.
     * joined and pending are cleared last, so the client is not reported free before cleanup.
     * collabrifyExecutor is not reset, so warmup, list, and connect tasks continue.
     */
    private synchronized void reset() {
        Utils.printMethodName(TAG);
        
        channelApi.close();
        eventQueue.reset();
        eventsExecutor.reset();
        sessionExecutor.reset();
        
        sessionPassword = null;
        lastOrderId.set(-1);
        sridCounter.set(1);
        sridSet.clear();
        oidMap.clear();
        pendingEventsSemaphore.drainPermits();
        currentSession = null;
        timeAdjustmentValue = 0;
        
        baseFileInputStream = null;
        try {
            if (baseFileOutputStream != null) baseFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        baseFileOutputStream = null;
        // The temp base file in the cache dir is closed and deleted whenever a session ends or
        // fails unrecoverably.
        if (tempBaseFile != null && tempBaseFile.exists()) tempBaseFile.delete();
        tempBaseFile = null;
        sessionLogger = null;
        
        joined.set(false);
        pending.set(false);
    }
    
    private final CollabrifyClientInterface cci = new CollabrifyClientInterface() {

        @Override
        public String sessionPassword() {
            return sessionPassword;
        }

        @Override
        public long participantId() {
            return participantId;
        }

        @Override
        public void onError(CollabrifyException e, CollabrifyErrorListener listener) {
            if (sessionLogger != null) sessionLogger.logSessionError(e);
            // An unrecoverable error clears all session state before the listener is told.
            if (e instanceof CollabrifyUnrecoverableException) reset(); 
            // A failed broadcast will never come back as an event. Its srid is removed so
            // hasPendingEvents does not stay true for it.
            if (e instanceof BroadcastException) sridSet.remove(((BroadcastException) e).submissionRegistrationId);
            if (listener != null) listener.onError(e);
        }

        @Override
        public CollabrifySession currentSession() {
            return currentSession;
        }

        @Override
        public String baseURL() {
            return CollabrifyClient.baseURL();
        }

        @Override
        public String accountGmail() {
            return accountGmail;
        }

        @Override
        public String accessToken() {
            return accessToken;
        }

        @Override
        public void addEventDone(Response_AddEvent_PB addResponse,
                CollabrifyBroadcastListener listener, byte[] event, String eventType, long sid) {
            // Responses that belong to an earlier session, or that arrive after leaving, are
            // dropped by checking joined and comparing the session id.
            if (!inSession()) return;
            if (currentSession.id() != sid) return;
            
            // Forward only: a notification may already have raised it past this response's value.
            updateOrderId(addResponse.getCurrentOrderId());
            // The mapping is stored before the permit is released. processEvent acquires that
            // permit before reading oidMap, which is what lets it find the entry.
            oidMap.put(addResponse.getNewEventOrderId(), addResponse.getSubmissionRegistrationId());
            pendingEventsSemaphore.release();
            
            if (listener != null) {
                listener.onBroadcastDone(CollabrifyEvent.newBuilder().setData(event).setType(eventType)
                        .setOrderId(addResponse.getNewEventOrderId()).setSrid(addResponse.getSubmissionRegistrationId())
                        .setTimeAdjustmentValue(timeAdjustmentValue).setAuthor(currentSession.participant(participantId)).build());
            }
        
            getEvent();
        }

        @Override
        public void AddToBaseFileDone(Response_AddToBaseFile_PB addResponse, byte[] currentBaseFileChunk, long sid) {
            if (!inSession()) return;
            if (currentSession.id() != sid) return;
            
            try {
                // A null chunk means readBaseFileChunk hit end of stream. Otherwise the
                // acknowledged chunk is copied into the local temp file and the next chunk is read
                // and sent. The upload therefore runs one chunk per response until null arrives.
                if (currentBaseFileChunk != null) {

                    baseFileOutputStream.write(currentBaseFileChunk);
                    
                    //Get the next chunk, if base file isn't done
                    MainThreadTaskDispatcher.dispatchAsync(new AsyncAddToBaseFile(cci, readBaseFileChunk(), REQUEST_RETRIES), sessionExecutor);
                }
                else {
                    baseFileOutputStream.flush();
                    baseFileOutputStream.close();
                    sessionLogger.logBaseFile(tempBaseFile);
                    if (sessionListener != null) sessionListener.onBaseFileUploadComplete(addResponse.getBaseFileSize());
                }
            }
            catch (IOException e) {
                cci.onError(new AddToBaseFileException("Error reading basefile", e), sessionListener);
            }

        }

        @Override
        public String displayName() {
            return displayName;
        }

        @Override
        public String gmail() {
            return gmail;
        }

        @Override
        public void setPending(boolean pend) {
            pending.set(pend);
        }

        @Override
        public void setConnectSessionTask(AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> asyncConnectTask) {
            connectSessionTask = asyncConnectTask;
        }

        @Override
        public void createSessionDone(Session_PB sessionPB, CollabrifyCreateSessionListener listener, long participantId, String notificationId, String sessionPassword, 
                boolean startPaused, long timeAdjustmentValue) {
            // Session fields are set before joined becomes true, so code that checks inSession()
            // sees a populated session.
            currentSession = new CollabrifySession(sessionPB, sessionPassword);
            CollabrifyClient.this.sessionPassword = sessionPassword;
            CollabrifyClient.this.participantId = participantId;
            CollabrifyClient.this.notificationId = notificationId;
            CollabrifyClient.this.timeAdjustmentValue = timeAdjustmentValue;
            
            // The queue is cleared from any earlier session before processing is optionally paused
            // for this one.
            eventQueue.reset();
            
            if (startPaused) eventQueue.stopProcessingEvents();
            
            // The notification token must be set before connecting the channel.
            channelApi.setToken(CollabrifyClient.this.notificationId);
            channelApi.connect();
            joined.set(true);
            pending.set(false);
            
            // The logger is created only after currentSession and sessionPassword are set, because
            // it receives both.
            sessionLogger = instantiateSessionLogger();
            
            if (listener != null) listener.onSessionCreated(currentSession);
        }

        @Override
        public void createSessionWithBaseDone(Session_PB sessionPB, CollabrifyCreateSessionListener listener, long participantId, String notificationId, 
                String sessionPassword, byte[] initialBaseChunk, boolean startPaused, long timeAdjustmentValue) {
            currentSession = new CollabrifySession(sessionPB, sessionPassword);
            CollabrifyClient.this.sessionPassword = sessionPassword;
            CollabrifyClient.this.participantId = participantId;
            CollabrifyClient.this.notificationId = notificationId;
            CollabrifyClient.this.timeAdjustmentValue = timeAdjustmentValue;
            
            eventQueue.reset();
            
            if (startPaused) eventQueue.stopProcessingEvents();
            
            channelApi.setToken(CollabrifyClient.this.notificationId);
            channelApi.connect();
            joined.set(true);
            pending.set(false);
            
            sessionLogger = instantiateSessionLogger();
            
            if (listener != null) listener.onSessionCreated(currentSession);
            
            //Run base file send
            try {
                // The temp file lives in the app cache dir with the session id as its prefix, and
                // is deleted by reset().
                tempBaseFile = File.createTempFile(currentSession.id()+"", ".cbf", mContext.getCacheDir());
                
                baseFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempBaseFile));
                if (initialBaseChunk.length > 0) baseFileOutputStream.write(initialBaseChunk);
                // The initial chunk went with the create request. This reads the next one, which
                // is null when the whole stream fit in the first chunk.
                byte[] chunk = readBaseFileChunk();
                
                MainThreadTaskDispatcher.dispatchAsync(new AsyncAddToBaseFile(cci, chunk, REQUEST_RETRIES), sessionExecutor);
            }
            catch (IOException e) {
                sessionListener.onError(new AddToBaseFileException("Error reading basefile", e));
            }
        }

        @Override
        public void leaveSessionDone(CollabrifyLeaveSessionListener listener) {
            // The leave is logged before reset() clears the logger.
            sessionLogger.logLeaveSession();
            reset();
            if (listener != null) listener.onDisconnect();
        }
        
        @Override
        public void getBaseFileChunkDone(Response_GetFromBaseFile_PB getBFResponse, CollabrifySessionListener listener, int maxBaseFileSize, boolean startPaused, long sid) {
            if (!inSession()) return;
            if (currentSession.id() != sid) return;
            
            try {
                baseFileOutputStream.write(getBFResponse.getBaseFileChunk().toByteArray());
                if (getBFResponse.getMoreDataFlag()) {
                    //Start a get base file request which gets the remaining base file
                    int newStartPos = getBFResponse.getReturnedStartPosition() + getBFResponse.getReturnedLength();
                    MainThreadTaskDispatcher.dispatchAsync(new AsyncGetBaseFileChunk(cci, listener, newStartPos, maxBaseFileSize, startPaused, REQUEST_RETRIES), 
                            sessionExecutor);
                }
                else {
                    baseFileOutputStream.flush();
                    baseFileOutputStream.close();
                    sessionLogger.logBaseFile(tempBaseFile);
                    if (listener != null) listener.onBaseFileReceived(tempBaseFile);
                    // Once the download is complete: pause if requested, then connect the channel,
                    // then fetch events only if the session already has any. An order id of -1
                    // means it has none. Without a base file, joinSessionDone does these same
                    // steps right away.
                    if (startPaused) eventQueue.stopProcessingEvents();
                    channelApi.setToken(notificationId);
                    channelApi.connect();
                    if (currentSession.currentOrderId() > -1) getEvent();
                }
            }
            catch (IOException e) {
                cci.onError(new GetBaseFileException("Error when writing base file  chunk", e), listener);
            }
         
        }
        /**
         * Queues a retrieved event for processing
         */
        @Override
        public void getEventDone(CollabrifyEvent_PB event, long sid) {
            Utils.printMethodName(TAG);
            if (!inSession() || sid != currentSession.id()) return;
            
            // Tracks the last event fetched from the server, not the last one processed.
            lastOrderId.set(event.getOrderId());
            Log.v(TAG, "retrievedEvent: " + event.getOrderId() + "; Current: " + currentSession.currentOrderId());
            
            // Events are queued for in-order delivery through processEvent and then logged.
            eventQueue.addEvent(event);
            sessionLogger.logEvent(event);
        }
        @Override
        public void getSessionListDone(Response_ListSessions_PB listSessionsPB, CollabrifyListSessionsListener listener) {
            List<CollabrifySession> sessionList = new ArrayList<CollabrifySession>();
            Log.v(TAG, "SessionList has " + listSessionsPB.getSessionCount() + " sessions");
            for (Session_PB session : listSessionsPB.getSessionList()) {
                //Ignore sessions that are still uploading basefile
                if (session.hasBaseFileKey() && !session.getBaseFileComplete()) continue;
                CollabrifySession sess = new CollabrifySession(session, null);
                sessionList.add(sess);
            }
            
            if (listener != null) listener.onReceiveSessionList(sessionList);
        }

        @Override
        public void joinSessionDone(Session_PB sessionPB, CollabrifyJoinSessionListener listener, long participantId, String notificationId, String sessionPassword, 
                boolean startPaused, long timeAdjustmentValue) {

            currentSession = new CollabrifySession(sessionPB, sessionPassword);
            CollabrifyClient.this.sessionPassword = sessionPassword;
            CollabrifyClient.this.participantId = participantId;
            CollabrifyClient.this.notificationId = notificationId;
            CollabrifyClient.this.timeAdjustmentValue = timeAdjustmentValue;
            joined.set(true);
            pending.set(false);
            
            sessionLogger = instantiateSessionLogger();
            // With a base file, the channel connection and the first event fetch are deferred to
            // getBaseFileChunkDone. The download starts at position 0 on collabrifyExecutor, while
            // later chunks go to sessionExecutor.
            if (currentSession.hasBaseFile()) {
                try {
                    
                    tempBaseFile = File.createTempFile(currentSession.id()+"", ".cbf", mContext.getCacheDir());
                    baseFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempBaseFile));
                    MainThreadTaskDispatcher.dispatchAsync(new AsyncGetBaseFileChunk(cci, sessionListener, 0, 
                            sessionPB.getBaseFileSize(), startPaused, REQUEST_RETRIES), collabrifyExecutor);
                    
                }
                catch (IOException e) {
                    onError(new GetBaseFileException("Unable to create base file", e), sessionListener);
                }
            }
            else {
                eventQueue.reset();
                if (startPaused) eventQueue.stopProcessingEvents();
                channelApi.setToken(CollabrifyClient.this.notificationId);
                channelApi.connect();
                if (currentSession.currentOrderId() > -1) getEvent();
            }
            
            // This fires as soon as the join succeeds, before any base file download finishes.
            if (listener != null) listener.onSessionJoined(currentSession);
        }

        @Override
        public void getSessionDone(Session_PB sessionPB) { }

        @Override
        public void processEvent(CollabrifyEvent_PB event) {
            Utils.printMethodName(TAG);
            if (!inSession()) return;
            
            Log.d(TAG, "Passing event " + event.getOrderId() + " to user");
            Log.d(TAG, "Author: " + event.getAuthorParticipantId() + ", self: " + participantId);
            // Events from other participants are reported with srid -1. Ids handed out by
            // broadcast start at 1.
            Integer srid = -1;
            if (event.getAuthorParticipantId() == participantId) {
                // Events authored by this participant wait here for the permit that addEventDone
                // releases after storing the order-id mapping, so the srid lookup below runs only
                // after an add response has been recorded. This call blocks and ignores
                // interrupts.
                pendingEventsSemaphore.acquireUninterruptibly();
                srid = oidMap.remove(event.getOrderId());
                
                sridSet.remove(srid);
            }
            // The event carries the time adjustment received at create or join, so that its
            // elapsed() is the event's age on the server clock.
            sessionListener.onReceiveEvent(CollabrifyEvent.fromPB(event).setSrid(srid).setTimeAdjustmentValue(timeAdjustmentValue)
                    .setAuthor(currentSession.participant(event.getAuthorParticipantId())).build());
        }

        @Override
        public void updateOrderId(long newOrderId) {
            // The order id only moves forward. Example: current 12 and new 10 leaves 12, while new
            // 15 sets 15.
            if (currentSession.currentOrderId() < newOrderId) currentSession.updateCurrentOrderId(newOrderId);
        }

        @Override
        public long lastOrderId() {
            return lastOrderId.get();
        }

        @Override
        public void getParticipantDone(List<Participant_PB> participantList, long sid) {
            if (!inSession() || currentSession.id() != sid) return;
            currentSession.updateParticipantInfo(participantList);
            
        }

        @Override
        public void moreEvent() {
            getEvent();
        }

        @Override
        public Executor getExecutor() {
            return collabrifyExecutor;
        }
        
        @Override
        public Executor getSessionExecutor() {
            return sessionExecutor;
        }
        
        @Override
        public Executor getGetEventExecutor() {
            return eventsExecutor;
        }
        
    };
    private final ChannelAPIEventListener channelListener = new ChannelAPIEventListener() {

        @Override
        public void onChannelAPIClosed() {
            Utils.printMethodName(TAG);
        }

        @Override
        public void onChannelAPIError(String code, String description) {
            Utils.printMethodName(TAG);
            Log.e(TAG, "Channel API error code [" + code + "]: " + description);
        }

        @Override
        public void onChannelAPIOpen() {
            Utils.printMethodName(TAG);
        }

        @Override
        public void onChannelAPIUpdateEvent(String message) {
            Utils.printMethodName(TAG);
            CollabrifyNotification_PB notification = null;
            try {
                // The channel message is Base64-decoded and then parsed. A payload that fails to
                // parse is logged and dropped.
                notification = CollabrifyNotification_PB.parseFrom(Base64.decode(message, Base64.DEFAULT));
                
                switch(notification.getNotificationMessageType()) {
                    case ADD_EVENT_NOTIFICATION: {
                        Notification_AddEvent_PB addEvent = Notification_AddEvent_PB.parseFrom(notification.getPayload());
                        // The session's order id is raised first so the fetch that follows knows
                        // events are available.
                        currentSession.updateCurrentOrderId(addEvent.getOrderId());
                        
                        getEvent();
                        
                        break;
                    }
                    case ADD_PARTICIPANT_NOTIFICATION: {
                        
                        Notification_AddParticipant_PB addParticipant = Notification_AddParticipant_PB.parseFrom(notification.getPayload());
                        CollabrifyParticipant p = new CollabrifyParticipant(addParticipant.getParticipantId(), addParticipant.getParticipantDisplayName(), 
                                addParticipant.getParticipantGmail(), System.currentTimeMillis());
                        currentSession.addParticipant(p);
                        sessionListener.onParticipantJoined(p);
                        
                        break;
                    }
                    case REMOVE_PARTICIPANT_NOTIFICATION: {
                        Notification_RemoveParticipant_PB removeParticipant = Notification_RemoveParticipant_PB.parseFrom(notification.getPayload());
                        CollabrifyParticipant removed = currentSession.removeParticipant(removeParticipant.getParticipantId());
                        // The listener is told only when the participant was known to the session.
                        if (removed != null) {
                            sessionListener.onParticipantLeft(removed);
                        }
                        
                        break;
                    }
                    case END_SESSION_NOTIFICATION: {
                        Notification_EndSession_PB endSession = Notification_EndSession_PB.parseFrom(notification.getPayload());
                        // Only an end notification for the current session marks it ended. A stale
                        // one for another session is ignored.
                        if (currentSession != null && (Long.valueOf(endSession.getSessionId()).equals(currentSession.id()))) {
                            currentSession.endSession();
                            sessionListener.onSessionEnd(currentSession.id());
                        }
                        
                        break;
                    }
                    case ON_CHANNEL_CONNECTED_NOTIFICATION: {
                        Notification_OnChannelConnected_PB onChannelConenctNot = Notification_OnChannelConnected_PB.parseFrom(notification.getPayload());
                        // The session's participant list is reconciled with the ids the server
                        // reports, and info is fetched for the ids it returns.
                        List<Long> toUpdate = currentSession.onChannelConnectSynchronization(ImmutableSet.copyOf(onChannelConenctNot.getParticipantIdList()));
                        MainThreadTaskDispatcher.dispatchAsync(new AsyncGetParticipant(cci, sessionListener, toUpdate, REQUEST_RETRIES), sessionExecutor);
                        
                        break;
                    }
                    case PREVENT_FURTHER_JOINS_NOTIFICATION: {
                        sessionListener.onFurtherJoinsPrevented();
                        break;
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                Log.e(TAG, "channelUpdate", e);
            }
            
        }
        
    };
    
    private void doWarmup() {
        // The warmup has no listener, so its result reaches no caller.
        MainThreadTaskDispatcher.dispatchAsync(new AsyncWarmup(cci, null, REQUEST_RETRIES), collabrifyExecutor);
    }

    
    /**
     * A single private interface that bundles every callback the async tasks and event queue need,
     * so cci can be passed to each of them.
     */
    private interface CollabrifyClientInterface extends BaseTaskInterface, AddEventInterface, AddToBaseFileInterface, ConnectInterface, LeaveInterface, 
                                                    GetBaseFileChunkInterface, GetEventInterface, GetSessionListInterface, EventQueueInterface, GetSessionInterface,
                                                    GetParticipantInterface {}

}
