/*
 * Tests TcpAisle against a real ServerSocket on loopback, opened afresh for each test. The tests
 * cover CONNECTED reports with the remote address, in-order sending, chunking of received bytes by
 * an IReader, and attach. They also check that disconnect, peer close, a read timeout and a failed
 * write each end in NOT_CONNECTED. The connect helper stores the aisle and its Events recorder, so
 * that cleanup disconnects it after each test.
 */
package me.lorvidex.furion;

import static me.lorvidex.furion.Events.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpAisleTest {
    private ServerSocket server;
    private TcpAisle aisle;
    private Events events;

    @BeforeEach
    void listen() throws IOException {
        // Port 0 picks a free port, and binding to loopback keeps the server local.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void close() throws IOException {
        // The aisle is null in tests that never go through connect or set it, such as
        // refusedConnectThrows.
        if (aisle != null) {
            aisle.disconnect();
        }
        server.close();
    }

    /**
     * Connects the aisle to the test's server and returns the accepted peer.
     */
    private Socket connect(TcpAisle tcp) throws IOException {
        // Stored before connecting, so that cleanup disconnects it even if a later step fails.
        aisle = tcp;
        // Listeners are registered before connect so the CONNECTED callback is not missed.
        events = new Events(tcp);
        tcp.connect(server.getLocalSocketAddress());
        Socket peer = server.accept();
        // A five-second read timeout on the peer makes a missing byte fail the test instead of
        // hanging it.
        peer.setSoTimeout(5000);
        return peer;
    }

    @Test
    void connectReportsConnectedWithRemoteAddress() throws Exception {
        try (Socket peer = connect(new TcpAisle())) {
            Object[] event = next(events.status);
            assertEquals(Aisle.Status.CONNECTED, event[0]);
            // The remote address reported is the server's own address.
            assertEquals(server.getLocalSocketAddress(), event[1]);
        }
    }

    @Test
    void refusedConnectThrows() throws IOException {
        SocketAddress closed = server.getLocalSocketAddress();
        // With the server closed the port refuses connections, so connect with a 1000 ms timeout
        // must throw IOException.
        server.close();
        assertThrows(IOException.class, () -> new TcpAisle().connect(closed, 1000));
    }

    @Test
    void sendWritesEveryBufferInOrder() throws Exception {
        // 100,000 four-byte ints, 400,000 bytes in all.
        int count = 100_000;
        try (Socket peer = connect(new TcpAisle())) {
            long work = 0;
            for (int i = 0; i < count; i++) {
                // Each index is written as four big-endian bytes, so readInt on the peer gets them
                // back one by one.
                aisle.sendData(ByteBuffer.allocate(4).putInt(i).array());
                // A little work between sends, as a caller that sends messages as they come.
                for (int k = 0; k < 300; k++) {
                    // The work total goes into the failure message, so the loop's result is used.
                    work += Integer.toString(k + i).hashCode();
                }
            }
            // Reading starts only after every send; expecting 0, 1, 2 and so on checks both order
            // and that no buffer is lost or repeated.
            DataInputStream in = new DataInputStream(peer.getInputStream());
            for (int i = 0; i < count; i++) {
                assertEquals(i, in.readInt(), "work " + work);
            }
        }
    }

    @Test
    void receivePassesTrimmedChunksWithSender() throws Exception {
        try (Socket peer = connect(new TcpAisle())) {
            peer.getOutputStream().write("hello".getBytes());
            // The chunk holds exactly the five bytes sent. The sender is reported as the peer's
            // local address, which is the far end as seen from the aisle.
            Object[] event = next(events.data);
            assertArrayEquals("hello".getBytes(), (byte[]) event[0]);
            assertEquals(peer.getLocalSocketAddress(), event[1]);
        }
    }

    @Test
    void readerDecidesTheChunks() throws Exception {
        // readFully blocks until two bytes are in, so every call returns exactly two bytes.
        IReader twoBytes = in -> {
            byte[] chunk = new byte[2];
            new DataInputStream(in).readFully(chunk);
            return chunk;
        };
        try (Socket peer = connect(new TcpAisle(twoBytes))) {
            peer.getOutputStream().write("abcd".getBytes());
            // Four bytes through this reader give two callbacks, "ab" then "cd".
            assertArrayEquals("ab".getBytes(), (byte[]) next(events.data)[0]);
            assertArrayEquals("cd".getBytes(), (byte[]) next(events.data)[0]);
        }
    }

    @Test
    void attachRunsAConnectedSocketAndIgnoresAnUnconnectedOne() throws Exception {
        aisle = new TcpAisle();
        events = new Events(aisle);
        // An unconnected Socket must leave the status NOT_CONNECTED and fire no event. peek does
        // not wait, so it only sees events already delivered.
        aisle.attach(new Socket());
        assertEquals(Aisle.Status.NOT_CONNECTED, aisle.status());
        assertNull(events.status.peek());

        try (Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
            // The accepted socket is connected, so attach must start it. The remote reported is
            // the client's local address.
            aisle.attach(server.accept());
            Object[] event = next(events.status);
            assertEquals(Aisle.Status.CONNECTED, event[0]);
            assertEquals(client.getLocalSocketAddress(), event[1]);
            client.getOutputStream().write("ping".getBytes());
            assertArrayEquals("ping".getBytes(), (byte[]) next(events.data)[0]);
        }
    }

    /**
     * Waits for CONNECTED and then NOT_CONNECTED.
     */
    private void assertEnds() throws InterruptedException {
        // The CONNECTED event comes first in the queue, so it must be taken before the
        // NOT_CONNECTED that follows it.
        assertEquals(Aisle.Status.CONNECTED, next(events.status)[0]);
        assertEquals(Aisle.Status.NOT_CONNECTED, next(events.status)[0]);
        // The aisle's own status must agree once the event has arrived.
        assertEquals(Aisle.Status.NOT_CONNECTED, aisle.status());
    }

    @Test
    void disconnectClosesTheSocket() throws Exception {
        try (Socket peer = connect(new TcpAisle())) {
            aisle.disconnect();
            assertEnds();
            // -1 means the peer sees end of stream, so the aisle really closed its socket.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    void peerCloseDisconnects() throws Exception {
        // The peer closes straight after accept without writing anything.
        connect(new TcpAisle()).close();
        assertEnds();
    }

    @Test
    void readTimeoutSetBeforeConnectDisconnects() throws Exception {
        TcpAisle tcp = new TcpAisle();
        // A 200 ms timeout set before connect; the peer never writes, so the aisle's read times
        // out and the aisle disconnects.
        tcp.setTimeout(200);
        try (Socket peer = connect(tcp)) {
            assertEnds();
        }
    }

    @Test
    void failedWriteDisconnects() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A reader that waits, so that only the write can notice the reset.
        IReader waiting = in -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        };
        Socket peer = connect(new TcpAisle(waiting));
        // Linger on with a zero timeout makes close reset the connection instead of ending it
        // normally.
        peer.setSoLinger(true, 0);
        peer.close();
        try {
            // Up to 500 sends, 10 ms apart, for about five seconds. The loop stops as soon as the
            // status leaves CONNECTED, since the first writes can succeed before the reset
            // arrives.
            for (int i = 0; i < 500 && aisle.status() == Aisle.Status.CONNECTED; i++) {
                aisle.sendData(new byte[1000]);
                Thread.sleep(10);
            }
            assertEnds();
        } finally {
            // Releases the waiting reader so its thread does not stay blocked after the test.
            release.countDown();
        }
    }
}
