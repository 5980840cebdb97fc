/*
 * Runs Runnables one at a time in ascending order of a caller-given number, on a thread pool.
 * execute wraps each Runnable in an OrderedTask and queues it in a priority queue. scheduleNext
 * hands the lowest queued task to the pool, and each task's finally block calls scheduleNext
 * again, so a task starts only after the previous one ends. Tasks whose order is not above the
 * highest order already started are dropped. pause, resume and reset all hold the same lock as
 * scheduling.
 */
package edu.umich.imlc.collabrify.client.util;

import android.util.Log;

import edu.umich.imlc.android.common.Utils;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SerialOrderedExecutor {
	private static final String TAG = SerialOrderedExecutor.class.getSimpleName();

	public abstract static class OrderedTask implements Runnable {
		/**
		 * Serves as the equality key, the priority and the staleness test.
		 */
		final long order;

		@Override
		public boolean equals(final Object o) {
			// Equality uses only order, so execute skips a task whose order is already queued.
			if(o instanceof OrderedTask
					&& this.order == ((OrderedTask)o).order) {
				return true;
			}
			else {
				return false;
			}
		}

		public OrderedTask(final long order) {
			this.order = order;
		}

		@Override
		public String toString() {
			return "OrderedTask#"+order;
		}
	}

	/**
	 * The queue is ascending by order, so poll yields the smallest pending task.
	 */
	private final PriorityQueue<OrderedTask> mTasks = new PriorityQueue<OrderedTask>(1, new Comparator<OrderedTask>() {
		@Override
		public int compare(final OrderedTask lhs, final OrderedTask rhs) {
			return (int)(lhs.order - rhs.order);
		}
	});
	/**
	 * Holds the task given to the pool, or null when idle; a new task is sent only while it is
	 * null, which keeps execution serial.
	 */
	private volatile OrderedTask mActive;
	private AtomicBoolean paused = new AtomicBoolean(false);
	/**
	 * Holds the highest order started. It begins at -1, so with single increment the first task
	 * must have order 0.
	 */
	private AtomicLong currentOrder = new AtomicLong(-1);
	private final boolean requireSingleIncrement;

	private ThreadPoolExecutor threadPoolExecutor;
	private BlockingQueue<Runnable> sPoolWorkQueue;

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE = 1;
	private final ThreadFactory sThreadFactory;
	
	public SerialOrderedExecutor(final boolean requireSingleIncrement) {
		this(requireSingleIncrement, "Task");
	}

	public SerialOrderedExecutor(final boolean requireSingleIncrement, final String taskLabel) {
		this.sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			@Override
			public Thread newThread(final Runnable r) {
				return new Thread(r, taskLabel + " #" + mCount.getAndIncrement());
			}
		};

		this.requireSingleIncrement = requireSingleIncrement;
		
		initThreadPoolExecutor();
	}

	public synchronized void execute(final long order, final Runnable r) {
		Utils.printMethodName(TAG);

		final OrderedTask newTask 
		= new OrderedTask(order) {
			@Override
			public void run() {
				try {
					Log.d(TAG, "Executing task order:" + this.order);
					r.run();
				}
				finally {
					// A task dropped by reset starts nothing.
					synchronized (SerialOrderedExecutor.this) {
						if (mActive == this) {
							scheduleNext();
						}
					}
				}
			}
		};
		
		if(!mTasks.contains(newTask)) {
			mTasks.offer(newTask);
		}

		// If a task is running, its finally block picks up the new task instead.
		if (mActive == null) {
			scheduleNext();
		}
	}
	
	protected synchronized void scheduleNext() {
		Utils.printMethodName(TAG);

		Log.d(TAG, "dumping task queue:\n" + mTasks + "\n");

		if(paused.get()) {
			Log.d(TAG, "Executor paused");
			// Nothing is running now, so resume starts the next task.
			mActive = null;
			return;
		}

		// The loop repeats only to skip stale tasks.
		while((mActive = mTasks.poll()) != null) {

			Log.d(TAG, "Task order:" + mActive.order
					+ ", currentOrder:" + currentOrder.get());

			// stale tasks are dropped
			if(mActive.order <= currentOrder.get()) {
				continue;
			}

			// currentOrder rises to the task's order. For example, with currentOrder 2 and no
			// single increment, task 5 runs and currentOrder becomes 5, so a later task 4 is stale.
			if(mActive.order - currentOrder.get() == 1
					|| !this.requireSingleIncrement) {
				currentOrder.set(mActive.order);
				threadPoolExecutor.execute(mActive);
			}
			else {
				// wait for the missing task in between
				mTasks.add(mActive);
				mActive = null;
			}

			break;
		}
	}

	/**
	 * A running task finishes; scheduleNext then clears mActive, and resume restarts.
	 */
	public synchronized void pause() {
		paused.set(true);
	}
	
	public synchronized void resume() {
		paused.set(false);
		if (mActive == null) {
			scheduleNext();
		}
	}

	public synchronized void reset() {
		mTasks.clear();
		mActive = null;
		// A shut-down executor accepts no tasks, so a fresh one is built below.
		threadPoolExecutor.shutdownNow();
		threadPoolExecutor.purge();
		// Resetting to -1 lets orders from 0 count as new again.
		currentOrder.set(-1);

		initThreadPoolExecutor();
	}

	private void initThreadPoolExecutor() {
		sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
		threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
				TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	}
}
