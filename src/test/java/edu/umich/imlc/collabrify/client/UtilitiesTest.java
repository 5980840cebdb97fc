/*
 * Checks that SerialExecutor runs tasks one at a time in submission order and holds them while
 * paused. It also checks that SerialOrderedExecutor runs tasks by order key and either waits for a
 * missing key or skips past it, and that zeroCopyGetBytes shares a flat ByteString's array. Each
 * task appends its number to ran, and the assertions read that list; ClientTestBase.await polls
 * until a size is reached.
 */
package edu.umich.imlc.collabrify.client;

import static org.junit.Assert.*;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.google.protobuf.ZeroCopyLiteralByteString;

import edu.umich.imlc.collabrify.client.util.SerialExecutor;
import edu.umich.imlc.collabrify.client.util.SerialOrderedExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The executors that order the client's work, and the zero-copy read of a ByteString.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Synchronized because tasks append from executor threads while the test thread reads. JUnit
     * makes a new instance for each test, so each test starts with an empty list.
     */
    final List<Long> ran = Collections.synchronizedList(new ArrayList<Long>());

    Runnable record(long value) {
        return () -> ran.add(value);
    }

    /**
     * Holds its executor thread until the latch is released, so a test can keep one task running
     * while it pauses, submits and resumes.
     */
    Runnable recordWhenReleased(CountDownLatch release, long value) {
        return () -> {
            Uninterruptibles.awaitUninterruptibly(release);
            ran.add(value);
        };
    }

    @Test
    public void serialExecutorRunsInOrderAndHoldsWhilePaused() throws Exception {
        SerialExecutor e = new SerialExecutor("test");
        List<Long> expected = new ArrayList<Long>();
        for (long i = 0; i < 50; i++) {
            e.execute(record(i));
            expected.add(i);
        }
        ClientTestBase.await(() -> ran.size() == 50);
        assertEquals(expected, ran);

        e.pause();
        e.execute(record(50));
        // A sleep rather than await, because the check is that nothing runs, and there is no
        // condition to poll for.
        Thread.sleep(100);
        assertEquals(50, ran.size());
        e.resume();
        ClientTestBase.await(() -> ran.size() == 51);

        // reset drops what waits; later work runs once resumed.
        e.pause();
        e.execute(record(98));
        // Task 98 is still queued behind the pause, so reset discards it before it can run.
        e.reset();
        e.resume();
        e.execute(record(99));
        ClientTestBase.await(() -> ran.size() == 52);
        Thread.sleep(100);
        // Indexes 0 to 50 hold tasks 0 to 50, so index 51 holds 99 rather than the dropped 98.
        assertEquals(Long.valueOf(99), ran.get(51));
        assertEquals(52, ran.size());

        // Resuming while a task runs starts nothing beside it.
        CountDownLatch release = new CountDownLatch(1);
        e.execute(recordWhenReleased(release, 100));
        e.pause();
        e.execute(record(101));
        // Task 100 is still blocked on the latch, so the size stays 52 until release; then 100 and
        // 101 follow in that order.
        e.resume();
        Thread.sleep(100);
        assertEquals(52, ran.size());
        release.countDown();
        ClientTestBase.await(() -> ran.size() == 54);
        assertEquals(List.of(100L, 101L), ran.subList(52, 54));
    }

    @Test
    public void serialOrderedExecutorRunsByKeyAndWaitsForAGap() throws Exception {
        SerialOrderedExecutor e = new SerialOrderedExecutor(true, "test");
        e.pause();
        // Keys arrive as 3, 1, 0, 4 while paused; on resume, 0 and 1 run and 3 waits because key 2
        // has not arrived.
        for (long order : new long[] { 3, 1, 0, 4 }) e.execute(order, record(order));
        e.resume();
        ClientTestBase.await(() -> ran.size() == 2);
        Thread.sleep(100);
        assertEquals(List.of(0L, 1L), ran);
        // Key 2 fills the gap, which lets 2, 3 and 4 run in turn.
        e.execute(2, record(2));
        ClientTestBase.await(() -> ran.size() == 5);
        assertEquals(List.of(0L, 1L, 2L, 3L, 4L), ran);

        // Resuming while a task runs starts nothing beside it.
        CountDownLatch release = new CountDownLatch(1);
        e.execute(5, recordWhenReleased(release, 5));
        e.pause();
        e.execute(6, record(6));
        e.resume();
        Thread.sleep(100);
        assertEquals(5, ran.size());
        release.countDown();
        ClientTestBase.await(() -> ran.size() == 7);
        assertEquals(List.of(5L, 6L), ran.subList(5, 7));
    }

    @Test
    public void serialOrderedExecutorDropsStaleKeys() throws Exception {
        SerialOrderedExecutor e = new SerialOrderedExecutor(false);
        // This executor is built with false; its first key is 5 and it still runs.
        e.execute(5, record(5));
        ClientTestBase.await(() -> ran.size() == 1);
        e.execute(4, record(4));
        e.execute(5, record(5));
        // 4 and the repeated 5 are not above the last key run and are dropped; 7 runs even though
        // 6 never came.
        e.execute(7, record(7));
        ClientTestBase.await(() -> ran.size() == 2);
        Thread.sleep(100);
        assertEquals(List.of(5L, 7L), ran);
        e.reset();
        // Key 0 runs again, so reset forgets the last key run.
        e.execute(0, record(0));
        ClientTestBase.await(() -> ran.size() == 3);
    }

    @Test
    public void zeroCopyGetBytesHandsOutTheOwnArray() {
        ByteString literal = ByteString.copyFrom(new byte[] { 1, 2, 3 });
        byte[] bytes = ZeroCopyLiteralByteString.zeroCopyGetBytes(literal);
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
        bytes[0] = 9;
        // The write through bytes shows up in literal, so the returned array is the string's own
        // storage.
        assertEquals(9, literal.byteAt(0));

        // The two parts total 400 bytes, too large for concat to copy into one flat array, so the
        // result is a concatenated string.
        ByteString rope = ByteString.copyFrom(new byte[200]).concat(ByteString.copyFrom(new byte[200]));
        try {
            ZeroCopyLiteralByteString.zeroCopyGetBytes(rope);
            fail("accepted a " + rope.getClass().getSimpleName());
        } catch (UnsupportedOperationException expected) {
        }
    }
}
