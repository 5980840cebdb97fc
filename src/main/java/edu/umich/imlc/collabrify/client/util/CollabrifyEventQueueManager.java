/*
 * Feeds incoming Collabrify events to an EventQueueInterface one at a time and in arrival order,
 * by wrapping each event in a Runnable and queueing it on a private SerialExecutor. Pausing holds
 * queued events without losing them, resuming restarts delivery, and reset drops every event not
 * yet started.
 */
package edu.umich.imlc.collabrify.client.util;

import android.util.Log;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

public class CollabrifyEventQueueManager {
    private static final String TAG = CollabrifyEventQueueManager.class.getSimpleName();

    private final EventQueueInterface eqi;
    private SerialExecutor eventConsumer;

    public CollabrifyEventQueueManager(EventQueueInterface eqi_) {
        Utils.printMethodName(TAG);
        eqi = eqi_;
        eventConsumer = new SerialExecutor();
    }

    public void reset() {
        Utils.printMethodName(TAG);
        eventConsumer.reset();
    }

    public synchronized void addEvent(final CollabrifyProtocolBuffer.CollabrifyEvent_PB event) {
        Utils.printMethodName(TAG);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "processing event: " + event);
                // Runs on a pool thread of the SerialExecutor, not on the thread that called
                // addEvent.
                eqi.processEvent(event);
            }
        };

        eventConsumer.execute(task);
    }

    public synchronized void resumeProcessingEvents() {
        Utils.printMethodName(TAG);
        eventConsumer.resume();
    }

    public void stopProcessingEvents() {
        Utils.printMethodName(TAG);
        // An event already handed to the pool finishes; only the ones after it are held.
        eventConsumer.pause();
    }

    public interface EventQueueInterface {
        public void processEvent(CollabrifyProtocolBuffer.CollabrifyEvent_PB event);
    }
}
