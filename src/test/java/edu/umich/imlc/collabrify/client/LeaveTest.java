/*
 * Covers leaving a session, ending one, closing one to joins and writing the session log, each
 * driven through CollabrifyClient against the stub server. Some failures are thrown at once:
 * ending a session by a non-owner, or closing it to joins outside a session or by a non-owner.
 * Others reach the listener, such as a join refused after closing or a broadcast to a dead server.
 * The log test reads the files written under the app's external files directory after the leave.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;

import com.google.common.io.Files;

import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.exceptions.PreventFurtherJoinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Leaving, ending, closing to joins and logging a session through CollabrifyClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends ClientTestBase {

    @Test
    public void leaveLetsTheClientCreateAgain() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "");
        join(b, rb, s, "");
        await(() -> ra.joined.size() == 1);

        Recorder leave = new Recorder();
        // false leaves without ending the session for the others.
        b.leaveSession(false, leave);
        // The owner is told of the departure, and its participant count drops to 1.
        await(() -> leave.disconnected && ra.left.size() == 1);
        assertFalse(b.inSession());
        assertNull(b.currentSession());
        assertEquals(1, a.currentSession().participantCount());

        Recorder again = new Recorder();
        assertNotNull(create(b, again, ""));
        assertTrue(b.inSession());
        assertTrue(leave.errors.isEmpty() && again.errors.isEmpty());
    }

    @Test
    public void onlyTheOwnerEndsTheSession() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "");
        join(b, rb, s, "");
        try {
            // Only the owner may pass true, so this throws at once and b stays in the session.
            b.leaveSession(true, rb);
            fail("a participant ended the session");
        } catch (LeaveException expected) {
        }
        assertTrue(b.inSession());

        Recorder leave = new Recorder();
        a.leaveSession(true, leave);
        // The others get onSessionEnd with the session id, and their session object stays but is
        // marked ended.
        await(() -> leave.disconnected && rb.ended == s.id());
        assertTrue(b.currentSession().sessionEnded());
        try {
            b.broadcast("late".getBytes(), "t", null);
            fail("broadcast to an ended session was accepted");
        } catch (BroadcastException expected) {
        }
    }

    @Test
    public void preventFurtherJoinsClosesTheSession() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob"), c = client("carol");
        Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
        try {
            // Closing to joins is refused at once outside a session, and also by a participant who
            // is not the owner.
            a.preventFurtherJoins();
            fail("accepted outside a session");
        } catch (PreventFurtherJoinException expected) {
        }
        CollabrifySession s = create(a, ra, "");
        join(b, rb, s, "");
        try {
            b.preventFurtherJoins();
            fail("accepted from a participant who is not the owner");
        } catch (PreventFurtherJoinException expected) {
        }

        a.preventFurtherJoins();
        // The other participants are told; a later join is then refused through the listener.
        await(() -> rb.furtherJoinsPrevented);
        c.joinSession(s.id(), "", rc, rc);
        await(() -> !rc.errors.isEmpty());
        assertTrue(rc.errors.get(0).getMessage().contains("closed to further joins"));
        assertFalse(c.inSession());
    }

    @Test
    public void sessionLogRecordsEventsBaseFileErrorsAndTheLastSession() throws Exception {
        byte[] base = "the base file".getBytes(StandardCharsets.UTF_8);
        CollabrifyClient a = client("alice");
        // Logging is enabled before the create, so that the whole session is logged.
        a.setLogEnabled(true);
        Recorder ra = new Recorder();
        // The tags are given as -b, -a, but the log path below has -a before -b, so the directory
        // names use the tags in sorted order.
        a.createSessionWithBase("logged", Arrays.asList(tag + "-b", tag + "-a"), "", 0, new ByteArrayInputStream(base), ra, ra);
        await(() -> ra.uploaded == base.length);
        a.broadcast("one".getBytes(), "t", null);
        a.broadcast("two".getBytes(), "t", null);
        await(() -> ra.received.size() == 2);
        try (DeadServer dead = new DeadServer()) {
            // This broadcast fails against the dead port, and the failure is written to the log's
            // error file.
            a.broadcast("lost".getBytes(), "t", ra);
            await(() -> !ra.errors.isEmpty());
        }
        Recorder leave = new Recorder();
        a.leaveSession(false, leave);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "CollabrifyLogs/" + tag + "-a/" + tag + "-b/" + ra.session.id());
        // The session file is filled only after the leave, so the test waits for a non-empty file
        // as well as for the disconnect.
        await(() -> leave.disconnected && new File(dir, "session").length() > 0);

        String events = Files.asCharSource(new File(dir, "events"), StandardCharsets.UTF_8).read();
        assertTrue(events, events.contains("order_id: 0") && events.contains("order_id: 1"));
        assertArrayEquals(base, Files.toByteArray(new File(dir, "baseFile")));
        String session = Files.asCharSource(new File(dir, "session"), StandardCharsets.UTF_8).read();
        // current_order_id 1 is the order id of the second and last delivered event.
        assertTrue(session, session.contains("session_id: " + ra.session.id()) && session.contains("current_order_id: 1"));
        String error = Files.asCharSource(new File(dir, "error"), StandardCharsets.UTF_8).read();
        assertTrue(error, error.contains("BroadcastException"));
    }
}
