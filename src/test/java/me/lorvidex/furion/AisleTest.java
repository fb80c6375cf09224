/*
 * Checks two pieces of the aisle core with JUnit. Status listeners get one callback per event even
 * when the same listener is registered twice, and a removed listener gets none. A
 * MessageDispatcher refuses a second start, can be started again after stop, and once running
 * hands queued Data to the aisle's writeData.
 */
package me.lorvidex.furion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class AisleTest {

    @Test
    void listenersGetOneCallbackPerEventAndSeeTheNewStatus() throws Exception {
        UdpAisle aisle = new UdpAisle();
        List<Aisle.Status> seen = new ArrayList<>();
        // Records aisle.status() rather than the status argument, so the assertion also shows the
        // aisle's own status is already updated when listeners run.
        StatusListener twice = (status, remote, a) -> seen.add(a.status());
        StatusListener removed = (status, remote, a) -> seen.add(null);
        aisle.registerStatusListener(twice);
        // A second registration of the same listener must not add a second callback, or seen would
        // hold each status twice.
        aisle.registerStatusListener(twice);
        aisle.registerStatusListener(removed);
        aisle.removeStatusListener(removed);
        // Only the status events that connect and disconnect cause are checked, so any address
        // serves as the target.
        aisle.connect(new InetSocketAddress("127.0.0.1", 9));
        aisle.disconnect();
        aisle.destroy();
        // Exactly two entries: one per event, and none from the removed listener, whose null would
        // show up here.
        assertEquals(Arrays.asList(Aisle.Status.CONNECTED, Aisle.Status.NOT_CONNECTED), seen);
    }

    @Test
    void dispatcherStartsOnceAndAgainAfterStop() throws Exception {
        BlockingQueue<Data> written = new LinkedBlockingQueue<>();
        // A stub aisle whose writeData puts each Data into a blocking queue, so the test can wait
        // for the dispatcher's write.
        Aisle aisle = new Aisle() {
            @Override
            void writeData(Data data) {
                written.add(data);
            }

            @Override
            public SocketAddress remoteAddress() {
                return null;
            }
        };
        ConcurrentLinkedQueue<Data> queue = new ConcurrentLinkedQueue<>();
        MessageDispatcher dispatcher = new MessageDispatcher(aisle, queue);
        dispatcher.start();
        // Starting a dispatcher that is already running throws IllegalStateException.
        assertThrows(IllegalStateException.class, dispatcher::start);
        dispatcher.stop();
        dispatcher.start();
        try {
            Data data = new Data();
            queue.add(data);
            // The very same Data instance must reach writeData within five seconds.
            assertSame(data, written.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the dispatcher does not keep running after a failed assertion.
            dispatcher.stop();
        }
    }
}
