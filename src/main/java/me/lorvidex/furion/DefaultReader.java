/*
 * Reads one chunk of at most 1024 bytes per call.
 */
package me.lorvidex.furion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DefaultReader implements IReader{
    @Override
    public byte[] readTrunk(InputStream inputStream) throws IOException {
        byte[] data = new byte[1024];
        int result = inputStream.read(data);
        // A return of -1 means end of stream; the null tells TcpAisle to disconnect.
        if (result == -1) {
            return null;
        }
        // Trimmed to the count read: 300 bytes read gives a 300-byte array.
        return Arrays.copyOf(data, result);
    }
}
