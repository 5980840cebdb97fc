/*
 * Covers joining with a password, base-file delivery to joiners, broadcast ordering and paused
 * delivery, with each client driven against the stub server. The texts helper renders events as
 * "orderId:type:data", for example "2:text:three", so that whole event sequences compare as lists
 * of strings. Each test creates with one client, joins with others, then waits on the Recorders
 * for the callbacks it needs.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;

import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;

import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Joining, broadcasting and receiving events through CollabrifyClient against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest extends ClientTestBase {

    static List<String> texts(List<CollabrifyEvent> events) {
        List<String> result = new ArrayList<String>();
        // Iterating a synchronizedList needs a lock on the list itself, because callbacks may add
        // to it meanwhile.
        synchronized (events) {
            for (CollabrifyEvent e : events) result.add(e.orderId() + ":" + e.type() + ":" + new String(e.data()));
        }
        return result;
    }

    @Test
    public void joinTellsTheOthersAndRefusesAWrongPassword() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "secret");

        // A wrong password is reported to the listener as a GENERAL_ERROR, not thrown.
        b.joinSession(s.id(), "wrong", rb, rb);
        await(() -> !rb.errors.isEmpty());
        CollabrifyException e = rb.errors.get(0);
        assertEquals(CollabrifyExceptionType_PB.GENERAL_ERROR, e.exceptionType());
        assertTrue(e.getMessage(), e.getMessage().contains("Wrong session password"));
        assertFalse(b.inSession());

        // Cleared so that join's wait ends on onSessionJoined rather than on the old error.
        rb.errors.clear();
        join(b, rb, s, "secret");
        assertEquals(s.id(), rb.session.id());
        // Two participants: the owner and the joiner.
        assertEquals(2, rb.session.participantCount());
        assertTrue(b.inSession());
        await(() -> ra.joined.size() == 1);
        assertEquals(b.currentSessionParticipantId(), ra.joined.get(0).getId());
    }

    @Test
    public void joinerReceivesTheBaseFileAndEarlierEvents() throws Exception {
        // One full chunk plus 12345 bytes, so the base file spans two chunks; the fixed seed makes
        // the bytes the same on every run.
        byte[] base = new byte[CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE + 12345];
        new Random(2).nextBytes(base);
        CollabrifyClient a = client("alice"), b = client("bob"), c = client("carol", true);
        Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
        a.createSessionWithBase("with base", tags(), "", 0, new ByteArrayInputStream(base), ra, ra);
        await(() -> ra.uploaded == base.length);
        // These get order ids 0, 1 and 2.
        for (String t : new String[] { "one", "two", "three" }) a.broadcast(t.getBytes(), "text", ra);
        await(() -> ra.received.size() == 3);

        join(b, rb, ra.session, "");
        // A joiner without getLatest receives the base file and all three earlier events.
        await(() -> rb.baseFile != null && rb.received.size() == 3);
        assertArrayEquals(base, Files.toByteArray(rb.baseFile));
        assertEquals(texts(ra.received), texts(rb.received));

        // A client made with getLatest gets only the newest of the earlier events.
        join(c, rc, ra.session, "");
        await(() -> rc.baseFile != null && rc.received.size() == 1);
        // Gives any further event time to arrive, so that the size check below can catch extras.
        Thread.sleep(200);
        // "three" carries order id 2, the newest of the three.
        assertEquals("2:text:three", texts(rc.received).get(0));
        assertEquals(1, rc.received.size());
    }

    @Test
    public void broadcastReachesEveryParticipantOnceInOneOrder() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "");
        join(b, rb, s, "");
        await(() -> ra.joined.size() == 1);

        List<Integer> srids = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            // a's five broadcasts return the ids 1 to 5, interleaved with b's five broadcasts.
            srids.add(a.broadcast(("a" + i).getBytes(), "A", ra));
            b.broadcast(("b" + i).getBytes(), "B", rb);
        }
        assertEquals(List.of(1, 2, 3, 4, 5), srids);
        assertTrue(a.hasPendingEvents());
        // Ten events reach each side, but only the sender gets onBroadcastDone, once for each of
        // its five broadcasts.
        await(() -> ra.received.size() == 10 && rb.received.size() == 10 && ra.broadcastDone.size() == 5);
        assertFalse(a.hasPendingEvents());
        assertFalse(b.hasPendingEvents());
        assertEquals(texts(ra.received), texts(rb.received));
        for (int i = 0; i < 10; i++) {
            CollabrifyEvent ea = ra.received.get(i), eb = rb.received.get(i);
            // Both sides see order ids 0 to 9 in the same positions.
            assertEquals(i, ea.orderId());
            boolean fromA = ea.type().equals("A");
            assertEquals(fromA ? "alice" : "bob", ea.author().getDisplayName());
            assertEquals(fromA ? a.currentSessionParticipantId() : b.currentSessionParticipantId(), eb.author().getId());
            // srid is set only on the sender's own copy of an event and is -1 on everyone else's.
            assertTrue(fromA ? ea.srid() > 0 && eb.srid() == -1 : ea.srid() == -1 && eb.srid() > 0);
        }
        // The sender's own events carry the ids that broadcast returned, in order.
        List<Integer> own = new ArrayList<Integer>();
        for (CollabrifyEvent e : ra.received) if (e.srid() != -1) own.add(e.srid());
        assertEquals(srids, own);
        // The first done event is a's first broadcast, which has srid 1.
        CollabrifyEvent done = ra.broadcastDone.get(0);
        assertEquals(1, done.srid());
        assertEquals("a0", new String(done.data()));
        assertTrue(texts(ra.received).contains(done.orderId() + ":A:a0"));
        assertTrue(ra.errors.isEmpty() && rb.errors.isEmpty());

        CollabrifyClient outside = client("carol");
        try {
            // Outside a session, broadcast throws BroadcastException at once, so the null listener
            // is never called.
            outside.broadcast("x".getBytes(), "A", null);
            fail("broadcast outside a session was accepted");
        } catch (BroadcastException expected) {
        }
    }

    @Test
    public void pausedEventsWaitAndArriveInOrder() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        // The extra true argument holds received events back until resumeEvents, as the checks
        // below show.
        a.createSession("paused", tags(), "", 0, true, ra, ra);
        await(() -> ra.session != null);
        b.joinSession(ra.session.id(), "", true, rb, rb);
        await(() -> rb.session != null && ra.joined.size() == 1);

        for (int i = 0; i < 3; i++) b.broadcast(("e" + i).getBytes(), "t", null);
        // Order id 2 means all three events were fetched but none were handed on.
        await(() -> b.currentSessionLastRetrievedOrderId() == 2 && a.currentSessionLastRetrievedOrderId() == 2);
        Thread.sleep(200);
        assertTrue(ra.received.isEmpty());
        assertTrue(rb.received.isEmpty());
        a.resumeEvents();
        b.resumeEvents();
        await(() -> ra.received.size() == 3 && rb.received.size() == 3);

        // Pausing again holds events only for a; b is not paused and still receives the event.
        a.pauseEvents();
        b.broadcast("e3".getBytes(), "t", null);
        await(() -> rb.received.size() == 4);
        Thread.sleep(200);
        assertEquals(3, ra.received.size());
        a.resumeEvents();
        await(() -> ra.received.size() == 4);
        // Held events come out in order after those delivered before the pause.
        assertEquals(List.of("0:t:e0", "1:t:e1", "2:t:e2", "3:t:e3"), texts(ra.received));
    }
}
