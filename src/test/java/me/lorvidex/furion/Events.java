package me.lorvidex.furion;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records each status and data callback as {status or bytes, address}.
 */
class Events implements StatusListener, DataListener {
    final BlockingQueue<Object[]> status = new LinkedBlockingQueue<>();
    final BlockingQueue<Object[]> data = new LinkedBlockingQueue<>();

    Events(Aisle aisle) {
        aisle.registerStatusListener(this);
        aisle.registerDataListener(this);
    }

    @Override
    public void onStatusChanged(Aisle.Status newStatus, SocketAddress remote, Aisle aisle) {
        status.add(new Object[]{newStatus, remote});
    }

    @Override
    public void onDataReceive(byte[] bytes, SocketAddress from, Aisle aisle) {
        data.add(new Object[]{bytes, from});
    }

    /**
     * Waits up to five seconds for the next event of the queue.
     */
    static Object[] next(BlockingQueue<Object[]> queue) throws InterruptedException {
        Object[] event = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no event within 5 s");
        return event;
    }
}
