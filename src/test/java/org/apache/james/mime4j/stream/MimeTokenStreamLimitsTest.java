/*
 * Drives MimeTokenStream over small in-memory messages to check where each MimeConfig limit starts
 * to reject input, using both the line terminator and multipart boundaries as edge cases. Each
 * test builds its own stream through parse(), then either steps next() through the entity states
 * or reads the current content through getInputStream() or getDecodedInputStream(). Limits on
 * lines and header fields surface from next() as MimeException subtypes. The content limit can
 * surface from next() or, when content is read through a stream, as an IOException, so the tests
 * check for both. The helpers line(), atBody(), headerOf() and countFields() build the inputs and
 * walk the states so that the byte counts in each test stay easy to trace.
 */
package org.apache.james.mime4j.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.MimeIOException;
import org.apache.james.mime4j.io.MaxContentLengthLimitException;
import org.apache.james.mime4j.io.MaxHeaderLengthLimitException;
import org.apache.james.mime4j.io.MaxHeaderLimitException;
import org.apache.james.mime4j.util.ContentUtil;
import org.junit.Test;

/**
 * Tests the size limits of {@link MimeConfig} as applied by {@link MimeTokenStream}:
 * line length, content length, header field length and header field count.
 */
public class MimeTokenStreamLimitsTest {

    /**
     * The message is encoded as US-ASCII, so every character is one byte and the string lengths
     * below are the byte counts the limits see. No next() is called here, so the callers' first
     * next() is the step that yields T_START_HEADER.
     */
    private static MimeTokenStream parse(String msg, MimeConfig config) {
        MimeTokenStream stream = new MimeTokenStream(config);
        stream.parse(new ByteArrayInputStream(msg.getBytes(StandardCharsets.US_ASCII)));
        return stream;
    }

    /** A {@code "Subject: aaa..."} header line of {@code length} characters, without line terminator. */
    private static String line(int length) {
        // The prefix is already 9 characters, so the loop only pads when length is larger than 9;
        // line(998) is "Subject: " followed by 989 'a' characters.
        StringBuilder line = new StringBuilder("Subject: ");
        while (line.length() < length) {
            line.append('a');
        }
        return line.toString();
    }

    // maxLineLen: the limit includes the line terminator

    @Test
    public void headerLineOfExactlyMaxLineLenBytesShouldBeAccepted() throws Exception {
        // 998 characters plus CRLF make a 1000-byte line, which the default config must accept,
        // while the 1002-byte line in defaultConfigShouldRejectALineOf1000CharactersAndCrlf must
        // fail.
        MimeTokenStream stream = parse(line(998) + "\r\n\r\nbody\r\n", MimeConfig.DEFAULT);

        // A single field gives exactly one T_FIELD between T_START_HEADER and T_END_HEADER, and
        // then the body follows.
        assertEquals(EntityState.T_START_HEADER, stream.next());
        assertEquals(EntityState.T_FIELD, stream.next());
        assertEquals(EntityState.T_END_HEADER, stream.next());
        assertEquals(EntityState.T_BODY, stream.next());
    }

    @Test
    public void lfTerminatedHeaderLineOfExactlyMaxLineLenBytesShouldBeAccepted() throws Exception {
        // "Subject: a" is 10 bytes, and with its LF the line is 11 bytes, equal to the limit.
        MimeTokenStream stream = parse("Subject: a\n\nbody\n",
                MimeConfig.custom().setMaxLineLen(11).build());

        assertEquals(EntityState.T_START_HEADER, stream.next());
        assertEquals(EntityState.T_FIELD, stream.next());
        assertEquals(EntityState.T_END_HEADER, stream.next());
    }

    @Test
    public void unterminatedLineOfExactlyMaxLineLenBytesShouldBeAccepted() throws Exception {
        // With no terminator the line is 10 bytes; a limit of 11 passes, while the same input
        // fails at a limit of 10 in unterminatedLineLongerThanMaxLineLenShouldBeRejected.
        MimeTokenStream stream = parse("Subject: a",
                MimeConfig.custom().setMaxLineLen(11).build());

        assertEquals(EntityState.T_START_HEADER, stream.next());
        assertEquals(EntityState.T_FIELD, stream.next());
        assertEquals("Subject", stream.getField().getName());
    }

