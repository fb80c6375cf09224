/*
 * One queued outgoing message: bytes plus destination, which TcpAisle leaves null.
 */
package me.lorvidex.furion;

import java.net.SocketAddress;

class Data {
    SocketAddress address;
    byte[] buff;
}
