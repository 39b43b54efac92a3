package org.apache.james.mime4j.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decodes quoted-printable content: {@code =XX} gives the byte of hexadecimal value XX, and
 * {@code =} at the end of a line is a soft line break that gives nothing. Any other {@code =}
 * is kept as it is.
 */
public class QuotedPrintableInputStream extends FilterInputStream {

    public QuotedPrintableInputStream(final InputStream in) {
        super(new PushbackInputStream(in, 2));
    }

    @Override
    public int read() throws IOException {
        final PushbackInputStream source = (PushbackInputStream) in;
        for (;;) {
            final int c = source.read();
            if (c != '=') {
                return c;
            }
            final int a = source.read();
            if (a == '\n') {
                continue;
            }
            final int b = source.read();
            if (a == '\r' && b == '\n') {
                continue;
            }
            final int hi = Character.digit(a, 16);
            final int lo = Character.digit(b, 16);
            if (a != -1 && b != -1 && hi >= 0 && lo >= 0) {
                return hi << 4 | lo;
            }
            if (b != -1) {
                source.unread(b);
            }
            if (a != -1) {
                source.unread(a);
            }
            return c;
        }
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        int n = 0;
        while (n < len) {
            final int c = read();
            if (c == -1) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }
}
