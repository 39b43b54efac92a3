/*
 * Checks two behaviours of the MIME parser. First, a MimeTokenStream with a 100-byte content limit
 * must reject an oversized part whether its source hands over bytes all at once or one at a time,
 * and whether the part's body is read or skipped. Second, a MimeStreamParser must finish
 * encapsulated and encoded messages whether a body handler drains a body, reads part of it or
 * ignores it. Two stream wrappers supply the test conditions: one that caps each bulk read at a
 * single byte, and one whose reads fail after close.
 */
package org.apache.james.mime4j.stream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.io.MaxContentLengthLimitException;
import org.apache.james.mime4j.parser.AbstractContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.junit.Assert;
import org.junit.Test;

public class MimeTokenStreamContentLimitTest {

    /**
     * The part body before the closing boundary is 5 + 4 × 40 = 165 raw bytes, so it crosses the
     * 100-byte limit used in these tests.
     */
    private static final String TAIL =
            "QQ==\n" + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n" + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n" + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n"
                    + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n" + "--b--\n";

    private static final String MESSAGE = "Content-Type: multipart/mixed; boundary=b\n\n--b\nContent-Transfer-Encoding: base64\n\n" + TAIL;

    private static final String ENCAPSULATED = "Content-Type: multipart/mixed; boundary=b\n\n--b\nContent-Type: message/rfc822\nContent-Transfer-Encoding: base64\n\n" + TAIL;

    private static final String LEAF = "Content-Type: message/rfc822\n\nSubject: a\n\nbody\n";

    private static final String ENCODED_MESSAGE = "Content-Type: message/rfc822\nContent-Transfer-Encoding: quoted-printable\n\nSubject: a\n\nbody\n";

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * With M_NO_RECURSE a message/rfc822 part stays a plain body, so every T_BODY is drained
     * through its decoded stream; any limit exception thrown during reading propagates to the
     * caller.
     */
    private static void parse(InputStream in) throws IOException, MimeException {
        MimeTokenStream stream = new MimeTokenStream(MimeConfig.custom().setMaxContentLen(100).build());
        stream.setRecursionMode(RecursionMode.M_NO_RECURSE);
        stream.parse(in);
        byte[] buffer = new byte[256];
        EntityState state = stream.getState();
        while (state != EntityState.T_END_OF_STREAM) {
            if (state == EntityState.T_BODY) {
                InputStream body = stream.getDecodedInputStream();
                // Reading is what must trigger the limit here, so each body is consumed to end of
                // stream.
                while (body.read(buffer) != -1) {
                }
            }
            state = stream.next();
        }
    }

    /**
     * Only bulk reads are capped, at min(len, 1) bytes; a zero-length request still returns 0, and
     * single-byte read() passes through unchanged.
     */
    private static InputStream oneByteAtATime(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /**
     * Walks every token without reading any body, so the outcome depends only on the parser's own
     * skipping. A MimeException is reported by its simple class name rather than thrown, which
     * lets one test assert both success and failure; an IOException still propagates.
     */
    private static String outcome(InputStream in, int maxContentLen) throws IOException {
        MimeTokenStream stream = new MimeTokenStream(MimeConfig.custom().setMaxContentLen(maxContentLen).build());
        stream.parse(in);
        try {
            while (stream.next() != EntityState.T_END_OF_STREAM) {
            }
            return "completed";
        } catch (MimeException e) {
            return e.getClass().getSimpleName();
        }
    }

    @Test(expected = MaxContentLengthLimitException.class)
    public void partOverTheLimitShouldFailWhenReadAtOnce() throws Exception {
        parse(new ByteArrayInputStream(bytes(MESSAGE)));
    }

    @Test(expected = MaxContentLengthLimitException.class)
    public void partOverTheLimitShouldFailWhenReadByteByByte() throws Exception {
        parse(oneByteAtATime(bytes(MESSAGE)));
    }

    @Test
    public void encodedEncapsulatedMessageShouldNotDependOnReadSizes() throws Exception {
        // The same input must give the same result for both read sizes.
        Assert.assertEquals("completed", outcome(new ByteArrayInputStream(bytes(ENCAPSULATED)), 100));
        Assert.assertEquals("completed", outcome(oneByteAtATime(bytes(ENCAPSULATED)), 100));
    }

    @Test
    public void encodedEncapsulatedMessageShouldNotDependOnItsPositionInTheBuffer() throws Exception {
        // Each added header line is 40 bytes, so 97 lines put 3880 bytes before the multipart.
        // This shifts where the encapsulated part starts within the parser's input.
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < 97; i++) {
            header.append("X-Long: 0123456789012345678901234567890\n");
        }
        byte[] message = bytes(header + ENCAPSULATED);
        Assert.assertEquals("completed", outcome(new ByteArrayInputStream(message), 100));
    }

