/*
 * Replacement for the Collabrify cloud server, which can't be reached here; a stand-in for tests
 * and the example, not part of the library. It keeps every session in memory and answers each
 * request class of the client from what was sent, over the same messages (CollabrifyProtocolBuffer)
 * and framing as HttpRequest_BasicCollabrifyPostRequest, and pushes notifications down the channel
 * that ChannelAPI opens. Sign-in is not rebuilt: any non-empty access token is taken.
 *
 * Start: java ... edu.umich.imlc.collabrify.stub.CollabrifyStubServer [port]  (0 or none: a free port)
 */
package edu.umich.imlc.collabrify.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs an HTTP server on the loopback address that takes the request name from the URL path:
 * "channel" opens a notification stream, and answer() handles every other name, where a Refusal
 * becomes a failure header of type GENERAL_ERROR and a runtime error becomes status 500. Event
 * order ids are indexes into the session's event list, so -1 means no events yet. notify() queues
 * lines in each participant's Mailbox, keyed by notification id, and channel() drains them. A
 * newer channel for the same token raises the generation, so the older stream ends and puts back
 * its unsent line.
 */
public class CollabrifyStubServer {
    /** Ends a participant's channel; it is no Base64 text. */
    private static final String CLOSE = "!";

    private final HttpServer server;
    /** Session and participant ids; large, like the cloud's (the client names temp files after them). */
    private final AtomicLong ids = new AtomicLong(1000000);
    private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    /** Each participant's pending notifications, by channel token (its notification id). */
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<String, Mailbox>();
    private volatile boolean stopped = false;

    /** A request that the server turns down: it answers with a failure and the message. */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private static final class Mailbox {
        final LinkedBlockingDeque<String> lines = new LinkedBlockingDeque<String>();
        final Session session;
        volatile int generation = 0;

        Mailbox(Session session) {
            this.session = session;
        }
    }

    private static final class Session {
        long id, ownerId;
        String name, password, account;
        List<String> tags;
        int limit;
        long created;
        final Map<Long, Participant_PB> participants = new LinkedHashMap<Long, Participant_PB>();
        final List<CollabrifyEvent_PB> events = new ArrayList<CollabrifyEvent_PB>();
        String baseFileKey;
        final ByteArrayOutputStream baseFile = new ByteArrayOutputStream();
        boolean baseFileComplete, ended, closedToJoins;

        synchronized Session_PB toPB() {
            Session_PB.Builder b = Session_PB.newBuilder().setSessionId(id).setSessionName(name)
                    .setPasswordProtected(!password.isEmpty()).setOwner(participants.containsKey(ownerId)
                            ? participants.get(ownerId) : Participant_PB.newBuilder().setParticipantId(ownerId).build())
                    .addAllParticipant(participants.values()).addAllSessionTag(tags).setParticipantLimit(limit)
                    .setCurrentOrderId(events.size() - 1).setCreationTimestamp(created);
            if (baseFileKey != null) {
                b.setBaseFileKey(baseFileKey).setBaseFileSize(baseFile.size()).setBaseFileComplete(baseFileComplete);
            }
            return b.build();
        }
    }

    /** An answer: the response message and the bytes that follow it. */
    private static final class Reply {
        final MessageLite response;
        final byte[] trailing;

        Reply(MessageLite response, byte[] trailing) {
            this.response = response;
            this.trailing = trailing;
        }

        Reply(MessageLite response) {
            this(response, new byte[0]);
        }
    }

