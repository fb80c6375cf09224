/*
 * UDP endpoint bound when constructed, which also starts the dispatcher and a receive thread, so
 * datagrams are taken in before any connect. connect only records a peer and reports CONNECTED;
 * while a peer is set, datagrams from other addresses are dropped and sendData(byte[]) targets
 * that peer. sendData with host and port works with or without a peer. disconnect just clears the
 * peer, while destroy ends both threads and closes the socket.
 */
package me.lorvidex.furion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UdpAisle extends Aisle{

    private ConcurrentLinkedQueue<Data> sendListQueue;
    private MessageDispatcher dispatcher;
    private DatagramSocket socket;
    /**
     * Volatile so the receive thread sees destroy's false; it is checked only between datagrams.
     */
    private volatile boolean reading = false;
    /**
     * The connected peer, or null. Kept here instead of connecting the socket, because the socket
     * stays locked while the read thread waits in receive.
     */
    private volatile SocketAddress remote;

    private Runnable readRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                readData();
            } catch (IOException e) {
                // Any IOException, including a timeout or the socket being closed by destroy, ends
                // the receive thread for good without a status change.
                e.printStackTrace();
            }
        }
    };

    public UdpAisle() throws IOException {
        // Port 0 lets the system pick a free port.
        this(0);
    }

    public UdpAisle(int port) throws IOException {
        socket = new DatagramSocket(port);
        sendListQueue = new ConcurrentLinkedQueue<>();
        dispatcher = new MessageDispatcher(this, sendListQueue);
        // If the DatagramSocket constructor throws, neither thread is started.
        dispatcher.start();
        reading = true;
        new Thread(readRunnable).start();
    }

    public void connect(SocketAddress remoteAddress) throws IOException{
        // The peer is stored before CONNECTED is reported, so listeners get it as the remote
        // address.
        remote = remoteAddress;
        notifyStatus(Status.CONNECTED);
    }

    /**
     * 不断循环读取数据
     */
    private void readData() throws IOException {
        while (reading) {
            // A fresh buffer per datagram; receive drops anything past 1024 bytes.
            byte[] buff = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            socket.receive(packet);
            // Read once, so the null check and the comparison use the same value even if
            // disconnect clears it meanwhile.
            SocketAddress peer = remote;
            // Address and port must both match; the same host on another port is dropped.
            if (peer != null && !peer.equals(packet.getSocketAddress())) {
                continue;
            }
            // Only the received bytes are copied: a 20-byte datagram gives a 20-byte array, not
            // 1024.
            notifyData(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                    packet.getOffset() + packet.getLength()), packet.getSocketAddress());
        }
    }

    /**
     * 发送数据
     * @param buff 要发送的数据
     */
    public void sendData(byte[] buff) {
        // Local copy so the check and the stored address are the same value.
        SocketAddress peer = remote;
        if (peer == null) {
            // Nothing is queued when there is no peer.
            throw new IllegalStateException("DatagramSocket doesn't connected");
        }
        Data data = new Data();
        data.buff = buff;
        data.address = peer;
        sendListQueue.add(data);
    }

    public void sendData(byte[] buff, String host, int port) {
        Data data = new Data();
        data.buff = buff;
        // The host is resolved here on the caller's thread; a port outside 0 to 65535 throws right
        // away.
        data.address = new InetSocketAddress(host, port);
        sendListQueue.add(data);
    }

    /**
     * 往socket写数据，这个方法由分发消息的dispatcher调用
     * @param data 需要发送的数据
     */
    @Override
    void writeData(Data data) {
        // sendData(byte[]) addresses its Data to the connected peer, so every Data has an address.
        // One whose host did not resolve is reported and skipped, so the dispatcher keeps running.
        DatagramPacket packet = new DatagramPacket(data.buff, data.buff.length);
        try {
            packet.setSocketAddress(data.address);
            socket.send(packet);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SocketAddress remoteAddress() {
        // Null before connect and after disconnect.
        return remote;
    }

    /**
     * 设置超时,传入0表示不设置超时
     * @param timeout
     */
    public void setTimeout(int timeout) {
        try {
            // A receive that times out ends the receive thread.
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        // NOT_CONNECTED is reported before the peer is cleared, so listeners still get the old
        // peer as remote.
        notifyStatus(Status.NOT_CONNECTED);
        // The receive thread keeps running and now accepts datagrams from any sender.
        remote = null;
    }

    public void destroy() {
        // The flag goes false first; closing the socket then wakes a waiting receive, whose
        // exception ends the thread.
        reading = false;
        dispatcher.stop();
        socket.close();
    }
}
