package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends ClientTestBase {
    @Test
    public void createJoinBroadcast() throws Exception {
        CollabrifyClient a = client("alice"), b = client("bob");
        Recorder ra = new Recorder(), rb = new Recorder();
        CollabrifySession s = create(a, ra, "pw");
        assertNotNull(s);
        join(b, rb, s, "pw");
        assertNotNull(rb.session);
        await(() -> ra.joined.size() == 1);
        a.broadcast("hello".getBytes(), "text", ra);
        b.broadcast("world".getBytes(), "text", rb);
        await(() -> ra.received.size() == 2 && rb.received.size() == 2);
        System.out.println(ra.received.get(0).orderId() + " " + new String(ra.received.get(0).data()));
        System.out.println(rb.received.get(1).orderId() + " " + new String(rb.received.get(1).data()));
    }
}
