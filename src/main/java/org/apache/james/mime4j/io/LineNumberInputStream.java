package org.apache.james.mime4j.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Buffers a source and counts the lines consumed from it. The parser looks ahead into the buffer
 * through {@link #ensure(int)}, {@link #byteAt(int)} and {@link #indexOf(int, int)}, at offsets
 * from the next unread byte, and consumes bytes through {@link #read(byte[], int, int)} and
 * {@link #skip(long)}. Only consumed bytes count towards the line number, so it does not depend
 * on how much the source returns per read.
 */
public class LineNumberInputStream extends InputStream {

    private static final int CHUNK = 4096;

    private final InputStream in;
    private byte[] buffer = new byte[CHUNK];
    private int pos;
    private int end;
    private boolean eof;
    private int lineNumber = 1;

    public LineNumberInputStream(final InputStream in) {
        this.in = in;
    }

    /** Returns the 1-based number of the line that the next unread byte belongs to. */
    public int getLineNumber() {
        return lineNumber;
    }

    /** Returns the number of bytes buffered ahead of the next unread byte. */
    public int buffered() {
        return end - pos;
    }

    /**
     * Reads one more chunk of the source into the buffer.
     *
     * @return false at the end of the source
     */
    public boolean fill() throws IOException {
        if (eof) {
            return false;
        }
        if (pos > 0) {
            System.arraycopy(buffer, pos, buffer, 0, end - pos);
            end -= pos;
            pos = 0;
        }
        if (end == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        final int n = in.read(buffer, end, Math.min(buffer.length - end, CHUNK));
        if (n < 0) {
            eof = true;
            return false;
        }
        end += n;
        return true;
    }

    /** Buffers at least {@code n} bytes, unless the source ends first; returns whether it could. */
    public boolean ensure(final int n) throws IOException {
        while (end - pos < n) {
            if (!fill()) {
                return false;
            }
        }
        return true;
    }

    /** Returns the buffered byte at the given offset from the next unread byte. */
    public int byteAt(final int offset) {
        return buffer[pos + offset] & 0xFF;
    }

    /** Returns the offset of the first buffered byte {@code b} at or after {@code from}, or -1. */
    public int indexOf(final int b, final int from) {
        for (int i = pos + from; i < end; i++) {
            if (buffer[i] == (byte) b) {
                return i - pos;
            }
        }
        return -1;
    }

    @Override
    public int read() throws IOException {
        if (!ensure(1)) {
            return -1;
        }
        final int b = buffer[pos] & 0xFF;
        consume(1);
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensure(1)) {
            return -1;
        }
        final int n = Math.min(len, end - pos);
        System.arraycopy(buffer, pos, b, off, n);
        consume(n);
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        if (n <= 0 || !ensure(1)) {
            return 0;
        }
        final int skipped = (int) Math.min(n, end - pos);
        consume(skipped);
        return skipped;
    }

    private void consume(final int n) {
        for (int i = pos; i < pos + n; i++) {
            if (buffer[i] == '\n') {
                lineNumber++;
            }
        }
        pos += n;
    }

    /** Where a message or a body part begins in the source. */
    public static final class Entity {

        private final int lineNumber;

        public Entity(final int lineNumber) {
            this.lineNumber = lineNumber;
        }

        /** Returns the 1-based number of the line on which the entity's header begins. */
        public int getLineNumber() {
            return lineNumber;
        }
    }
}
