/*
 * Shared setup for the Robolectric client tests. One CollabrifyStubServer is started on a free
 * port, and its URL goes into the system property named by BASE_URL_PROPERTY, which tells the
 * client where to send requests. Each test instance gets a unique tag, so session lists return
 * only that test's sessions. Clients made through client() are remembered, and any still in a
 * session leave it after each test. await runs the main looper while it polls a condition.
 * DeadServer points the property at a port that drops every connection until it is closed.
 * Recorder keeps each listener callback in volatile fields and synchronized lists that await
 * conditions read.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.stub.CollabrifyStubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the replacement server once, points the client at it, and records what listeners get.
 */
public abstract class ClientTestBase {
    /**
     * Static, so every subclass in the JVM shares one server; it is null only until the first
     * startServer.
     */
    static CollabrifyStubServer server;
    /** Each test's sessions get their own tag, so that lists see only them. */
    static int tagCounter = 0;
    /**
     * The nanoTime suffix keeps the tag distinct even if two instances get the same counter value.
     */
    final String tag = "tag" + (++tagCounter) + "-" + System.nanoTime();
    final List<CollabrifyClient> clients = new ArrayList<CollabrifyClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a server started by an earlier test class is
        // reused.
        if (server == null) server = CollabrifyStubServer.start(0);
        // Set again for each class, because DeadServer and SessionTest's warmup test point the
        // property elsewhere.
        System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, server.url());
    }

    @After
    public void leaveAll() throws Exception {
        // Put back before any leave, because SessionTest's warmup test leaves the property at a
        // recorder it has already stopped.
        System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, server.url());
        for (CollabrifyClient c : clients) {
            // A failed leave does not fail the test here: an error ends the wait just as
            // onDisconnect does.
            if (c.inSession()) {
                Recorder r = new Recorder();
                c.leaveSession(false, r);
                await(() -> r.disconnected || !r.errors.isEmpty());
            }
        }
    }

    CollabrifyClient client(String name) throws Exception {
        return client(name, false);
    }

    CollabrifyClient client(String name, boolean getLatest) throws Exception {
        CollabrifyClient c = CollabrifyClient.newClient(RuntimeEnvironment.getApplication(),
                name + "@example.com", name, "account@example.com", "token-" + name, getLatest);
        clients.add(c);
        return c;
    }

    List<String> tags() {
        return Arrays.asList(tag);
    }

    /** Idles the main looper, where the channel and the dispatcher post, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Twenty seconds overall, after which assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks posted to the main looper, then sleeps 5 ms so that background
            // threads can make progress before the next check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Creates a session owned by the client and waits until it is in it. */
    CollabrifySession create(CollabrifyClient c, Recorder r, String password) throws Exception {
        // Participant limit 0, and one Recorder serves as both the create listener and the session
        // listener; the method returns null if onError came first.
        c.createSession("session of " + c.displayName(), tags(), password, 0, r, r);
        await(() -> r.session != null || !r.errors.isEmpty());
        return r.session;
    }

    /** Joins the session and waits until onSessionJoined or onError. */
    void join(CollabrifyClient c, Recorder r, CollabrifySession s, String password) throws Exception {
        c.joinSession(s.id(), password, r, r);
        await(() -> r.session != null || !r.errors.isEmpty());
    }

    /** A port that takes connections and drops them at once, counting them: a server out of reach. */
    static class DeadServer implements AutoCloseable {
        /**
         * Bound to loopback only on a free port, with a backlog of 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger attempts = new AtomicInteger();

        DeadServer() throws IOException {
            Thread t = new Thread(() -> {
                // Each accepted socket is counted and at once closed by the try-with-resources;
                // once close() closes the server socket, accept throws and the thread returns.
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        attempts.incrementAndGet();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A daemon thread, so that it never keeps the JVM running.
            t.setDaemon(true);
            t.start();
            // From here until close, requests go to this port, where every connection is dropped.
            System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        }

        @Override
        public void close() throws IOException {
            socket.close();
            // Points the client back at the stub server, so code after the try-with-resources
            // talks to it again.
            System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, server.url());
        }
    }

    /** Every listener of the library in one, recording what it is told. */
    static class Recorder extends CollabrifyAdapter.CollabrifySessionAdapter implements
            CollabrifyListener.CollabrifyCreateSessionListener, CollabrifyListener.CollabrifyJoinSessionListener,
            CollabrifyListener.CollabrifyListSessionsListener, CollabrifyListener.CollabrifyBroadcastListener,
            CollabrifyListener.CollabrifyLeaveSessionListener {
        volatile CollabrifySession session;
        volatile List<CollabrifySession> sessionList;
        /**
         * -1 means the callback has not yet been called; tests compare this field with an uploaded
         * size, and ended with a session id.
         */
        volatile long uploaded = -1;
        volatile File baseFile;
        volatile boolean disconnected, furtherJoinsPrevented;
        volatile long ended = -1;
        final List<CollabrifyException> errors = Collections.synchronizedList(new ArrayList<CollabrifyException>());
        final List<CollabrifyEvent> received = Collections.synchronizedList(new ArrayList<CollabrifyEvent>());
        final List<CollabrifyEvent> broadcastDone = Collections.synchronizedList(new ArrayList<CollabrifyEvent>());
        final List<CollabrifyParticipant> joined = Collections.synchronizedList(new ArrayList<CollabrifyParticipant>());
        final List<CollabrifyParticipant> left = Collections.synchronizedList(new ArrayList<CollabrifyParticipant>());

        @Override public void onError(CollabrifyException e) { errors.add(e); }
        @Override public void onSessionCreated(CollabrifySession s) { session = s; }
        @Override public void onSessionJoined(CollabrifySession s) { session = s; }
        @Override public void onReceiveSessionList(List<CollabrifySession> l) { sessionList = l; }
        @Override public void onBroadcastDone(CollabrifyEvent e) { broadcastDone.add(e); }
        @Override public void onDisconnect() { disconnected = true; }
        @Override public void onBaseFileUploadComplete(long size) { uploaded = size; }
        @Override public void onBaseFileReceived(File f) { baseFile = f; }
        @Override public void onReceiveEvent(CollabrifyEvent e) { received.add(e); }
        @Override public void onParticipantJoined(CollabrifyParticipant p) { joined.add(p); }
        @Override public void onParticipantLeft(CollabrifyParticipant p) { left.add(p); }
        @Override public void onSessionEnd(long id) { ended = id; }
        @Override public void onFurtherJoinsPrevented() { furtherJoinsPrevented = true; }
    }
}
