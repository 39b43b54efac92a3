/*
 * Checks the parser with setMalformedHeaderStartsBody(true), under which a header line without a
 * colon ends the header. That line then becomes the first text of the body, or of the preamble in
 * a multipart. events records each state, with the full content of body, preamble and epilogue. A
 * further test calls stop after T_END_HEADER and requires that next still reaches T_END_MESSAGE.
 */
package org.apache.james.mime4j.stream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class MalformedHeaderStartsBodyTest {

    private static final MimeConfig CONFIG = MimeConfig.custom().setMalformedHeaderStartsBody(true).build();

    private static List<String> events(String message) throws Exception {
        MimeTokenStream stream = new MimeTokenStream(CONFIG);
        stream.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)));

        List<String> out = new ArrayList<>();
        EntityState s = stream.getState();
        while (s != EntityState.T_END_OF_STREAM) {
            if (s == EntityState.T_BODY || s == EntityState.T_PREAMBLE || s == EntityState.T_EPILOGUE) {
                // The content is read in full before next, so it is what the parser assigned to
                // that state.
                out.add(s + " " + new String(IOUtils.toByteArray(stream.getInputStream()), StandardCharsets.US_ASCII));
            } else {
                out.add(s.toString());
            }
            s = stream.next();
        }
        return out;
    }

    @Test
    public void malformedHeaderShouldStartTheBodyOfAMessage() throws Exception {
        List<String> events = events(
                "Subject: x\r\n"
                        + "this header line has no colon\r\n"
                        + "body\r\n");

        // The event before the last holds the body. The well-formed Subject line stays in the
        // header, and the malformed line is kept as the first body line.
        Assert.assertEquals(events.toString(),
                "T_BODY this header line has no colon\r\nbody\r\n",
                events.get(events.size() - 2));
    }

    @Test
    public void malformedHeaderShouldStartThePreambleOfAMultipart() throws Exception {
        // The malformed line is followed by a blank line, then the first delimiter.
        List<String> events = events(
                "Content-Type: multipart/mixed; boundary=b\r\n"
                        + "this header line has no colon\r\n"
                        + "\r\n"
                        + "--b\r\n"
                        + "Content-Type: text/plain\r\n"
                        + "\r\n"
                        + "x\r\n"
                        + "--b--\r\n");

        // The recorded preamble is just the malformed line with its CRLF, because the blank line's
        // CRLF belongs to the following delimiter.
        Assert.assertTrue(events.toString(), events.contains("T_PREAMBLE this header line has no colon\r\n"));
        Assert.assertTrue(events.toString(), events.contains("T_BODY x"));
    }

    @Test
    public void stopAfterAMalformedHeaderShouldNotBreakNext() throws Exception {
        // A 63-character boundary that never appears in the message.
        String boundary = "0123456789012345678901234567890123456789012345678901234567890ab";
        String message =
                "Content-Type: multipart/mixed; boundary=" + boundary + "\r\n"
                + "Content-Ty the body i\r\n"
                + "x\r\n";

        MimeTokenStream stream = new MimeTokenStream(CONFIG);
        stream.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)));

        List<EntityState> states = new ArrayList<>();
        EntityState s = stream.getState();
        while (s != EntityState.T_END_OF_STREAM) {
            states.add(s);
            if (s == EntityState.T_END_HEADER) {
                // stop is called once the header ends. The loop keeps calling next, and the last
                // state recorded must still be T_END_MESSAGE.
                stream.stop();
            }
            s = stream.next();
        }
        Assert.assertEquals(EntityState.T_END_MESSAGE, states.get(states.size() - 1));
    }

}
