/*
 * Checks that MimeStreamParser calls its handler once for each state of the token stream, in
 * order, and that a ContentHandlerEx is told on which source line each entity begins, whatever
 * the sizes of the source's reads.
 */
package org.apache.james.mime4j.parser;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.mime4j.io.LineNumberInputStream;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.james.mime4j.util.ContentUtil;
import org.junit.Assert;
import org.junit.Test;

/**
 * Both tests parse the same MESSAGE through calls(): the first compares the result with a literal
 * list, and the second compares it with a parse of the same bytes fed one byte per read.
 */
public class MimeStreamParserTest {

    private static final String MESSAGE = "Content-Type: multipart/mixed; boundary=b\r\n"
            + "\r\n"
            + "--b\r\n"
            + "Content-Type: text/plain\r\n"
            + "\r\n"
            + "plain\r\n"
            + "--b\r\n"
            + "Content-Type: message/rfc822\r\n"
            + "\r\n"
            + "Subject: a\r\n"
            + "\r\n"
            + "nested\r\n"
            + "--b--\r\n";

    /** Records each callback, with field names, bodies and entity line numbers. */
    private static final class Recorder extends AbstractContentHandler implements ContentHandlerEx {

        /**
         * One string per callback, in arrival order. calls() returns this list as it is, so each
         * parse needs its own Recorder.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void startMessage(final LineNumberInputStream.Entity entity) {
            // The number is the source line where the entity's header begins, for example 1 for
            // the outer message and 10 for the nested one.
            calls.add("startMessage " + entity.getLineNumber());
        }

        @Override
        public void startBodyPart(final LineNumberInputStream.Entity entity) {
            calls.add("startBodyPart " + entity.getLineNumber());
        }

        @Override
        public void endMessage() {
            calls.add("endMessage");
        }

        @Override
        public void endBodyPart() {
            calls.add("endBodyPart");
        }

        @Override
        public void startHeader() {
            calls.add("startHeader");
        }

        @Override
        public void field(final Field field) {
            // Only the field name is recorded, so field values never enter the comparison.
            calls.add(field.getName());
        }

        @Override
        public void endHeader() {
            calls.add("endHeader");
        }

        @Override
        public void startMultipart(final BodyDescriptor bd) {
            calls.add("startMultipart " + bd.getMimeType());
        }

        @Override
        public void endMultipart() {
            calls.add("endMultipart");
        }

        @Override
        public void preamble(final InputStream is) {
            // The stream is not read. Only the fact that the callback came is recorded.
            calls.add("preamble");
        }

        @Override
        public void epilogue(final InputStream is) {
            calls.add("epilogue");
        }

        @Override
        public void body(final BodyDescriptor bd, final InputStream is) throws IOException {
            // The body is read to its end. The expected "body plain" shows that the line break
            // before the next boundary is not part of the body.
            calls.add("body " + new String(ContentUtil.buffer(is), StandardCharsets.US_ASCII));
        }
    }

    private static List<String> calls(final InputStream in) throws Exception {
        final Recorder recorder = new Recorder();
        // A new parser and Recorder per call keep the two parses in the second test from sharing
        // state.
        final MimeStreamParser parser = new MimeStreamParser(MimeConfig.DEFAULT);
        parser.setContentHandler(recorder);
        parser.parse(in);
        return recorder.calls;
    }

    @Test
    public void handlerShouldGetEveryCallbackInOrder() throws Exception {
        // The message/rfc822 part is parsed as a nested message, so its startMessage through
        // endMessage sit between the part's endHeader and its endBodyPart.
        Assert.assertEquals(Arrays.asList("startMessage 1", "startHeader", "Content-Type", "endHeader",
                "startMultipart multipart/mixed", "preamble",
                "startBodyPart 4", "startHeader", "Content-Type", "endHeader", "body plain", "endBodyPart",
                "startBodyPart 8", "startHeader", "Content-Type", "endHeader",
                "startMessage 10", "startHeader", "Subject", "endHeader", "body nested", "endMessage",
                "endBodyPart", "epilogue", "endMultipart", "endMessage"),
                calls(new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void entityLineNumbersShouldNotDependOnTheReadSizes() throws Exception {
        // Each read is capped at one byte, so every line break and boundary spans several reads.
        final InputStream oneByteAtATime = new FilterInputStream(
                new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.US_ASCII))) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The expected value is a whole-buffer parse rather than a literal list, so any difference
        // in line counting or callbacks shows up as a mismatch.
        Assert.assertEquals(calls(new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.US_ASCII))),
                calls(oneByteAtATime));
    }
}
