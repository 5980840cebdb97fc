/*
 * Covers making a client and creating, listing and following sessions. newClient checks its
 * arguments and sends the warmup request even to a failing server. createSession validates its
 * limit, refuses overlapping or repeated creates, and leaves the owner in the new session. Base
 * files are uploaded in chunks, and a session whose upload is still running is left out of session
 * lists. The last test drives CollabrifySession directly to check how it reconciles its
 * participants with the ids the server reports.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Participant_PB;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Creating, listing and following sessions through CollabrifyClient against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ClientTestBase {

    @Test
    public void newClientRefusesMissingValuesAndSendsTheWarmup() throws Exception {
        // Each row blanks one of the four strings in turn; any blank is refused with
        // IllegalArgumentException.
        String[][] bad = { { "", "n", "a", "t" }, { "g", "", "a", "t" }, { "g", "n", "", "t" }, { "g", "n", "a", "" } };
        for (String[] v : bad) {
            try {
                CollabrifyClient.newClient(RuntimeEnvironment.getApplication(), v[0], v[1], v[2], v[3], false);
                fail("accepted " + Arrays.toString(v));
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            CollabrifyClient.newClient(null, "g", "n", "a", "t", false);
            fail("accepted a null context");
        } catch (NullPointerException expected) {
        }

        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // A JDK HttpServer on a free loopback port records each request path and answers 500 with
        // no body (length -1).
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        recorder.start();
        try {
            System.setProperty(CollabrifyClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + recorder.getAddress().getPort());
            // The client is still made although its warmup fails, and "/Warmup" is the first path
            // the server records.
            assertNotNull(client("warm"));
            await(() -> !paths.isEmpty());
            assertEquals("/Warmup", paths.get(0));
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void createSessionJoinsItsOwner() throws Exception {
        CollabrifyClient a = client("alice");
        Recorder r = new Recorder();
        assertFalse(a.inSession());
        try {
            // A negative participant limit is refused at once; 0 is accepted elsewhere in these
            // tests.
            a.createSession("bad", tags(), "pw", -1, r, r);
            fail("a negative participant limit was accepted");
        } catch (IllegalArgumentException expected) {
        }
        a.createSession("demo", tags(), "pw", 5, r, r);
        try {
            // A second create while the first is pending throws instead of reaching the listener.
            a.createSession("again", tags(), "pw", 5, r, r);
            fail("a second create while the first is pending was accepted");
        } catch (CollabrifyRecoverableException expected) {
        }
        await(() -> r.session != null);
        CollabrifySession s = r.session;
        assertEquals("demo", s.name());
        assertEquals(tags(), s.sessionTags());
        assertEquals(5, s.participantLimit());
        assertEquals("alice", s.owner().getDisplayName());
        assertEquals("alice@example.com", s.owner().getGmail());
        assertTrue(s.isPasswordProtected());
        // -1 means that no event has been ordered yet.
        assertEquals(-1, s.currentOrderId());
        assertTrue(a.inSession());
        assertSame(s, a.currentSession());
        assertEquals(s.owner().getId(), a.currentSessionParticipantId());
        try {
            // The overload with the extra boolean is also refused once the client is in a session.
            a.createSession("again", tags(), "pw", 5, true, r, r);
            fail("a create while in a session was accepted");
        } catch (CollabrifyRecoverableException expected) {
        }
        assertTrue(r.errors.isEmpty());
    }

    @Test
    public void createSessionWithBaseUploadsEveryChunk() throws Exception {
        // Two full chunks plus 1000 bytes, so the upload takes three chunks.
        byte[] base = new byte[CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE * 2 + 1000];
        new Random(1).nextBytes(base);
        CollabrifyClient a = client("alice");
        Recorder r = new Recorder();
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        try {
            // Reading the base file fails, and createSessionWithBase throws ConnectException to
            // the caller rather than reporting to the listener.
            a.createSessionWithBase("unreadable", tags(), null, 0, unreadable, r, r);
            fail("an unreadable base file was accepted");
        } catch (ConnectException expected) {
        }
        a.createSessionWithBase("with base", tags(), null, 0, new ByteArrayInputStream(base), r, r);
        await(() -> r.uploaded >= 0 || !r.errors.isEmpty());
        assertTrue(r.errors.toString(), r.errors.isEmpty());
        assertEquals(base.length, r.uploaded);
        assertTrue(r.session.hasBaseFile());
        assertTrue(r.errors.isEmpty());
    }

    @Test
    public void sessionListMatchesTagsAndLeavesOutUploadingSessions() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob"), c = client("carol");
        Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
        ra.session = create(a, ra, "");
        // b's tags include this test's tag plus "more", so b's session matches both lists below.
        b.createSession("other tags", Arrays.asList(tag, "more"), "", 0, rb, rb);
        await(() -> rb.session != null);

        // The upload stops after its first chunk until the latch opens.
        CountDownLatch release = new CountDownLatch(1);
        byte[] first = new byte[CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE];
        InputStream blocking = new InputStream() {
            int pos = 0;

            @Override
            public int read() throws IOException {
                throw new IOException("unused");
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                // The first read returns as many bytes as asked for; later reads wait for the
                // latch and then report end of stream.
                if (pos == 0) {
                    System.arraycopy(first, 0, buf, off, len);
                    pos = len;
                    return len;
                }
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return -1;
            }
        };
        c.createSessionWithBase("uploading", tags(), "", 0, blocking, rc, rc);
        // The session exists while its upload is still held.
        await(() -> rc.session != null);

        CollabrifyClient d = client("dave");
        Recorder rd = new Recorder();
        d.requestSessionList(tags(), rd);
        await(() -> rd.sessionList != null);
        List<Long> ids = new ArrayList<Long>();
        for (CollabrifySession s : rd.sessionList) ids.add(s.id());
        Collections.sort(ids);
        // Both sessions carrying the tag are listed, including b's with its extra tag; c's is
        // missing while its base file is still uploading.
        assertEquals(Arrays.asList(ra.session.id(), rb.session.id()), ids);

        rd.sessionList = null;
        d.requestSessionList(Arrays.asList(tag, "more"), rd);
        await(() -> rd.sessionList != null);
        // Asking for both tags returns only b's session, which carries both.
        assertEquals(1, rd.sessionList.size());
        assertEquals("other tags", rd.sessionList.get(0).name());

        release.countDown();
        await(() -> rc.uploaded >= 0);
        rd.sessionList = null;
        d.requestSessionList(tags(), rd);
        await(() -> rd.sessionList != null);
        // With the upload finished, c's session is listed too, making three.
        assertEquals(3, rd.sessionList.size());
    }

    @Test
    public void participantsFollowJoinsAndLeaves() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob"), c = client("carol");
        Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
        CollabrifySession s = create(a, ra, "");
        join(b, rb, s, "");
        await(() -> ra.joined.size() == 1);
        assertEquals("bob", ra.joined.get(0).getDisplayName());
        assertEquals("bob@example.com", ra.joined.get(0).getGmail());
        join(c, rc, s, "");
        await(() -> ra.joined.size() == 2 && rb.joined.size() == 1);
        assertEquals("carol", rb.joined.get(0).getDisplayName());

        Recorder leave = new Recorder();
        c.leaveSession(false, leave);
        await(() -> leave.disconnected && ra.left.size() == 1 && rb.left.size() == 1);
        // The participant reported as leaving is carol, matched by the id her client still reports
        // after leaving.
        assertEquals(c.currentSessionParticipantId(), rb.left.get(0).getId());
        for (CollabrifyClient x : Arrays.asList(a, b)) {
            List<String> names = new ArrayList<String>();
            // Both remaining clients have dropped carol from their participant lists.
            for (CollabrifyParticipant p : x.currentSession().participants()) names.add(p.getDisplayName());
            Collections.sort(names);
            assertEquals(Arrays.asList("alice", "bob"), names);
        }
    }

    @Test
    public void channelSynchronisationKeepsTheServersParticipants() throws Exception {
        Participant_PB owner = Participant_PB.newBuilder().setParticipantId(1).setDisplayName("alice").setUserId("a@x").build();
        Participant_PB gone = Participant_PB.newBuilder().setParticipantId(2).setDisplayName("bob").setUserId("b@x").build();
        // Built directly from a Session_PB, so this test needs no server; the session holds
        // participants 1 and 2.
        CollabrifySession s = new CollabrifySession(edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Session_PB.newBuilder()
                .setSessionId(9).setOwner(owner).addParticipant(owner).addParticipant(gone).build(), "");

        // The server reports ids 1, 3 and 4. Id 2 is dropped, and ids 3 and 4, unknown to the
        // session, are returned for a lookup. The count of 3 is participant 1 plus placeholders
        // for ids 3 and 4.
        List<Long> toUpdate = s.onChannelConnectSynchronization(ImmutableSet.of(1L, 3L, 4L));
        Collections.sort(toUpdate);
        assertEquals(Arrays.asList(3L, 4L), toUpdate);
        assertNull(s.participant(2));
        assertEquals(3, s.participantCount());

        // The lookup answers for 3 only: 4 has left meanwhile and its placeholder goes.
        s.updateParticipantInfo(Arrays.asList(Participant_PB.newBuilder().setParticipantId(3)
                .setDisplayName("carol").setUserId("c@x").build()));
        assertEquals("carol", s.participant(3).getDisplayName());
        assertNull(s.participant(4));
        // After the update, participants 1 and 3 remain, so the count is 2.
        assertEquals(2, s.participantCount());
    }
}