    @Test
    public void headerLineLongerThanMaxLineLenShouldBeRejected() throws Exception {
        // "Subject: abc" plus CRLF is 14 bytes, which is over the limit of 12.
        MimeTokenStream stream = parse("Subject: abc\r\n\r\nbody\r\n",
                MimeConfig.custom().setMaxLineLen(12).build());

        // This first call only reaches the header start; the field line is read, and must throw,
        // in the second call.
        stream.next();
        try {
            stream.next();
            fail("MimeException expected");
        } catch (MimeException e) {
            // expected
        }
    }

    @Test
    public void defaultConfigShouldRejectALineOf1000CharactersAndCrlf() throws Exception {
        // line(1000) plus CRLF is 1002 bytes, which is past the default limit that the 1000-byte
        // case above stays within.
        MimeTokenStream stream = parse(line(1000) + "\r\n\r\nbody\r\n", MimeConfig.DEFAULT);

        stream.next();
        try {
            stream.next();
            fail("MimeException expected");
        } catch (MimeException e) {
            // expected
        }
    }

    @Test
    public void unterminatedLineLongerThanMaxLineLenShouldBeRejected() throws Exception {
        MimeTokenStream stream = parse("Subject: a",
                MimeConfig.custom().setMaxLineLen(10).build());

        stream.next();
        try {
            stream.next();
            fail("MimeException expected");
        } catch (MimeException e) {
            // expected
        }
    }

    // maxContentLen: the CRLF preceding a body delimiter does not count towards the limit

    private static MimeTokenStream atBody(String msg, MimeConfig config) throws Exception {
        // The loop only stops at T_BODY, so callers must pass a message whose first entity has a
        // body.
        MimeTokenStream stream = parse(msg, config);
        while (stream.getState() != EntityState.T_BODY) {
            stream.next();
        }
        return stream;
    }