    @Test
    public void unreadBodyOfAnEncapsulatedMessageShouldStillBeLimited() throws Exception {
        // Ten 40-byte lines make a 400-byte body. It is not encoded, so it is never decoded, yet
        // it must still trip the 100-byte limit while outcome skips it.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            body.append("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n");
        }
        String plain = "Content-Type: multipart/mixed; boundary=b\n\n--b\nContent-Type: message/rfc822\n\nSubject: a\n\n" + body + "--b--\n";
        Assert.assertEquals("MaxContentLengthLimitException", outcome(new ByteArrayInputStream(bytes(plain)), 100));
        Assert.assertEquals("MaxContentLengthLimitException", outcome(oneByteAtATime(bytes(plain)), 100));
    }

    /**
     * Uses PERMISSIVE config, so no content limit applies here; the handler drains every body it
     * is given with 256-byte reads.
     */
    private static void parseReadingBodies(InputStream in) throws Exception {
        MimeStreamParser parser = new MimeStreamParser(MimeConfig.PERMISSIVE);
        parser.setContentHandler(new AbstractContentHandler() {
            @Override
            public void body(BodyDescriptor bd, InputStream is) throws IOException {
                byte[] buffer = new byte[256];
                while (is.read(buffer) != -1) {
                }
            }
        });
        parser.parse(in);
    }

    /** A stream whose reads fail once it has been closed. */
    private static InputStream failingOnceClosed(String message) {
        return new FilterInputStream(new ByteArrayInputStream(bytes(message))) {
            // Set by close() instead of closing the wrapped stream, so any later read from this
            // source fails loudly.
            private boolean closed;

            @Override
            public void close() {
                closed = true;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // FilterInputStream's read(byte[]) delegates to this method, so it is guarded too.
                if (closed) throw new IOException("Stream closed");
                return super.read(b, off, len);
            }

            @Override
            public int read() throws IOException {
                if (closed) throw new IOException("Stream closed");
                return super.read();
            }
        };
    }

    @Test
    public void closingABodyShouldNotFailAnEnclosingBase64Message() throws Exception {
        // The encapsulated message is base64 encoded, so its body must be decoded before it can be
        // parsed; the message is parsed both on its own and as a multipart part.
        String message = "Content-Type: message/rfc822\nContent-Transfer-Encoding: base64\n\n" + Base64.getEncoder().encodeToString(bytes(LEAF)) + "\n";

        parseReadingBodies(new ByteArrayInputStream(bytes(message)));
        parseReadingBodies(new ByteArrayInputStream(bytes("Content-Type: multipart/mixed; boundary=b\n\n--b\n" + message + "--b--\n")));
    }

    @Test
    public void closingABodyShouldNotLeadToReadingTheClosedSource() throws Exception {
        // Nests one message/rfc822 inside another; if closing an inner body reached the real
        // source, the next read would throw.
        parseReadingBodies(failingOnceClosed(
                "Content-Type: message/rfc822\n\nContent-Type: message/rfc822\n\nSubject: a\n\nbody\n"));
    }

    @Test
    public void aHandlerIgnoringTheBodyShouldNotFailAMessage() throws Exception {
        // Covers a quoted-printable message, a plain one and a quoted-printable one inside a
        // multipart. Parsing must complete even though the handler never reads any body.
        for (String message : new String[] {
                ENCODED_MESSAGE,
                "Content-Type: message/rfc822\n\nSubject: a\n\nbody\n",
                "Content-Type: multipart/mixed; boundary=b\n\n--b\nContent-Type: message/rfc822\nContent-Transfer-Encoding: quoted-printable\n\nSubject: a\n\nbody\n--b--\n" }) {
            MimeStreamParser parser = new MimeStreamParser(MimeConfig.PERMISSIVE);
            parser.setContentHandler(new AbstractContentHandler() {
            });
            parser.parse(failingOnceClosed(message));
        }
    }

    @Test
    public void aHandlerReadingPartOfTheBodyShouldNotFailAnEncodedMessage() throws Exception {
        MimeStreamParser parser = new MimeStreamParser(MimeConfig.PERMISSIVE);
        parser.setContentHandler(new AbstractContentHandler() {
            @Override
            public void body(BodyDescriptor bd, InputStream is) throws IOException {
                // Reads a single byte and leaves the rest of the encoded body unread, so the
                // parser must still move past it.
                is.read();
            }
        });
        parser.parse(new ByteArrayInputStream(bytes(ENCODED_MESSAGE)));
    }
}
