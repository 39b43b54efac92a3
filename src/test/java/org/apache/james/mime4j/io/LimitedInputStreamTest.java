/*
 * Tests LimitedInputStream, which wraps a stream with a byte limit. Reads up to the limit succeed,
 * and getPosition counts the bytes consumed. A stream that ends at or before the limit reaches end
 * of stream normally. Any read or skip that would go beyond the limit throws IOException.
 */
package org.apache.james.mime4j.io;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class LimitedInputStreamTest {

    @Test
    public void testUpToLimitRead() throws IOException {
        byte[] data = {'0', '1', '2', '3', '4', '5', '6'};

        LimitedInputStream limitedStream = new LimitedInputStream(InputStreams.create(data), 3L);
        Assert.assertEquals(0L, limitedStream.getPosition());
        Assert.assertTrue(limitedStream.read() != -1);
        Assert.assertEquals(1L, limitedStream.getPosition());
        byte[] tmp = new byte[3];
        // One byte is already consumed, so only 2 of the 3 requested bytes fit under the limit: 1
        // + 2 = 3.
        Assert.assertEquals(2L, limitedStream.read(tmp));
        Assert.assertEquals(3L, limitedStream.getPosition());
        // The position now equals the limit while data remains, so single reads, array reads and
        // skip all throw.
        try {
            limitedStream.read();
            Assert.fail("IOException should have been thrown");
        } catch (IOException e) {
            // expected
        }
        try {
            limitedStream.read(tmp);
            Assert.fail("IOException should have been thrown");
        } catch (IOException e) {
            // expected
        }
        try {
            limitedStream.skip(2L);
            Assert.fail("IOException should have been thrown");
        } catch (IOException e) {
            // expected
        }
        limitedStream.close();
    }

    @Test
    public void streamEndingExactlyAtTheLimitShouldBeReadInFull() throws IOException {
        // len == limit, with no further byte
        byte[] data = {'0', '1', '2'};

        LimitedInputStream limitedStream = new LimitedInputStream(InputStreams.create(data), 3L);
        byte[] tmp = new byte[8];
        Assert.assertEquals(3L, limitedStream.read(tmp));
        // no more data
        Assert.assertEquals(-1L, limitedStream.read(tmp));
        Assert.assertEquals(-1L, limitedStream.read());
        // At real end of data, skip returns 0 instead of throwing, because no byte lies past the
        // limit.
        Assert.assertEquals(0L, limitedStream.skip(1L));
    }

    @Test
    public void emptyStreamShouldNotExceedAZeroLimit() throws IOException {
        // A zero limit on empty data reports end of stream rather than overflow.
        LimitedInputStream limitedStream = new LimitedInputStream(InputStreams.create(new byte[0]), 0L);
        Assert.assertEquals(-1L, limitedStream.read());
    }

    @Test
    public void oneByteOverTheLimitShouldBeRejected() throws IOException {
        byte[] data = {'0', '1', '2', '3'};

        // Four bytes against a limit of 3 leave exactly one byte beyond the limit.
        LimitedInputStream limitedStream = new LimitedInputStream(InputStreams.create(data), 3L);
        byte[] tmp = new byte[8];
        // the first read stops at the limit; the next read reaches the byte past it and throws
        Assert.assertEquals(3L, limitedStream.read(tmp));
        try {
            limitedStream.read(tmp);
            Assert.fail("IOException should have been thrown");
        } catch (IOException e) {
            // expected
        }
    }
}
