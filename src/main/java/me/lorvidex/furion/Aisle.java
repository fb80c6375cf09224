/*
 * Base for a two-way connection that keeps a CONNECTED or NOT_CONNECTED status and passes status
 * changes and received bytes to registered listeners. Subclasses call notifyStatus and notifyData
 * from their own threads and implement writeData, which their MessageDispatcher calls with queued
 * outgoing Data. The listener lists are copy-on-write, so a listener can be added or removed while
 * a notification is running.
 */
package me.lorvidex.furion;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Aisle {

    public enum Status {
        CONNECTED,
        NOT_CONNECTED
    }

    /**
     * Only notifyStatus changes this.
     */
    private Status status = Status.NOT_CONNECTED;
    private List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private List<DataListener> dataListeners = new CopyOnWriteArrayList<>();

    public Status status() {
        return status;
    }

    public void registerStatusListener(StatusListener statusListener) {
        // The contains check keeps one listener from being registered twice, so it gets one
        // callback per event.
        if (!statusListeners.contains(statusListener)) {
            statusListeners.add(statusListener);
        }
    }

    public void registerDataListener(DataListener dataListener) {
        if (!dataListeners.contains(dataListener)) {
            dataListeners.add(dataListener);
        }
    }

    public void removeStatusListener(StatusListener statusListener) {
        statusListeners.remove(statusListener);
    }

    public void removeDataListener(DataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    public void notifyStatus(Status status) {
        // The status is stored before listeners run, so a listener calling status() already sees
        // the new value; a repeated status still notifies everyone.
        this.status = status;
        for (StatusListener listener : statusListeners) {
            listener.onStatusChanged(status, remoteAddress(), this);
        }
    }

    public void notifyData(byte[] data, SocketAddress from) {
        for (DataListener listener : dataListeners) {
            listener.onDataReceive(data, from, this);
        }
    }

    abstract void writeData(Data data);

    public abstract SocketAddress remoteAddress();
}
