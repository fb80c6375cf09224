/*
 * TCP connection over one Socket. connect, or attach with an already connected socket, leads to
 * connectSuccess, which reports CONNECTED, starts the dispatcher that writes the bytes queued by
 * sendData, and starts a thread that reads chunks through the IReader and hands them to data
 * listeners. disconnect reports NOT_CONNECTED, stops the dispatcher and closes the socket; it runs
 * when called directly, at end of stream, or after a read or write failure.
 */
package me.lorvidex.furion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TcpAisle extends Aisle {

    /**
     * Shared with the dispatcher: sendData adds, the dispatcher thread polls.
     */
    private ConcurrentLinkedQueue<Data> sendListQueue;
    private MessageDispatcher dispatcher;
    private Socket socket;
    private IReader reader;

    /**
     * Any read failure, including a timeout set through setTimeout, closes the connection. One
     * caused by disconnect() closing the socket does not report NOT_CONNECTED again.
     */
    private Runnable readRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                readData();
            } catch (IOException e) {
                if (status() == Status.CONNECTED) {
                    disconnect();
                }
                e.printStackTrace();
            }
        }
    };

    public TcpAisle() {
        this(new DefaultReader());
    }

    public TcpAisle(IReader reader) {
        this.reader = reader;
        // An unconnected socket is made up front for connect; attach replaces it.
        socket = new Socket();
        sendListQueue = new ConcurrentLinkedQueue<>();
        dispatcher = new MessageDispatcher(this, sendListQueue);
    }

    public void connect(SocketAddress remoteAddress) throws IOException {
        // A timeout of 0 waits with no limit.
        connect(remoteAddress, 0);
    }

    public void connect(SocketAddress remoteAddress, int timeout) throws IOException {
        // If connecting throws, connectSuccess never runs, so no status is reported and no threads
        // start.
        socket.connect(remoteAddress, timeout);
        connectSuccess();
    }

    private void connectSuccess() {
        // CONNECTED must be set before the read thread starts, because readData loops only while
        // the status is CONNECTED.
        notifyStatus(Status.CONNECTED);
        dispatcher.start();
        new Thread(readRunnable).start();
    }

    /**
     * 发送数据
     * @param buff 要发送的数据
     */
    public void sendData(byte[] buff) {
        Data data = new Data();
        data.buff = buff;
        // Data sent before connecting waits in the queue until the dispatcher starts; no address
        // is set since the socket has a single peer.
        sendListQueue.add(data);
    }

    /**
     * 不断循环读取数据
     */
    private void readData() throws IOException{
        // Taken once, so every chunk is reported with this address.
        SocketAddress remoteAddress = socket.getRemoteSocketAddress();
        while (status() == Status.CONNECTED) {
            byte[] chunk = reader.readTrunk(socket.getInputStream());
            if (chunk == null) {
                // The peer closed the stream; disconnect sets NOT_CONNECTED, which would also end
                // the loop.
                disconnect();
                break;
            } else {
                notifyData(chunk, remoteAddress);
            }
        }
    }

    /**
     * 往socket写数据，这个方法由分发消息的dispatcher调用
     * @param data 需要发送的数据
     */
    @Override
    void writeData(Data data) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(data.buff);
        } catch (IOException e) {
            // The read thread then fails on the closed socket but, seeing NOT_CONNECTED, does not
            // disconnect again.
            disconnect();
            e.printStackTrace();
        }
    }

    @Override
    public SocketAddress remoteAddress() {
        // Null while the socket has never been connected.
        return socket.getRemoteSocketAddress();
    }

    /**
     * 设置超时,传入0表示不设置超时
     * @param timeout
     */
    public void setTimeout(int timeout) {
        try {
            // On failure the error is only printed and the previous timeout stays.
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void attach(Socket socket) {
        // An unconnected socket is ignored: no status change, no threads, and the current socket
        // is kept.
        if (socket.isConnected()) {
            this.socket = socket;
            connectSuccess();
        }
    }

    /**
     * 断开socket连接,并停声明周期线程
     */
    public void disconnect() {
        // The status goes first so the read loop stops and the IOException caused by close is not
        // reported again; closing the socket also wakes a read waiting in the reader.
        notifyStatus(Status.NOT_CONNECTED);
        dispatcher.stop();
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
