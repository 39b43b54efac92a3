package org.apache.james.mime4j.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeIOException;

/**
 * Reads at most a given number of bytes from a stream. A read or skip beyond the limit, while the
 * wrapped stream still has data, throws a {@link MimeIOException} whose cause is a
 * {@link MaxContentLengthLimitException}; a stream that ends within the limit ends normally.
 */
public class LimitedInputStream extends FilterInputStream {

    private final long limit;
    private long position;

    public LimitedInputStream(final InputStream in, final long limit) {
        super(in);
        this.limit = limit;
    }

    /** Returns the number of bytes consumed so far. */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        if (position >= limit) {
            return endOrOverLimit();
        }
        final int b = in.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= limit) {
            return endOrOverLimit();
        }
        final int n = in.read(b, off, (int) Math.min(len, limit - position));
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        if (position >= limit) {
            endOrOverLimit();
            return 0;
        }
        final long skipped = in.skip(Math.min(n, limit - position));
        position += skipped;
        return skipped;
    }

    /** At the limit: -1 when the wrapped stream ends there too, else the limit is exceeded. */
    private int endOrOverLimit() throws IOException {
        if (in.read() == -1) {
            return -1;
        }
        throw new MimeIOException(new MaxContentLengthLimitException(
                "Content is longer than the limit of " + limit + " bytes"));
    }
}
