/*
 * Runs submitted Runnables one after another in submission order on a private ThreadPoolExecutor,
 * handing the pool only the head of its own queue and starting the next task when the previous one
 * ends. pause keeps new tasks from starting without dropping them, resume restarts the queue, and
 * reset discards queued work, interrupts pool threads and builds a fresh pool. mActive marks the
 * task currently handed to the pool and is read and changed under this object's lock.
 */
package edu.umich.imlc.collabrify.client.util;

import edu.umich.imlc.android.common.Utils;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {
    private static final String TAG = SerialExecutor.class.getSimpleName();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * With 4 processors the pool allows 5 core and 9 maximum threads, extra idle threads ending
     * after KEEP_ALIVE seconds, though this class normally hands it one task at a time.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private BlockingQueue<Runnable> sPoolWorkQueue;

    private final ThreadFactory sThreadFactory;

    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
    private ThreadPoolExecutor threadPoolExecutor;
    private volatile Runnable mActive;
    /**
     * Atomic, so pause can set it without taking the lock; it is checked only when the next task
     * is about to start.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    public SerialExecutor() {
        sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "Task #" + mCount.getAndIncrement());
            }
        };
        initThreadPoolExecutor();
    }

    public SerialExecutor(final String taskLabel) {
        sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, taskLabel + " #" + mCount.getAndIncrement());
            }
        };
        initThreadPoolExecutor();
    }

    @Override
    public synchronized void execute(final Runnable r) {
        Utils.printMethodName(TAG);
        // Each task is wrapped so that finishing it starts the next, or holds it while paused. The
        // finally keeps the queue moving when a task throws. A task dropped by reset starts nothing.
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (SerialExecutor.this) {
                        if (mActive == this) {
                            scheduleNext();
                        }
                    }
                }
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        Utils.printMethodName(TAG);
        // Leaves mActive null when the queue is empty or paused, so the next execute or resume
        // starts at once.
        if ((mActive = mTasks.poll()) != null) {
            if (!paused.get()) {
                threadPoolExecutor.execute(mActive);
            } else {
                mTasks.addFirst(mActive);
                mActive = null;
            }
        }
    }

    public void pause() {
        // A task already handed to the pool keeps running; when it ends, scheduleNext puts the
        // next one back at the head. Example: queue A, B; pause during A; A ends; B waits until
        // resume.
        paused.set(true);
    }

    public synchronized void resume() {
        paused.set(false);
        if (mActive == null) {
            scheduleNext();
        }
    }

    public synchronized void reset() {
        // Clearing mActive is what stops a still-running wrapper from scheduling anything; the
        // paused flag is left as it was, so a paused executor stays paused after reset.
        mTasks.clear();
        mActive = null;
        threadPoolExecutor.shutdownNow();
        threadPoolExecutor.purge();
        // A shut-down pool rejects new work, so a new one is needed for later execute calls.
        initThreadPoolExecutor();
    }

    private void initThreadPoolExecutor() {
        sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
        threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }
}
