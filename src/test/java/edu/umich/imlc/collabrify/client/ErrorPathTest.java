/*
 * Covers client failures. With Robolectric's connectivity shadow reporting no active network, each
 * request call throws CollabrifyRecoverableException at once and queues nothing. With DeadServer
 * in place, calls are retried with growing back-off and then reported to their listeners. A
 * recoverable failure leaves the client in its session, while a failed leave leaves it out of any
 * session and able to create again.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.GetSessionListException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the client does without a network and when the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest extends ClientTestBase {

    /**
     * Lets the array below hold lambdas that throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    @Test
    public void noNetworkRefusesCreateJoinListAndBroadcast() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be put back for later tests.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Call[] calls = {
            () -> b.createSession("x", tags(), "", 0, rb, rb),
            () -> b.joinSession(s.id(), "", rb, rb),
            () -> b.requestSessionList(tags(), rb),
            () -> a.broadcast("x".getBytes(), "t", ra),
        };
        for (Call call : calls) {
            try {
                call.run();
                fail("accepted without a network");
            } catch (CollabrifyRecoverableException e) {
                assertEquals("No internet connection", e.getMessage());
            }
        }
        // The refused broadcast queued nothing.
        assertFalse(a.hasPendingEvents());
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    @Test
    public void unreachableServerIsRetriedThenReportedWithTheTasksException() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        create(a, ra, "");
        long start = System.currentTimeMillis();
        // Both requests below go to the dead port while it is open.
        try (DeadServer dead = new DeadServer()) {
            a.requestSessionList(tags(), ra);
            b.createSession("x", tags(), "", 0, rb, rb);
            // While a retry of the create runs, the client is still busy connecting.
            await(() -> dead.attempts.get() >= 4);
            try {
                b.createSession("y", tags(), "", 0, rb, rb);
                fail("accepted a second create during a retry");
            } catch (CollabrifyRecoverableException e) {
                assertEquals("Already in the process of joining/creating/leaving a session.", e.getMessage());
            }
            await(() -> !ra.errors.isEmpty() && !rb.errors.isEmpty());
            // Six connections are two calls times three tries each: the first try plus two
            // retries.
            assertTrue(dead.attempts.get() >= 6);
        }
        // Two retries, after backing off 2 s and then 4 s.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertTrue(ra.errors.get(0) instanceof GetSessionListException);
        // The error keeps the tags of the failed list request, and its type is IO_EXCEPTION.
        assertEquals(CollabrifyExceptionType_PB.IO_EXCEPTION, ra.errors.get(0).exceptionType());
        assertEquals(tags(), ((GetSessionListException) ra.errors.get(0)).tags);
        // A recoverable failure leaves the client in its session.
        assertTrue(a.inSession());
    }

    @Test
    public void unrecoverableFailureResetsTheClient() throws Exception {
        CollabrifyClient a = client("alice");
        Recorder ra = new Recorder(), leave = new Recorder();
        create(a, ra, "");
        try (DeadServer dead = new DeadServer()) {
            // Leaving while the server is out of reach fails, and no onDisconnect follows.
            a.leaveSession(false, leave);
            await(() -> !leave.errors.isEmpty());
        }
        assertTrue(leave.errors.get(0) instanceof LeaveException);
        assertFalse(leave.disconnected);
        assertFalse(a.inSession());
        // Creating works once DeadServer is closed and the URL is back, which shows that the
        // client was reset.
        assertNotNull(create(a, new Recorder(), ""));
    }
}
