/*
 * Checks that MimeTokenStream produces the same events whether its input arrives in one buffer or
 * one byte per read. The multipart messages are chosen so that delimiters, near-delimiters and
 * nested boundaries can fall across read boundaries. events drives the token stream from parse to
 * T_END_OF_STREAM and records each state, plus the full content of body, preamble and epilogue
 * states. assertSameEventsWhateverTheReadSizes compares a whole-buffer reading with a single-byte
 * reading. Separate tests cover a boundary encoded as UTF-8, and raw mode and epilogues written
 * with LF versus CRLF line ends.
 */
package org.apache.james.mime4j.stream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class BoundaryAtBufferEndTest {

    /**
     * The line "--foo-x" begins with the delimiter text but continues with other characters. If a
     * match were decided on a partial buffer, the two readings would produce different events.
     */
    private static final String NOT_A_DELIMITER =
            "Content-Type: multipart/mixed; boundary=\"foo\"\r\n"
                    + "\r\n"
                    + "preamble\r\n"
                    + "--foo-x\r\n"
                    + "Content-Type: text/plain\r\n"
                    + "\r\n"
                    + "this is not a body part\r\n"
                    + "--foo--\r\n";

    /**
     * The second delimiter has a trailing space before its CRLF, and the message has both a
     * preamble and an epilogue.
     */
    private static final String TWO_PARTS =
            "Content-Type: multipart/mixed; boundary=\"foo\"\r\n"
                    + "\r\n"
                    + "preamble\r\n"
                    + "--foo\r\n"
                    + "\r\n"
                    + "first\r\n"
                    + "--foo \r\n"
                    + "\r\n"
                    + "second\r\n"
                    + "--foo--\r\n"
                    + "epilogue\r\n";

    /**
     * The closing "--foo" has no line end, so the delimiter is the last bytes of the stream.
     */
    private static final String ENDS_WITH_DELIMITER =
            "Content-Type: multipart/mixed; boundary=\"foo\"\r\n"
                    + "\r\n"
                    + "--foo\r\n"
                    + "\r\n"
                    + "first\r\n"
                    + "--foo";

    /**
     * The inner "bar" multipart sits inside the outer "foo" part and has its own epilogue before
     * the outer close delimiter.
     */
    private static final String NESTED =
            "Content-Type: multipart/mixed; boundary=\"foo\"\r\n"
                    + "\r\n"
                    + "--foo\r\n"
                    + "Content-Type: multipart/mixed; boundary=\"bar\"\r\n"
                    + "\r\n"
                    + "--bar\r\n"
                    + "\r\n"
                    + "inner\r\n"
                    + "--bar--\r\n"
                    + "inner epilogue\r\n"
                    + "--foo--\r\n"
                    + "outer epilogue\r\n";

    /**
     * parse sets the first state and next moves to the following one. The strings record both the
     * state and the exact content bytes, so a boundary placed even one byte off shows up as a
     * difference.
     */
    private static List<String> events(InputStream in) throws Exception {
        MimeTokenStream stream = new MimeTokenStream();
        stream.parse(in);
        List<String> out = new ArrayList<>();
        EntityState s = stream.getState();
        while (s != EntityState.T_END_OF_STREAM) {
            if (s == EntityState.T_BODY || s == EntityState.T_PREAMBLE || s == EntityState.T_EPILOGUE) {
                out.add(s + " " + new String(IOUtils.toByteArray(stream.getInputStream()), StandardCharsets.US_ASCII));
            } else {
                out.add(s.toString());
            }
            s = stream.next();
        }
        return out;
    }

    /**
     * Only the array read is overridden, and it caps len at 1, so every bulk read yields at most
     * one byte. A zero len stays zero.
     */
    private static InputStream oneByteAtATime(byte[] b) {
        return new FilterInputStream(new ByteArrayInputStream(b)) {
            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                return super.read(buf, off, Math.min(len, 1));
            }
        };
    }

    private static void assertSameEventsWhateverTheReadSizes(String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        // Both streams serve the same bytes. The whole-buffer reading is the expected value.
        Assert.assertEquals(events(new ByteArrayInputStream(bytes)), events(oneByteAtATime(bytes)));
    }

    @Test
    public void aBoundaryPrefixAtTheEndOfTheBufferShouldNotBeTakenAsADelimiter() throws Exception {
        assertSameEventsWhateverTheReadSizes(NOT_A_DELIMITER);
    }

    @Test
    public void delimitersShouldBeFoundWhateverTheReadSizes() throws Exception {
        assertSameEventsWhateverTheReadSizes(TWO_PARTS);
    }

    @Test
    public void aDelimiterEndingTheStreamShouldBeFoundWhateverTheReadSizes() throws Exception {
        assertSameEventsWhateverTheReadSizes(ENDS_WITH_DELIMITER);
    }

    @Test
    public void nestedMultipartsShouldBeParsedTheSameWhateverTheReadSizes() throws Exception {
        assertSameEventsWhateverTheReadSizes(NESTED);
    }

    @Test
    public void nonAsciiBoundaryShouldBeMatchedAsUtf8() throws Exception {
        // The boundary contains non-ASCII characters and the message is encoded as UTF-8, so the
        // delimiter is made of multi-byte sequences. The body "first" appears only if the header's
        // boundary is matched against those bytes.
        String message = "Content-Type: multipart/mixed; boundary=\"\u00e9t\u00e9\"\r\n"
                + "\r\n"
                + "--\u00e9t\u00e9\r\n"
                + "\r\n"
                + "first\r\n"
                + "--\u00e9t\u00e9--\r\n";
        List<String> events = events(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
        // The recorded body has no trailing CRLF because the line end before a delimiter belongs
        // to the delimiter.
        Assert.assertTrue(events.toString(), events.contains("T_BODY first"));
    }

    /**
     * Uses bare LF line ends, a line holding only "--", and a final delimiter with no close
     * marker.
     */
    private static final String RAW_ENTITY =
            "Content-Type: multipart/mixed;boundary=\"boundary\"\n"
                    + "\n"
                    + "--\n"
                    + "--boundary\n";

    private static List<String> rawEvents(String message) throws Exception {
        MimeTokenStream stream = new MimeTokenStream();
        // M_RAW makes a body part come back as T_RAW_ENTITY, so its content is recorded instead of
        // its inner events.
        stream.setRecursionMode(RecursionMode.M_RAW);
        stream.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)));
        List<String> out = new ArrayList<>();
        EntityState s = stream.getState();
        while (s != EntityState.T_END_OF_STREAM) {
            if (s == EntityState.T_RAW_ENTITY || s == EntityState.T_EPILOGUE) {
                out.add(s + " " + new String(IOUtils.toByteArray(stream.getInputStream()), StandardCharsets.US_ASCII));
            } else {
                out.add(s.toString());
            }
            s = stream.next();
        }
        return out;
    }

    @Test
    public void aLastLoneLfAfterADelimiterShouldNotDependOnLineEnds() throws Exception {
        // The event lists, including recorded content, must be equal for the CRLF and LF forms of
        // the same message.
        Assert.assertEquals(rawEvents(RAW_ENTITY.replace("\n", "\r\n")), rawEvents(RAW_ENTITY));

        String epilogue = "Content-Type: multipart/mixed;boundary=\"b\"\n"
                + "\n"
                + "--b\n"
                + "\n"
                + "x\n"
                + "--b--\n";
        // Only the event counts are compared, so the content may differ in its line ends. Neither
        // form may add or drop an event such as an epilogue.
        Assert.assertEquals(events(new ByteArrayInputStream(epilogue.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII))).size(),
                events(new ByteArrayInputStream(epilogue.getBytes(StandardCharsets.US_ASCII))).size());
    }

}
