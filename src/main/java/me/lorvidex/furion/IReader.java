/*
 * Splits a stream into chunks; TcpAisle treats null as end of stream.
 */
package me.lorvidex.furion;

import java.io.IOException;
import java.io.InputStream;

public interface IReader {
    byte[] readTrunk(InputStream inputStream) throws IOException;
}
