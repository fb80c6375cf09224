/*
 * Tests UdpAisle with datagram sockets on loopback. Received payloads keep their own length up to
 * a cut at 1024 bytes, sends go to a given host and port, connect limits traffic to one peer until
 * disconnect lifts the limit, and destroy frees the port. Each aisle is made through open, so the
 * after-each step destroys every one of them.
 */
package me.lorvidex.furion;

import static java.time.Duration.ofSeconds;
import static me.lorvidex.furion.Events.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UdpAisleTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final List<UdpAisle> aisles = new ArrayList<>();

    @AfterEach
    void destroy() {
        aisles.forEach(UdpAisle::destroy);
    }

    /**
     * Binds port 0 to get a port the system considers free, then closes the probe so the aisle can
     * bind that port.
     */
    private static int freePort() throws SocketException {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private UdpAisle open(int port) throws IOException {
        UdpAisle aisle = new UdpAisle(port);
        aisles.add(aisle);
        return aisle;
    }

    private static void send(DatagramSocket from, String text, int port) throws IOException {
        // text.length() is used as the byte count, which matches getBytes() only for single-byte
        // characters; every text here is ASCII.
        from.send(new DatagramPacket(text.getBytes(), text.length(), LOOPBACK, port));
    }

    private static String receive(DatagramSocket at) throws IOException {
        // A 10-byte buffer; the longest text received here, "from peer", is 9 bytes.
        DatagramPacket packet = new DatagramPacket(new byte[10], 10);
        at.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    private static String text(Object[] event) {
        // The first element of a data event is the received byte array.
        return new String((byte[]) event[0]);
    }

    @Test
    void receivesFromAnySenderTrimmedAndCut() throws Exception {
        int port = freePort();
        Events events = new Events(open(port));
        try (DatagramSocket sender = new DatagramSocket(0, LOOPBACK)) {
            // 40 zero bytes followed by 2000 zero bytes from the same sender.
            sender.send(new DatagramPacket(new byte[40], 40, LOOPBACK, port));
            sender.send(new DatagramPacket(new byte[2000], 2000, LOOPBACK, port));
            Object[] event = next(events.data);
            // The callback gets 40 bytes, the datagram's length, not the size of the receive
            // buffer.
            assertEquals(40, ((byte[]) event[0]).length);
            assertEquals(sender.getLocalSocketAddress(), event[1]);
            // The 2000-byte datagram arrives cut to 1024 bytes.
            assertEquals(1024, ((byte[]) next(events.data)[0]).length);
        }
    }

    @Test
    void sendsToAnAddress() throws Exception {
        UdpAisle aisle = open(0);
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            peer.setSoTimeout(5000);
            // A host that does not resolve is skipped, and the dispatcher goes on to the next.
            aisle.sendData("lost".getBytes(), "no-such-host.invalid", peer.getLocalPort());
            aisle.sendData("hi".getBytes(), "127.0.0.1", peer.getLocalPort());
            // If the dispatcher had stopped at the bad host, receive would time out after five
            // seconds and fail.
            assertEquals("hi", receive(peer));
        }
    }

    @Test
    void connectFiltersAndDisconnectOpensAgain() throws Exception {
        int port = freePort();
        UdpAisle aisle = open(port);
        Events events = new Events(aisle);
        // sendData without an address throws IllegalStateException while no peer is connected.
        assertThrows(IllegalStateException.class, () -> aisle.sendData("early".getBytes()));
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
             DatagramSocket third = new DatagramSocket(0, LOOPBACK)) {
            peer.setSoTimeout(5000);
            // A first datagram shows that the read thread is running before connect.
            send(third, "before", port);
            assertEquals("before", text(next(events.data)));

            // Given by host name; the status event must report an address equal to this one.
            InetSocketAddress peerAddress = new InetSocketAddress("localhost", peer.getLocalPort());
            // Fails if connect takes more than five seconds, so connect must not wait on the
            // blocked read.
            assertTimeoutPreemptively(ofSeconds(5), () -> aisle.connect(peerAddress));
            Object[] status = next(events.status);
            assertEquals(Aisle.Status.CONNECTED, status[0]);
            assertEquals(peerAddress, status[1]);
            aisle.sendData("to peer".getBytes());
            assertEquals("to peer", receive(peer));
            // "dropped" is sent before "from peer", so getting "from peer" as the next event shows
            // the third socket's datagram was filtered out.
            send(third, "dropped", port);
            send(peer, "from peer", port);
            Object[] data = next(events.data);
            assertEquals("from peer", text(data));
            assertEquals(peer.getLocalSocketAddress(), data[1]);

            // Disconnect must also finish within five seconds while the read thread is in receive.
            assertTimeoutPreemptively(ofSeconds(5), aisle::disconnect);
            assertEquals(Aisle.Status.NOT_CONNECTED, next(events.status)[0]);
            // No remote address is kept once disconnected.
            assertNull(aisle.remoteAddress());
            send(third, "after", port);
            // Datagrams from the third socket are accepted again.
            assertEquals("after", text(next(events.data)));
        }
    }

    /**
     * The port is free again once the socket is closed and the read thread has left receive.
     */
    @Test
    void destroyClosesTheSocketAndEndsTheReadThread() throws Exception {
        int port = freePort();
        open(port).destroy();
        // Tries to bind the port up to 500 times, 10 ms apart, for about five seconds. Binding
        // succeeds only once the aisle's socket is closed.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port, LOOPBACK).close();
                return;
            } catch (SocketException e) {
                assertTrue(i < 500, "port still bound after 5 s");
                Thread.sleep(10);
            }
        }
    }
}
