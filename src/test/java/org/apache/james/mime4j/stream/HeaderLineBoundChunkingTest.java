/*
 * Checks that the header-length limit trips at the same point however the input is split across
 * reads. Chunked serves bulk reads capped by a cycling list of sizes. events records states and
 * field names, and ends its list with the simple name of any MimeException. message builds input
 * containing one X-Long line of a chosen total length. Each test compares a whole-buffer reading
 * with one or more chunked readings.
 */
package org.apache.james.mime4j.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.mime4j.MimeException;
import org.junit.Assert;
import org.junit.Test;

public class HeaderLineBoundChunkingTest {

    /** Never returns more bytes per read than its sizes, taken in turn, allow. */
    private static class Chunked extends InputStream {

        /**
         * The bytes served, in order; pos is the index of the next byte to serve.
         */
        private final byte[] data;
        private final int[] sizes;
        private int pos;
        /**
         * Index into sizes; it only increases and wraps through the modulo on use.
         */
        private int next;

        Chunked(byte[] data, int... sizes) {
            this.data = data;
            this.sizes = sizes;
        }

        @Override
        public int read() {
            // The single-byte read ignores sizes entirely.
            return pos < data.length ? data[pos++] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (len == 0) {
                return 0;
            }
            if (pos >= data.length) {
                return -1;
            }
            // With sizes 12 and 4096, bulk reads return at most 12, then 4096, then 12 again, and
            // so on. Each read is also capped by len and by the bytes left.
            int n = Math.min(Math.min(len, sizes[next++ % sizes.length]), data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

    }

    private static List<String> events(MimeConfig config, InputStream in) throws IOException {
        List<String> events = new ArrayList<>();
        MimeTokenStream stream = new MimeTokenStream(config);
        stream.parse(in);
        try {
            for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
                // Fields are recorded by name only, so tests can check whether a given header was
                // reported.
                events.add(state == EntityState.T_FIELD ? "T_FIELD " + stream.getField().getName() : state.name());
            }
        } catch (MimeException e) {
            // An exception ends the list, so the last entry shows how the parse failed.
            events.add(e.getClass().getSimpleName());
        }
        return events;
    }

    private static byte[] message(String head, int longLineLength, String tail) {
        StringBuilder sb = new StringBuilder(head).append("X-Long: ");
        // Padding stops 2 bytes short so that the CRLF brings the line to exactly longLineLength.
        // With an empty head and 101, that gives 99 characters plus CRLF.
        while (sb.length() < head.length() + longLineLength - 2) {
            sb.append('a');
        }
        sb.append("\r\n").append(tail);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void overLongHeaderLineGivesTheSameEventsWhateverTheReadSizes() throws Exception {
        byte[] message = message("Subject: a\r\n", 13000, "\r\nbody");
        // The line limit is -1 and the expected failure is the header-length one.
        MimeConfig config = MimeConfig.copy(MimeConfig.DEFAULT).setMaxLineLen(-1).build();

        List<String> whole = events(config, new ByteArrayInputStream(message));
        // The first 12 bytes are exactly "Subject: a\r\n", so the long line begins on a read
        // boundary. Later sizes cut it at other points.
        List<String> chunked = events(config, new Chunked(message, 12, 4096, 4096, 1000, 4096));
        List<String> byteByByte = events(config, new Chunked(message, 1));

        // The exception follows T_START_HEADER directly, and no T_FIELD is reported even for the
        // Subject line before the long one.
        List<String> expected = Arrays.asList("T_START_MESSAGE", "T_START_HEADER", "MaxHeaderLengthLimitException");
        Assert.assertEquals(expected, whole);
        Assert.assertEquals(whole, chunked);
        Assert.assertEquals(whole, byteByByte);
    }

    @Test
    public void overLongHeaderLineInABodyPartGivesTheSameEventsWhateverTheReadSizes() throws Exception {
        byte[] message = message("Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nSubject: a\r\n", 13000,
                "\r\nbody\r\n--b--\r\n");
        MimeConfig config = MimeConfig.copy(MimeConfig.DEFAULT).setMaxLineLen(-1).build();

        List<String> whole = events(config, new ByteArrayInputStream(message));
        // The first 45 bytes end right after the outer header's blank line. The next 4 bytes are
        // "--b\r", which splits the delimiter line between its CR and LF.
        List<String> chunked = events(config, new Chunked(message, 45, 4, 12, 4096, 4096, 1000, 4096));

        Assert.assertEquals(whole, chunked);
        Assert.assertEquals("MaxHeaderLengthLimitException", whole.get(whole.size() - 1));
        // The Subject header of the body part must not be reported before the failure.
        Assert.assertFalse(whole.toString(), whole.contains("T_FIELD Subject"));
    }

    @Test
    public void headerLineOfExactlyMaxHeaderLenIsStillAccepted() throws Exception {
        MimeConfig config = MimeConfig.copy(MimeConfig.DEFAULT).setMaxLineLen(-1).setMaxHeaderLen(100).build();
        // The field text is 99 bytes and the line is 101 bytes with its CRLF, under a limit of
        // 100.
        byte[] message = message("", 101, "\r\nbody");

        List<String> whole = events(config, new ByteArrayInputStream(message));
        Assert.assertTrue(whole.toString(), whole.contains("T_FIELD X-Long"));
        // Reads of 50 and 51 bytes cover the whole line, and the rest arrives one byte at a time.
        Assert.assertEquals(whole, events(config, new Chunked(message, 50, 51, 1)));
    }

}
