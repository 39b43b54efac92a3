package org.apache.james.mime4j.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.io.LineNumberInputStream;

/**
 * A source read by a {@link MimeTokenStream}, with the boundaries of the multiparts open in it.
 * Content read from it ends at a delimiter line of any of those boundaries, or at the end of the
 * source. A delimiter line owns the line end before it.
 */
final class MimeSource {

    final LineNumberInputStream in;
    /** The boundaries of the open multiparts, innermost last. */
    final List<byte[]> boundaries = new ArrayList<>();
    private int delimiterLength;
    private boolean closeDelimiter;

    MimeSource(final InputStream in) {
        this.in = new LineNumberInputStream(in);
    }

    /**
     * Returns the index in {@link #boundaries} of the boundary whose delimiter line starts at the
     * given offset, after an optional line end, or -1. Decides on whole lines only, whatever the
     * sizes of the source's reads.
     */
    int delimiter(int off) throws IOException {
        if (boundaries.isEmpty()) {
            return -1;
        }
        if (in.ensure(off + 2) && in.byteAt(off) == '\r' && in.byteAt(off + 1) == '\n') {
            off += 2;
        } else if (in.ensure(off + 1) && in.byteAt(off) == '\n') {
            off++;
        }
        if (!in.ensure(off + 2) || in.byteAt(off) != '-' || in.byteAt(off + 1) != '-') {
            return -1;
        }
        for (int i = boundaries.size() - 1; i >= 0; i--) {
            if (matches(boundaries.get(i), off + 2)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the delimiter last found closes its multipart. */
    boolean isCloseDelimiter() {
        return closeDelimiter;
    }

    /** Consumes the delimiter found at offset 0. */
    void skipDelimiter() throws IOException {
        in.skip(delimiterLength);
    }

    private boolean matches(final byte[] boundary, int off) throws IOException {
        if (!in.ensure(off + boundary.length)) {
            return false;
        }
        for (final byte b : boundary) {
            if (in.byteAt(off++) != (b & 0xFF)) {
                return false;
            }
        }
        closeDelimiter = in.ensure(off + 2) && in.byteAt(off) == '-' && in.byteAt(off + 1) == '-';
        if (closeDelimiter) {
            off += 2;
        }
        while (in.ensure(off + 1) && (in.byteAt(off) == ' ' || in.byteAt(off) == '\t')) {
            off++;
        }
        if (!in.ensure(off + 1)) {
            delimiterLength = off;
            return true;
        }
        if (in.byteAt(off) == '\n') {
            delimiterLength = off + 1;
            return true;
        }
        delimiterLength = off + 2;
        return in.byteAt(off) == '\r' && in.ensure(off + 2) && in.byteAt(off + 1) == '\n';
    }

    /** Returns a stream of the content from here to the next delimiter line or the end. */
    InputStream content() {
        return new InputStream() {

            private final byte[] single = new byte[1];
            private boolean started;
            private boolean ended;

            @Override
            public int read() throws IOException {
                return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                if (ended) {
                    return -1;
                }
                if (len == 0) {
                    return 0;
                }
                if (!started) {
                    started = true;
                    ended = delimiter(0) >= 0;
                    return read(b, off, len);
                }
                for (;;) {
                    final int lf = in.indexOf('\n', 0);
                    if (lf >= 0) {
                        final int lineEnd = lf > 0 && in.byteAt(lf - 1) == '\r' ? lf - 1 : lf;
                        if (lineEnd > 0) {
                            return in.read(b, off, Math.min(len, lineEnd));
                        }
                        if (delimiter(0) >= 0) {
                            ended = true;
                            return -1;
                        }
                        return in.read(b, off, Math.min(len, lf + 1));
                    }
                    final int n = in.buffered();
                    final int safe = n > 0 && in.byteAt(n - 1) == '\r' ? n - 1 : n;
                    if (safe > 0) {
                        return in.read(b, off, Math.min(len, safe));
                    }
                    if (!in.fill()) {
                        ended = n == 0;
                        return ended ? -1 : in.read(b, off, Math.min(len, n));
                    }
                }
            }
        };
    }
}
