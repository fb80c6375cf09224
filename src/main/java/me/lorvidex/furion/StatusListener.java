/*
 * Called on each notifyStatus, with the new status and current remote address.
 */
package me.lorvidex.furion;

import java.net.SocketAddress;

public interface StatusListener {
    void onStatusChanged(Aisle.Status newStatus, SocketAddress remote, Aisle aisle);
}
