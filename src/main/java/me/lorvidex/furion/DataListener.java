/*
 * Called for each received chunk, with its sender and the receiving Aisle.
 */
package me.lorvidex.furion;

import java.net.SocketAddress;

public interface DataListener {
    void onDataReceive(byte[] data, SocketAddress from, Aisle aisle);
}
