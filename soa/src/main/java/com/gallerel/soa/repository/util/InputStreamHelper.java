package com.gallerel.soa.repository.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for streams.
 */
public final class InputStreamHelper {

    private static final Logger LOG = Logger.getLogger(InputStreamHelper.class.getName());

    private InputStreamHelper() {
    }

    /**
     * Copies the input to the output, up to the input's end.
     */
    public static void drain(InputStream in, OutputStream out) throws IOException {
        // read returns -1 only at the end. Neither stream is closed here.
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * @return the bytes of the input, up to its end
     */
    public static byte[] drain(InputStream in) throws IOException {
        // The whole input is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drain(in, out);
        return out.toByteArray();
    }

    /**
     * Closes the stream if there is one; a failure is only logged.
     */
    public static void close(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // Logged at FINE only, so a failed close is silent at default log levels.
            LOG.log(Level.FINE, "Closing a stream failed", e);
        }
    }
}