    private CollabrifyStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static CollabrifyStubServer start(int port) throws IOException {
        return new CollabrifyStubServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CollabrifyStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Collabrify replacement server on " + s.url() + " (-Dcollabrify.baseUrl=" + s.url() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("channel")) {
                channel(ex);
                return;
            }
            InputStream in = ex.getRequestBody();
            RequestHeader_PB header = RequestHeader_PB.parseDelimitedFrom(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ResponseHeader_PB.Builder h = ResponseHeader_PB.newBuilder();
            if (header.getIncludeTimestamp()) h.setTimestamp(System.currentTimeMillis());
            try {
                Reply reply = answer(name, in);
                h.setSuccessFlag(true).build().writeDelimitedTo(out);
                reply.response.writeDelimitedTo(out);
                out.write(reply.trailing);
            } catch (Refusal r) {
                h.setSuccessFlag(false).setExceptionType(CollabrifyExceptionType_PB.GENERAL_ERROR).setExceptionMessage(r.getMessage()).build()
                        .writeDelimitedTo(out);
            }
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Reply answer(String name, InputStream in) throws IOException, Refusal {
        switch (name) {
            case "Warmup":
                Request_Warmup_PB.parseDelimitedFrom(in);
                return new Reply(Response_Warmup_PB.getDefaultInstance());
            case "CreateSession": {
                Request_CreateSession_PB r = Request_CreateSession_PB.parseDelimitedFrom(in);
                signedIn(r.getAccessToken());
                Session s = newSession(r.getAccountGmail(), r.getSessionName(), r.getSessionPassword(),
                        r.getSessionTagList(), r.getParticipantLimit());
                Participant_PB owner = addOwner(s, r.getOwnerDisplayName(), r.getOwnerGmail());
                return new Reply(Response_CreateSession_PB.newBuilder().setSession(s.toPB()).setOwner(owner).build());
            }
            case "CreateSessionWithBaseFile": {
                Request_CreateSessionWithBaseFile_PB r = Request_CreateSessionWithBaseFile_PB.parseDelimitedFrom(in);
                signedIn(r.getAccessToken());
                Session s = newSession(r.getAccountGmail(), r.getSessionName(), r.getSessionPassword(),
                        r.getSessionTagList(), r.getParticipantLimit());
                s.baseFileKey = "basefile-" + s.id;
                s.baseFile.write(in.readAllBytes());
                s.baseFileComplete = r.getBaseFileComplete();
                addOwner(s, r.getOwnerDisplayName(), r.getOwnerGmail());
                return new Reply(Response_CreateSessionWithBaseFile_PB.newBuilder().setSession(s.toPB()).build());
            }
            case "AddToBaseFile": {
                Request_AddToBaseFile_PB r = Request_AddToBaseFile_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId());
                byte[] chunk = in.readAllBytes();
                synchronized (s) {
                    if (s.baseFileKey == null || s.baseFileComplete) throw new Refusal("No base file to add to");
                    s.baseFile.write(chunk);
                    s.baseFileComplete = r.getFlagBaseFileComplete();
                    return new Reply(Response_AddToBaseFile_PB.newBuilder().setBaseFileSize(s.baseFile.size()).build());
                }
            }
            case "GetFromBaseFile": {
                Request_GetFromBaseFile_PB r = Request_GetFromBaseFile_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId());
                synchronized (s) {
                    byte[] all = s.baseFile.toByteArray();
                    int start = Math.min(Math.max(r.getStartPosition(), 0), all.length);
                    int len = Math.max(Math.min(r.getLength(), all.length - start), 0);
                    return new Reply(Response_GetFromBaseFile_PB.newBuilder().setMoreDataFlag(start + len < all.length)
                            .setReturnedStartPosition(start).setReturnedLength(len)
                            .setCurrentOrderId(s.events.size() - 1).build(),
                            Arrays.copyOfRange(all, start, start + len));
                }
            }
            case "AddParticipant": {
                Request_AddParticipant_PB r = Request_AddParticipant_PB.parseDelimitedFrom(in);
                Session s = session(r.getAccessToken(), r.getSessionId(), r.getSessionPassword());
                synchronized (s) {
                    if (s.ended) throw new Refusal("Session has ended");
                    if (s.closedToJoins) throw new Refusal("Session is closed to further joins");
                    if (s.limit > 0 && s.participants.size() >= s.limit) throw new Refusal("Session is full");
                    Participant_PB p = newParticipant(s, r.getParticipantDisplayName(), r.getParticipantGmail());
                    notify(s, p.getParticipantId(), NotificationMessageType_PB.ADD_PARTICIPANT_NOTIFICATION,
                            Notification_AddParticipant_PB.newBuilder().setParticipantId(p.getParticipantId())
                                    .setParticipantDisplayName(p.getDisplayName()).setParticipantGmail(p.getUserId()).build());
                    return new Reply(Response_AddParticipant_PB.newBuilder().setSession(s.toPB()).setParticipant(p).build());
                }
            }
            case "RemoveParticipant": {
                Request_RemoveParticipant_PB r = Request_RemoveParticipant_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getAccessingParticipantId());
                synchronized (s) {
                    long removed = r.getToBeRemovedParticipantId();
                    if (removed != r.getAccessingParticipantId() && r.getAccessingParticipantId() != s.ownerId) {
                        throw new Refusal("Only the owner may remove another participant");
                    }
                    Participant_PB p = s.participants.remove(removed);
                    if (p == null) throw new Refusal("No participant " + removed);
                    closeMailbox(p);
                    notify(s, removed, NotificationMessageType_PB.REMOVE_PARTICIPANT_NOTIFICATION,
                            Notification_RemoveParticipant_PB.newBuilder().setParticipantId(removed).build());
                    return new Reply(Response_RemoveParticipant_PB.getDefaultInstance());
                }
            }
            case "EndSession": {
                Request_EndSession_PB r = Request_EndSession_PB.parseDelimitedFrom(in);
                Session s = owner(member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getOwnerId()), r.getOwnerId());
                synchronized (s) {
                    s.ended = true;
                    closeMailbox(s.participants.get(s.ownerId));
                    notify(s, s.ownerId, NotificationMessageType_PB.END_SESSION_NOTIFICATION,
                            Notification_EndSession_PB.newBuilder().setSessionId(s.id).build());
                    return new Reply(Response_EndSession_PB.getDefaultInstance());
                }
            }
            case "AddEvent": {
                Request_AddEvent_PB r = Request_AddEvent_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId());
                byte[] payload = in.readAllBytes();
                synchronized (s) {
                    if (s.ended) throw new Refusal("Session has ended");
                    long order = s.events.size();
                    s.events.add(CollabrifyEvent_PB.newBuilder().setOrderId(order).setAuthorParticipantId(r.getParticipantId())
                            .setEventType(r.getEventType()).setPayload(ByteString.copyFrom(payload))
                            .setTimestamp(System.currentTimeMillis()).build());
                    notify(s, -1, NotificationMessageType_PB.ADD_EVENT_NOTIFICATION,
                            Notification_AddEvent_PB.newBuilder().setOrderId(order).build());
                    return new Reply(Response_AddEvent_PB.newBuilder().setCurrentOrderId(order).setNewEventOrderId(order)
                            .setSubmissionRegistrationId(r.getSubmissionRegistrationId()).build());
                }
            }
            case "GetEventBatch": {
                Request_GetEventBatch_PB r = Request_GetEventBatch_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId());
                synchronized (s) {
                    ByteArrayOutputStream events = new ByteArrayOutputStream();
                    long last = Math.min(r.getEndingOrderId(), s.events.size() - 1);
                    for (long i = Math.max(r.getStartingOrderId(), 0); i <= last; i++) {
                        s.events.get((int) i).writeDelimitedTo(events);
                    }
                    return new Reply(Response_GetEventBatch_PB.newBuilder().setCurrentOrderId(s.events.size() - 1).build(),
                            events.toByteArray());
                }
            }
            case "GetCurrentOrderID": {
                Request_GetCurrentOrderID_PB r = Request_GetCurrentOrderID_PB.parseDelimitedFrom(in);
                Session s = member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId());
                synchronized (s) {
                    return new Reply(Response_GetCurrentOrderID_PB.newBuilder().setCurrentOrderId(s.events.size() - 1).build());
                }
            }
            case "GetParticipant": {
                Request_GetParticipant_PB r = Request_GetParticipant_PB.parseDelimitedFrom(in);
                Session s = session(r.getAccessToken(), r.getSessionId(), r.getSessionPassword());
                Response_GetParticipant_PB.Builder b = Response_GetParticipant_PB.newBuilder();
                synchronized (s) {
                    for (long id : r.getParticipantIdList()) {
                        if (s.participants.containsKey(id)) b.addParticipant(s.participants.get(id));
                    }
                }
                return new Reply(b.build());
            }
            case "GetSession": {
                Request_GetSession_PB r = Request_GetSession_PB.parseDelimitedFrom(in);
                Session s = session(r.getAccessToken(), r.getSessionId(), r.getSessionPassword());
                return new Reply(Response_GetSession_PB.newBuilder().setSession(s.toPB()).build());
            }
            case "ListSessions": {
                Request_ListSessions_PB r = Request_ListSessions_PB.parseDelimitedFrom(in);
                signedIn(r.getAccessToken());
                Response_ListSessions_PB.Builder b = Response_ListSessions_PB.newBuilder();
                for (Session s : sessions.values()) {
                    boolean account = !r.getLimitQueryToOrganizationAccount() || s.account.equals(r.getAccountGmail());
                    boolean tags = r.getUseSubsetQuery() ? s.tags.containsAll(r.getSessionTagList())
                            : s.tags.equals(r.getSessionTagList());
                    if (account && tags && !s.ended) b.addSession(s.toPB());
                }
                return new Reply(b.build());
            }
            case "PreventFurtherJoins": {
                Request_PreventFurtherJoins_PB r = Request_PreventFurtherJoins_PB.parseDelimitedFrom(in);
                Session s = owner(member(r.getAccessToken(), r.getSessionId(), r.getSessionPassword(), r.getParticipantId()),
                        r.getParticipantId());
                synchronized (s) {
                    s.closedToJoins = true;
                    notify(s, s.ownerId, NotificationMessageType_PB.PREVENT_FURTHER_JOINS_NOTIFICATION, null);
                }
                return new Reply(Response_PreventFurtherJoins_PB.getDefaultInstance());
            }
            default:
                throw new Refusal("Unknown request " + name);
        }
    }

    private static void signedIn(String accessToken) throws Refusal {
        if (accessToken.isEmpty()) throw new Refusal("Not signed in");
    }

    private Session session(String accessToken, long sessionId, String password) throws Refusal {
        signedIn(accessToken);
        Session s = sessions.get(sessionId);
        if (s == null) throw new Refusal("No session " + sessionId);
        if (!s.password.equals(password)) throw new Refusal("Wrong session password");
        return s;
    }

    private Session member(String accessToken, long sessionId, String password, long participantId) throws Refusal {
        Session s = session(accessToken, sessionId, password);
        synchronized (s) {
            if (!s.participants.containsKey(participantId)) throw new Refusal("Not a participant of session " + sessionId);
        }
        return s;
    }

    private static Session owner(Session s, long participantId) throws Refusal {
        if (s.ownerId != participantId) throw new Refusal("Only the session owner may do this");
        return s;
    }

    private Session newSession(String account, String name, String password, List<String> tags, int limit) {
        Session s = new Session();
        s.id = ids.getAndIncrement();
        s.account = account;
        s.name = name;
        s.password = password;
        s.tags = new ArrayList<String>(tags);
        s.limit = limit;
        s.created = System.currentTimeMillis();
        return s;
    }

    private Participant_PB addOwner(Session s, String displayName, String gmail) {
        Participant_PB owner = newParticipant(s, displayName, gmail);
        s.ownerId = owner.getParticipantId();
        sessions.put(s.id, s);
        return owner;
    }

    private Participant_PB newParticipant(Session s, String displayName, String gmail) {
        Participant_PB p = Participant_PB.newBuilder().setParticipantId(ids.getAndIncrement()).setDisplayName(displayName)
                .setUserId(gmail).setJoinedTimestamp(System.currentTimeMillis())
                .setNotificationId(UUID.randomUUID().toString()).build();
        synchronized (s) {
            s.participants.put(p.getParticipantId(), p);
        }
        mailboxes.put(p.getNotificationId(), new Mailbox(s));
        return p;
    }

    private void closeMailbox(Participant_PB p) {
        Mailbox m = mailboxes.remove(p.getNotificationId());
        if (m != null) m.lines.offer(CLOSE);
    }

    /** Queues a notification for every participant of the session but the one given. */
    private void notify(Session s, long except, NotificationMessageType_PB type, MessageLite payload) {
        CollabrifyNotification_PB.Builder n = CollabrifyNotification_PB.newBuilder().setNotificationMessageType(type);
        if (payload != null) n.setPayload(payload.toByteString());
        String line = Base64.getEncoder().encodeToString(n.build().toByteArray());
        for (Participant_PB p : s.participants.values()) {
            Mailbox m = mailboxes.get(p.getNotificationId());
            if (p.getParticipantId() != except && m != null) m.lines.offer(line);
        }
    }

    /**
     * Streams one line a notification to the participant whose token is given, starting with the
     * session's participants, until the participant leaves, another channel takes the token, or the
     * client goes away. An empty line each second keeps the stream alive and finds a client gone.
     */
    private void channel(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        Mailbox m = query == null || !query.startsWith("token=") ? null : mailboxes.get(query.substring(6));
        if (m == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int generation = ++m.generation;
        Notification_OnChannelConnected_PB.Builder connected = Notification_OnChannelConnected_PB.newBuilder();
        synchronized (m.session) {
            connected.addAllParticipantId(m.session.participants.keySet());
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        String line = Base64.getEncoder().encodeToString(CollabrifyNotification_PB.newBuilder()
                .setNotificationMessageType(NotificationMessageType_PB.ON_CHANNEL_CONNECTED_NOTIFICATION)
                .setPayload(connected.build().toByteString()).build().toByteArray());
        try {
            while (!stopped) {
                out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                line = m.lines.poll(1, TimeUnit.SECONDS);
                if (m.generation != generation) {
                    if (line != null) m.lines.offerFirst(line);
                    break;
                }
                if (CLOSE.equals(line)) break;
                if (line == null) line = "";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
