package org.apache.james.mime4j.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Factory of input streams.
 */
public final class InputStreams {

    private InputStreams() {
    }

    /** Returns a stream that reads the given bytes. */
    public static InputStream create(final byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