    @Test
    public void zeroMaxContentLenShouldDisableTheCheck() throws Exception {
        // The message has a preamble, one part and an epilogue. With a limit of 0 none of them may
        // be rejected, even though each one is longer than 0 bytes.
        String msg = "Content-Type: multipart/mixed; boundary=b\r\n"
                + "\r\n"
                + "preamble\r\n"
                + "--b\r\n"
                + "\r\n"
                + "part\r\n"
                + "--b--\r\n"
                + "epilogue\r\n";
        MimeTokenStream stream = parse(msg, MimeConfig.custom().setMaxContentLen(0).build());

        int bodies = 0;
        // The loop starts from the current state, so the state before the first next() is tested
        // too. Only T_BODY content is read; next() skips the preamble and epilogue without the
        // test reading them.
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            if (state == EntityState.T_BODY) {
                // The CRLF before "--b" belongs to the delimiter, so the part's content is exactly
                // the 4 bytes "part".
                assertEquals("part",
                        new String(ContentUtil.buffer(stream.getInputStream()), StandardCharsets.US_ASCII));
                bodies++;
            }
        }
        assertEquals(1, bodies);
    }

    @Test
    public void emptyBodyShouldNotExceedAZeroLimit() throws Exception {
        // Even empty input reaches T_BODY, and its content stream is at end at once, so 0 bytes
        // can never go over a zero limit.
        MimeTokenStream stream = atBody("", MimeConfig.custom().setMaxContentLen(0).build());

        assertEquals(-1, stream.getInputStream().read());
    }

    @Test
    public void bodyOfExactlyMaxContentLenBytesShouldBeAccepted() throws Exception {
        // The body "hello" has no trailing terminator, so it is exactly 5 bytes, equal to the
        // limit. After it is fully read, next() ends the message.
        MimeTokenStream stream = atBody("Subject: a\r\n\r\nhello",
                MimeConfig.custom().setMaxContentLen(5).build());

        assertEquals("hello",
                new String(ContentUtil.buffer(stream.getInputStream()), StandardCharsets.US_ASCII));
        assertEquals(EntityState.T_END_MESSAGE, stream.next());
    }

    @Test
    public void partsOfExactlyMaxContentLenBytesShouldBeSkippedByNext() throws Exception {
        // The preamble "01234" and the part "abcde" are 5 bytes each only because the CRLF before
        // each delimiter is left out; counting it would make them 7 bytes.
        String msg = "Content-Type: multipart/mixed; boundary=b\r\n"
                + "\r\n"
                + "01234\r\n"
                + "--b\r\n"
                + "\r\n"
                + "abcde\r\n"
                + "--b--\r\n";
        MimeTokenStream stream = parse(msg, MimeConfig.custom().setMaxContentLen(5).build());

        EntityState state = stream.getState();
        // Nothing is read here, so next() must skip each 5-byte region by itself. The test passes
        // only if none of those skips throws.
        while (state != EntityState.T_END_OF_STREAM) {
            state = stream.next();
        }
    }

    @Test
    public void contentLimitShouldApplyToTheWholeBodyAcrossContentStreams() throws Exception {
        MimeTokenStream stream = atBody("Subject: a\r\n\r\nhello!",
                MimeConfig.custom().setMaxContentLen(5).build());

        // the first four bytes are within the limit; the rest, read through a new stream, exceeds it
        byte[] buf = new byte[4];
        // 4 of the 6 bytes are read. The second stream goes on from the fifth byte, and the count
        // carries over, so "o!" brings the total to 6, which is more than 5.
        assertEquals(4, stream.getInputStream().read(buf));
        try {
            ContentUtil.buffer(stream.getInputStream());
            fail("the 6-byte body exceeds maxContentLen=5");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void contentLimitShouldApplyAcrossRawAndDecodedContentStreams() throws Exception {
        MimeTokenStream stream = atBody("Subject: a\r\n\r\nhello!",
                MimeConfig.custom().setMaxContentLen(5).build());

        // the raw and the decoded content streams share one limit
        assertEquals(4, stream.getInputStream().read(new byte[4]));
        try {
            // The decoded stream is charged against the same counter that already holds 4 bytes
            // from the raw stream.
            ContentUtil.buffer(stream.getDecodedInputStream());
            fail("the 6-byte body exceeds maxContentLen=5");
        } catch (IOException e) {
            // expected
        }
    }

    /** A body of exactly the limit may be read in pieces through several streams. */
    @Test
    public void bodyOfExactlyTheLimitReadThroughSeveralStreamsShouldBeAccepted() throws Exception {
        MimeTokenStream stream = atBody("Subject: a\r\n\r\nhello",
                MimeConfig.custom().setMaxContentLen(5).build());

        // 4 bytes through one stream plus 1 through another total 5, exactly the limit, so the
        // remaining "o" is returned without error.
        assertEquals(4, stream.getInputStream().read(new byte[4]));
        assertEquals("o", new String(ContentUtil.buffer(stream.getInputStream()), StandardCharsets.US_ASCII));
    }

    /** Draining the rest of a partly read preamble in next() counts against the limit as well. */
    @Test
    public void contentLimitShouldApplyWhenNextDrainsAPartlyReadPreamble() throws Exception {
        String msg = "Content-Type: multipart/mixed; boundary=b\r\n"
                + "\r\n"
                + "0123456789\r\n"
                + "--b\r\n"
                + "\r\n"
                + "x\r\n"
                + "--b--\r\n";
        // The preamble "0123456789" is 10 bytes, which is over the limit of 8.
        MimeTokenStream stream = parse(msg, MimeConfig.custom().setMaxContentLen(8).build());

        while (stream.getState() != EntityState.T_PREAMBLE) {
            stream.next();
        }
        // These 5 bytes are within the limit. The other 5, which next() must drain to reach the
        // first part, bring the total to 10.
        assertEquals(5, stream.getInputStream().read(new byte[5]));

        try {
            stream.next();
            fail("the 10-byte preamble exceeds maxContentLen=8");
        } catch (IOException | MimeException e) {
            // expected
        }
    }

    @Test
    public void eachPartShouldGetItsOwnContentLimit() throws Exception {
        // The preamble, both parts and the epilogue "vwxyz" (which has no trailing terminator) are
        // 5 bytes each, equal to the limit.
        String msg = "Content-Type: multipart/mixed; boundary=b\r\n"
                + "\r\n"
                + "01234\r\n"
                + "--b\r\n"
                + "\r\n"
                + "abcde\r\n"
                + "--b\r\n"
                + "\r\n"
                + "fghij\r\n"
                + "--b--\r\n"
                + "vwxyz";
        MimeTokenStream stream = parse(msg, MimeConfig.custom().setMaxContentLen(5).build());

        StringBuilder bodies = new StringBuilder();
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            if (state == EntityState.T_BODY || state == EntityState.T_PREAMBLE || state == EntityState.T_EPILOGUE) {
                // the limit is reset for every body, preamble and epilogue
                assertEquals(2, stream.getInputStream().read(new byte[2]));
                // Each region is read as 2 bytes and then 3. Without a reset, the second region
                // would reach 7 bytes against a limit of 5 and fail.
                bodies.append(new String(ContentUtil.buffer(stream.getInputStream()),
                        StandardCharsets.US_ASCII)).append('|');
            }
        }
        // The first 2 bytes of each region are dropped, so "01234" gives "234", "abcde" gives
        // "cde", "fghij" gives "hij" and "vwxyz" gives "xyz", in the order the states occur.
        assertEquals("234|cde|hij|xyz|", bodies.toString());
    }

    @Test
    public void exceededContentLimitShouldBeReportedAsMimeException() throws Exception {
        String msg = "Content-Type: multipart/mixed; boundary=b\r\n"
                + "\r\n"
                + "0123456789\r\n"
                + "--b\r\n"
                + "\r\n"
                + "x\r\n"
                + "--b--\r\n";
        // The 10-byte preamble is never read through a stream, so next() hits the limit while
        // draining it and throws MaxContentLengthLimitException directly.
        MimeTokenStream stream = parse(msg, MimeConfig.custom().setMaxContentLen(5).build());

        try {
            while (stream.next() != EntityState.T_END_OF_STREAM) {
                // consume
            }
            fail("the preamble exceeds maxContentLen");
        } catch (MaxContentLengthLimitException e) {
            // expected
        }
    }

    @Test
    public void exceededContentLimitOnABodyReadShouldBeAMimeIOException() throws Exception {
        MimeTokenStream stream = atBody("Subject: a\r\n\r\nhello!",
                MimeConfig.custom().setMaxContentLen(5).build());

        try {
            // A read through the content stream reports the exceeded limit as a MimeIOException,
            // with the limit exception kept as its cause.
            ContentUtil.buffer(stream.getInputStream());
            fail("the 6-byte body exceeds maxContentLen=5");
        } catch (MimeIOException expected) {
            assertTrue(expected.getCause() instanceof MaxContentLengthLimitException);
        }
    }

    // maxHeaderLen: limits the length of a single header field

    @Test
    public void fieldOfExactlyMaxHeaderLenBytesShouldBeAccepted() throws Exception {
        // accepted with either line terminator
        for (String eol : new String[] { "\n", "\r\n" }) {
            // The field text is 10 bytes; the raw line is 11 bytes with LF and 12 with CRLF, and
            // both forms must pass a limit of 11.
            MimeTokenStream stream = parse("Subject: a" + eol + eol + "body" + eol,
                    MimeConfig.custom().setMaxHeaderLen(11).build());

            assertEquals(EntityState.T_START_HEADER, stream.next());
            assertEquals(EntityState.T_FIELD, stream.next());
            assertEquals("Subject", stream.getField().getName());
        }
    }

    /**
     * "Subject: a" (10) plus the folding CRLF (1) plus " b" (2) plus the final CRLF (1) is 14
     * bytes, which equals the limit. As in fieldOfExactlyMaxHeaderLenBytesShouldBeAccepted, each
     * line end counts as one byte.
     */
    @Test
    public void foldedFieldOfExactlyMaxHeaderLenBytesShouldBeAccepted() throws Exception {
        // a field folded over two lines
        MimeTokenStream stream = parse("Subject: a\r\n b\r\n\r\nbody\r\n",
                MimeConfig.custom().setMaxHeaderLen(14).build());

        assertEquals(EntityState.T_START_HEADER, stream.next());
        assertEquals(EntityState.T_FIELD, stream.next());
        assertEquals("Subject", stream.getField().getName());
    }

    @Test
    public void fieldLongerThanMaxHeaderLenShouldBeRejected() throws Exception {
        // The same field that passes at 11 in fieldOfExactlyMaxHeaderLenBytesShouldBeAccepted must
        // fail at 10.
        MimeTokenStream stream = parse("Subject: a\r\n\r\nbody\r\n",
                MimeConfig.custom().setMaxHeaderLen(10).build());

        // The header-length check fires when the field is read, which is the second call.
        stream.next();
        try {
            stream.next();
            fail("MaxHeaderLengthLimitException expected");
        } catch (MaxHeaderLengthLimitException e) {
            // expected
        }
    }

    // maxHeaderCount: the limit counts the fields; the closing blank line does not count

    /** {@code fieldCount} short header fields, followed by the closing blank line and a body. */
    private static String headerOf(int fieldCount, String eol) {
        // Each field name carries its index, so all fields are distinct. Every field has the same
        // length while the index stays below 10, which holds for the counts used here.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < fieldCount; i++) {
            msg.append("X-Field-").append(i).append(": v").append(eol);
        }
        return msg.append(eol).append("body").append(eol).toString();
    }

    private static int countFields(MimeTokenStream stream) throws Exception {
        int fields = 0;
        // Walks every state up to the end of the stream. Any limit exception from next()
        // propagates to the caller instead of being counted.
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            if (state == EntityState.T_FIELD) {
                fields++;
            }
        }
        return fields;
    }

    @Test
    public void headerOfExactlyMaxHeaderCountFieldsShouldBeAccepted() throws Exception {
        for (String eol : new String[] { "\n", "\r\n" }) {
            // For limits of 1 to 3 and both terminators, exactly max fields plus the blank line
            // and body must pass, and all of them must be reported as fields.
            for (int max = 1; max <= 3; max++) {
                MimeTokenStream stream = parse(headerOf(max, eol),
                        MimeConfig.custom().setMaxHeaderCount(max).build());

                assertEquals(max, countFields(stream));
            }
        }
    }

    /** No blank line and no body: the fields alone already reach the limit. */
    @Test
    public void headerOfExactlyMaxHeaderCountFieldsWithoutBodyShouldBeAccepted() throws Exception {
        // The input ends right after the second field's CRLF, so no blank line or body follows the
        // two fields.
        MimeTokenStream stream = parse("A: 1\r\nB: 2\r\n", MimeConfig.custom().setMaxHeaderCount(2).build());

        assertEquals(2, countFields(stream));
    }

    @Test
    public void headerOfOneFieldMoreThanMaxHeaderCountShouldBeRejected() throws Exception {
        for (int max = 1; max <= 3; max++) {
            // One field more than the limit must raise MaxHeaderLimitException, which countFields
            // passes on; a normal return reaches fail().
            MimeTokenStream stream = parse(headerOf(max + 1, "\r\n"),
                    MimeConfig.custom().setMaxHeaderCount(max).build());

            try {
                countFields(stream);
                fail("MaxHeaderLimitException expected for " + (max + 1) + " fields, limit " + max);
            } catch (MaxHeaderLimitException e) {
                // expected
            }
        }
    }

}
