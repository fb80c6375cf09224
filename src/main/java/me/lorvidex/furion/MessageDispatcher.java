/*
 * Drains a shared queue of outgoing Data on its own thread and hands each item to the Aisle's
 * writeData in queue order. Senders only enqueue, so they never wait on the socket.
 */
package me.lorvidex.furion;

import java.util.Queue;

public class MessageDispatcher {
    private static final String TAG = "MessageDispatcher";
    /**
     * Volatile so that stop() on another thread is seen by the loop, which ends after the write in
     * progress.
     */
    private volatile boolean working = false;
    private Queue<Data> sendListQueue;
    private Aisle aisle;

    public MessageDispatcher(Aisle aisle, Queue<Data> sendListQueue) {
        this.sendListQueue = sendListQueue;
        this.aisle = aisle;
    }

    public void start() {
        // Calling start again while running throws.
        if (working) {
            throw new IllegalStateException("MessageDispatcher has started");
        }
        working = true;
        new Thread(new DispatchRunnable()).start();
    }

    public void stop() {
        working = false;
    }

    /**
     * 数据分发线程，不断读取需要往socket发送的数据
     */
    private class DispatchRunnable implements Runnable {
        @Override
        public void run() {
            while (working) {
                // poll returns null on an empty queue, and the loop just tries again.
                Data data = sendListQueue.poll();
                if (data != null) {
                    aisle.writeData(data);
                }
            }
        }
    }
}
