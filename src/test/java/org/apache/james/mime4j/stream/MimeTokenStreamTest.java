/*
 * Checks the parts of MimeTokenStream that the other tests do not reach: bodies decoded by their
 * transfer encoding, the recursion modes, a malformed header line under the default config, and
 * stop() inside a body part.
 */
package org.apache.james.mime4j.stream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.mime4j.util.ContentUtil;
import org.junit.Assert;
import org.junit.Test;

public class MimeTokenStreamTest {

    /**
     * There is a single message/rfc822 part, whose body is a message with the header "Subject: a"
     * and the body "inner".
     */
    private static final String NESTED = "Content-Type: multipart/mixed; boundary=b\r\n\r\n"
            + "--b\r\nContent-Type: message/rfc822\r\n\r\nSubject: a\r\n\r\ninner\r\n"
            + "--b--\r\n";

    /** Records each state, each field name and each content as parse and next give them. */
    private static List<String> events(final String message, final RecursionMode mode) throws Exception {
        final MimeTokenStream stream = new MimeTokenStream();
        stream.setRecursionMode(mode);
        stream.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)));
        final List<String> events = new ArrayList<>();
        // getState() right after parse() gives the first state, T_START_MESSAGE. T_END_OF_STREAM
        // ends the loop and is never recorded.
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            if (state == EntityState.T_FIELD) {
                events.add(stream.getField().getName());
            } else if (state == EntityState.T_BODY || state == EntityState.T_RAW_ENTITY) {
                // ISO-8859-1 maps each decoded byte to one char, so the byte 0xE9 shows as é and
                // can be checked exactly.
                events.add(state + " " + new String(ContentUtil.buffer(stream.getDecodedInputStream()),
                        StandardCharsets.ISO_8859_1));
            } else {
                events.add(state.name());
            }
        }
        return events;
    }

    @Test
    public void bodiesShouldBeDecodedByTheirTransferEncoding() throws Exception {
        // Traced: "aGVs" and "bG8=" decode across the line break to "hello". In the
        // quoted-printable part, "=\r\n" joins the lines, "=E9" gives é and lowercase "=3d" gives
        // "=", while "=2" before the line break stays literal. Under 8bit, "=E9" stays text.
        final List<String> events = events("Content-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Transfer-Encoding: base64\r\n\r\naGVs\r\nbG8=\r\n"
                + "--b\r\nContent-Transfer-Encoding: Quoted-Printable\r\n\r\nsoft=\r\n break, =E9=3d, 1=2\r\n"
                + "--b\r\nContent-Transfer-Encoding: 8bit\r\n\r\n=E9\r\n"
                + "--b--\r\n", RecursionMode.M_RECURSE);
        // containsAll ignores order and the other events. The list is printed if the check fails.
        Assert.assertTrue(events.toString(), events.containsAll(Arrays.asList(
                "T_BODY hello", "T_BODY soft break, \u00e9=, 1=2", "T_BODY =E9")));
    }

    @Test
    public void recursionModesShouldShapeAMessagePart() throws Exception {
        Assert.assertEquals(Arrays.asList("T_START_MESSAGE", "T_START_HEADER", "Content-Type", "T_END_HEADER",
                "T_START_MULTIPART", "T_PREAMBLE", "T_START_BODYPART", "T_START_HEADER", "Content-Type",
                "T_END_HEADER", "T_START_MESSAGE", "T_START_HEADER", "Subject", "T_END_HEADER", "T_BODY inner",
                "T_END_MESSAGE", "T_END_BODYPART", "T_EPILOGUE", "T_END_MULTIPART", "T_END_MESSAGE"),
                events(NESTED, RecursionMode.M_RECURSE));
        // Without recursion, the part's body comes as one T_BODY that holds the nested header
        // text.
        Assert.assertTrue(events(NESTED, RecursionMode.M_NO_RECURSE)
                .contains("T_BODY Subject: a\r\n\r\ninner"));
        // In raw mode, the part comes whole, its own Content-Type header included, as
        // T_RAW_ENTITY.
        Assert.assertTrue(events(NESTED, RecursionMode.M_RAW)
                .contains("T_RAW_ENTITY Content-Type: message/rfc822\r\n\r\nSubject: a\r\n\r\ninner"));
    }

    @Test
    public void malformedHeaderLineShouldBeSkippedByDefault() throws Exception {
        // The line without a colon yields no field, while the fields before and after it remain.
        Assert.assertEquals(Arrays.asList("T_START_MESSAGE", "T_START_HEADER", "Subject", "To", "T_END_HEADER",
                "T_BODY body", "T_END_MESSAGE"),
                events("Subject: a\r\nno colon here\r\nTo: b\r\n\r\nbody", RecursionMode.M_RECURSE));
    }

    @Test
    public void stopInsideABodyPartHeaderShouldCloseEveryOpenEntity() throws Exception {
        final MimeTokenStream stream = new MimeTokenStream();
        stream.parse(new ByteArrayInputStream(NESTED.getBytes(StandardCharsets.US_ASCII)));
        // One next() after T_START_BODYPART reaches the part's T_START_HEADER, where stop() is
        // called before any field is read.
        while (stream.getState() != EntityState.T_START_BODYPART) {
            stream.next();
        }
        stream.next();
        stream.stop();
        final List<EntityState> states = new ArrayList<>();
        for (EntityState state = stream.next(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            states.add(state);
        }
        // After stop() no field, nested message or epilogue comes, only the end state of each
        // entity still open, innermost first.
        Assert.assertEquals(Arrays.asList(EntityState.T_END_HEADER, EntityState.T_END_BODYPART,
                EntityState.T_END_MULTIPART, EntityState.T_END_MESSAGE), states);
    }
}
