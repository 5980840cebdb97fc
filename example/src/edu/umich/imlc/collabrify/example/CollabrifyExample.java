/*
 * Runs a two-user Collabrify session from start to finish against the stub server, with each step
 * started from the callback of the step before. Alice's createSession result makes Bob list
 * sessions, and the list makes him join the first one. The join makes both users broadcast, the
 * fourth received event makes Bob leave, and Alice's participant-left callback makes her end the
 * session, which counts down done. Meanwhile the test thread idles the main looper until done
 * reaches zero or 30 seconds pass.
 */
package edu.umich.imlc.collabrify.example;

import android.content.Context;

import edu.umich.imlc.collabrify.client.CollabrifyAdapter;
import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyEvent;
import edu.umich.imlc.collabrify.client.CollabrifyParticipant;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.stub.CollabrifyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the library: Alice creates a session, Bob lists and joins it, both broadcast,
 * each prints what it receives, then Bob leaves and Alice ends the session.
 *
 * Run it with: mvn -q test -Dtest=CollabrifyExample
 * Robolectric hosts Android, and the replacement server of stubs/ stands in for the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CollabrifyExample {
    /**
     * Alice creates her session with these tags and Bob lists by the same tags, which is how his
     * list finds her session.
     */
    private static final List<String> TAGS = Arrays.asList("example");

    /**
     * Counted down once, when Alice's leaveSession reports onDisconnect; run() polls it to know
     * the session has ended.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * 4 = 2 broadcasts × 2 participants, since Alice and Bob each receive both greetings; the
     * count reaching zero starts Bob's leave.
     */
    private final CountDownLatch received = new CountDownLatch(4);
    /**
     * Set in start(); the lambdas read these fields only when they run, which is after start() has
     * assigned both.
     */
    private CollabrifyClient alice, bob;

    /** The host: starts the server, points the clients at it, and runs the main looper. */
    @Test
    public void run() throws Exception {
        CollabrifyStubServer server = CollabrifyStubServer.start(0);
        // Set before start() so that the requests it starts go to the stub server.
        System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, server.url());
        start(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 30000;
        // Client callbacks are posted to the main looper, and Robolectric runs them only when the
        // looper is idled. The loop therefore alternates a 10 ms wait on done with an idle, and
        // gives up 30000 ms after it begins.
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // Stops the server whether the session ended or the wait timed out.
        server.stop();
        System.out.println(done.getCount() == 0 ? "Done." : "Timed out.");
    }

    /** The app's part. */
    void start(Context context) throws Exception {
        alice = CollabrifyClient.newClient(context, "alice@example.com", "Alice", "team@example.com", "alice-token", false);
        bob = CollabrifyClient.newClient(context, "bob@example.com", "Bob", "team@example.com", "bob-token", false);
        alice.createSession("Example session", TAGS, "", 0, new CollabrifyAdapter.CollabrifyCreateSessionAdapter() {
            @Override
            public void onSessionCreated(CollabrifySession session) {
                say("Alice created " + session.name() + " (id " + session.id() + ")");
                // Chained from the callback, so Bob lists sessions only after Alice's session
                // exists.
                call(() -> bob.requestSessionList(TAGS, listListener));
            }
        }, new Participant("Alice") {
            @Override
            public void onParticipantLeft(CollabrifyParticipant participant) {
                // Only Alice's participant overrides this: after logging, the first leave she sees
                // makes her end the session with leaveSession(true).
                super.onParticipantLeft(participant);
                call(() -> alice.leaveSession(true, new CollabrifyAdapter.CollabrifyLeaveSessionAdapter() {
                    @Override
                    public void onDisconnect() {
                        say("Alice ended the session");
                        done.countDown();
                    }
                }));
            }
        });
    }

    /**
     * A field initialiser, so it is built with the object, before start() runs and before any
     * callback can use it.
     */
    private final CollabrifyAdapter.CollabrifyListSessionAdapter listListener = new CollabrifyAdapter.CollabrifyListSessionAdapter() {
        @Override
        public void onReceiveSessionList(List<CollabrifySession> sessions) {
            say("Bob found " + sessions.size() + " session(s) tagged " + TAGS);
            // get(0) needs a non-empty list, and an empty one throws IndexOutOfBoundsException;
            // here the only tagged session is Alice's.
            call(() -> bob.joinSession(sessions.get(0).id(), "", new CollabrifyAdapter.CollabrifyJoinSessionAdapter() {
                @Override
                public void onSessionJoined(CollabrifySession session) {
                    say("Bob joined " + session.name() + " with " + session.participantCount() + " participants");
                    // Both broadcasts start only after Bob has joined, so both users receive both
                    // events.
                    call(() -> alice.broadcast("Hello from Alice".getBytes(StandardCharsets.UTF_8), "greeting", null));
                    call(() -> bob.broadcast("Hello from Bob".getBytes(StandardCharsets.UTF_8), "greeting", null));
                }
            }, new Participant("Bob")));
        }
    };

    /** What each user's session tells it. */
    private class Participant extends CollabrifyAdapter.CollabrifySessionAdapter {
        private final String name;

        Participant(String name) {
            this.name = name;
        }

        @Override
        public void onReceiveEvent(CollabrifyEvent event) {
            say(name + " received event " + event.orderId() + " (" + event.type() + ") from " + event.author().getDisplayName()
                    + ": " + new String(event.data(), StandardCharsets.UTF_8));
            // Shared by both participants, so the events count toward one total and only the
            // countdown that reaches zero starts Bob's leave.
            received.countDown();
            if (received.getCount() == 0) {
                call(() -> bob.leaveSession(false, new CollabrifyAdapter.CollabrifyLeaveSessionAdapter() {
                    @Override
                    public void onDisconnect() {
                        say("Bob left");
                    }
                }));
            }
        }

        @Override
        public void onParticipantJoined(CollabrifyParticipant participant) {
            say(name + " sees " + participant.getDisplayName() + " join");
        }

        @Override
        public void onParticipantLeft(CollabrifyParticipant participant) {
            say(name + " sees " + participant.getDisplayName() + " leave");
        }

        @Override
        public void onError(CollabrifyException e) {
            say(name + ": error " + e);
        }
    }

    /**
     * Lets a lambda throw the checked CollabrifyException, which Runnable can't.
     */
    interface ClientCall {
        void run() throws CollabrifyException;
    }

    /**
     * Logs a failure instead of throwing it, so the chain simply stops and run() ends with "Timed
     * out."
     */
    static void call(ClientCall c) {
        try {
            c.run();
        } catch (CollabrifyException e) {
            say("error: " + e);
        }
    }

    /**
     * Takes the class lock, so lines printed from more than one thread come out one at a time.
     */
    static synchronized void say(String line) {
        System.out.println(line);
    }
}
