package org.apache.james.mime4j.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.MimeIOException;
import org.apache.james.mime4j.io.LimitedInputStream;
import org.apache.james.mime4j.io.LineNumberInputStream;
import org.apache.james.mime4j.io.MaxHeaderLengthLimitException;
import org.apache.james.mime4j.io.MaxHeaderLimitException;
import org.apache.james.mime4j.io.QuotedPrintableInputStream;

/**
 * A pull parser of MIME messages. {@link #parse(InputStream)} starts a message, and each
 * {@link #next()} reads on to the next {@link EntityState}: the fields of each header, then its
 * body, multipart or nested message. The limits of its {@link MimeConfig} are enforced as the
 * input is read; content left unread is skipped by {@code next()}.
 */
public class MimeTokenStream {

    private final MimeConfig config;
    private final List<Level> levels = new ArrayList<>();
    private final byte[] skipBuffer = new byte[4096];
    private RecursionMode recursionMode = RecursionMode.M_RECURSE;
    private EntityState state = EntityState.T_END_OF_STREAM;
    private Field field;
    private InputStream content;
    private boolean stopped;

    public MimeTokenStream() {
        this(MimeConfig.DEFAULT);
    }

    public MimeTokenStream(final MimeConfig config) {
        this.config = config;
    }

    /** Starts parsing a message from the given source; the state is then T_START_MESSAGE. */
    public void parse(final InputStream in) {
        levels.clear();
        levels.add(new Level(new MimeSource(in), true));
        state = EntityState.T_START_MESSAGE;
        field = null;
        content = null;
        stopped = false;
    }

    public void setRecursionMode(final RecursionMode recursionMode) {
        this.recursionMode = recursionMode;
    }

    /** Ends the parse early: {@link #next()} then closes what is open and reads no further. */
    public void stop() {
        stopped = true;
    }

    public EntityState getState() {
        return state;
    }

    /** Returns the field read, in state T_FIELD. */
    public Field getField() {
        return field;
    }

    /** Returns what the header of the current entity declares about its body. */
    public BodyDescriptor getBodyDescriptor() {
        return top().descriptor;
    }

    /** Returns where the current message or body part begins. */
    public LineNumberInputStream.Entity getEntity() {
        return top().entity;
    }

    /**
     * Returns the raw content in states T_BODY, T_PREAMBLE, T_EPILOGUE and T_RAW_ENTITY. Each
     * call returns a view that goes on where the last one stopped.
     */
    public InputStream getInputStream() {
        if (content == null) {
            throw new IllegalStateException("No content in state " + state);
        }
        return content;
    }

    /** Returns the content as {@link #getInputStream()}, a body decoded by its transfer encoding. */
    public InputStream getDecodedInputStream() {
        final InputStream raw = getInputStream();
        return state == EntityState.T_BODY ? decode(raw, top().descriptor.getTransferEncoding()) : raw;
    }

    /** Reads on to the next state and returns it. */
    public EntityState next() throws IOException, MimeException {
        if (state == EntityState.T_END_OF_STREAM) {
            return state;
        }
        field = null;
        if (stopped) {
            content = null;
            return state = close();
        }
        switch (state) {
            case T_START_MESSAGE:
            case T_START_BODYPART:
                top().headerOpen = true;
                return state = EntityState.T_START_HEADER;
            case T_START_HEADER:
            case T_FIELD:
                return state = readField();
            case T_END_HEADER:
                return state = startBody();
            case T_START_MULTIPART:
                return state = content(EntityState.T_PREAMBLE);
            case T_PREAMBLE:
            case T_RAW_ENTITY:
                drain();
                return state = nextPart();
            case T_END_BODYPART:
                return state = nextPart();
            case T_EPILOGUE:
                drain();
                top().multipartOpen = false;
                return state = EntityState.T_END_MULTIPART;
            case T_BODY:
                drain();
                return state = endEntity();
            case T_END_MULTIPART:
                return state = endEntity();
            default: // T_END_MESSAGE: the end of the input, or of the entity it was nested in
                if (levels.isEmpty()) {
                    return state = EntityState.T_END_OF_STREAM;
                }
                if (top().encoded != null) {
                    skipAll(top().encoded);
                }
                return state = endEntity();
        }
    }

    private Level top() {
        return levels.get(levels.size() - 1);
    }

    private EntityState readField() throws IOException, MimeException {
        final Level level = top();
        final MimeSource src = level.src;
        final LineNumberInputStream in = src.in;
        for (;;) {
            if (src.delimiter(0) >= 0 || !in.ensure(1)) {
                return endHeader(level);
            }
            final int first = scanLine(level, 0, 0);
            if (in.byteAt(first - 1) == '\n' && (first == 1 || first == 2 && in.byteAt(0) == '\r')) {
                in.skip(first);
                return endHeader(level);
            }
            // A field goes on over the lines that begin with white space; the line after it is
            // read whole, within the limits, before the field is reported.
            int len = first;
            int fieldLen = counted(in, 0, first);
            while (src.delimiter(len) < 0 && in.ensure(len + 1)) {
                final boolean folded = in.byteAt(len) == ' ' || in.byteAt(len) == '\t';
                final int line = scanLine(level, len, folded ? fieldLen : 0);
                if (!folded) {
                    break;
                }
                fieldLen += counted(in, len, line);
                len += line;
            }
            final int colon = in.indexOf(':', 0);
            final String name = colon > 0 && colon < first ? text(in, 0, colon) : "";
            if (!isFieldName(name)) {
                if (config.isMalformedHeaderStartsBody()) {
                    return endHeader(level);
                }
                level.headerLen += len;
                in.skip(len);
                continue;
            }
            if (config.getMaxHeaderCount() >= 0 && level.fields >= config.getMaxHeaderCount()) {
                throw new MaxHeaderLimitException("More than " + config.getMaxHeaderCount() + " header fields");
            }
            level.fields++;
            level.headerLen += len;
            field = new Field(name, text(in, colon + 1, len));
            in.skip(len);
            level.descriptor.addField(field);
            return EntityState.T_FIELD;
        }
    }

    /**
     * Buffers the line that begins at the given offset and returns its length, line end included.
     * The limits are checked as the line comes in, so an endless line is refused early.
     */
    private int scanLine(final Level level, final int off, final int fieldBefore)
            throws IOException, MimeException {
        final LineNumberInputStream in = level.src.in;
        int from = off;
        for (;;) {
            final int lf = in.indexOf('\n', from);
            final int end = lf >= 0 ? lf + 1 : in.buffered();
            final int maxLineLen = config.getMaxLineLen();
            if (maxLineLen >= 0 && (end - off > maxLineLen || lf < 0 && end - off >= maxLineLen)) {
                throw new MimeException("Header line longer than " + maxLineLen + " bytes");
            }
            if (config.getMaxHeaderLen() >= 0 && fieldBefore + counted(in, off, end) > config.getMaxHeaderLen()) {
                throw new MaxHeaderLengthLimitException("Header field longer than " + config.getMaxHeaderLen() + " bytes");
            }
            if (config.getMaxTotalHeaderLen() >= 0 && level.headerLen + end > config.getMaxTotalHeaderLen()) {
                throw new MaxHeaderLengthLimitException("Header longer than " + config.getMaxTotalHeaderLen() + " bytes");
            }
            if (lf >= 0 || !in.fill()) {
                return end - off;
            }
            from = end;
        }
    }

    /** The length of the bytes from {@code off} to {@code end}, a CRLF (or a last CR) counted as one. */
    private static int counted(final LineNumberInputStream in, final int off, final int end) {
        final int n = end - off;
        if (n > 0 && in.byteAt(end - 1) == '\r' || n > 1 && in.byteAt(end - 1) == '\n' && in.byteAt(end - 2) == '\r') {
            return n - 1;
        }
        return n;
    }

    /** The buffered bytes from {@code from} to {@code to}, one character each, unfolded and trimmed. */
    private static String text(final LineNumberInputStream in, final int from, final int to) {
        final StringBuilder text = new StringBuilder(to - from);
        for (int i = from; i < to; i++) {
            final int c = in.byteAt(i);
            if (c != '\r' && c != '\n') {
                text.append((char) c);
            }
        }
        return text.toString().trim();
    }

    private static boolean isFieldName(final String name) {
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) <= ' ' || name.charAt(i) > '~') {
                return false;
            }
        }
        return !name.isEmpty();
    }

    private EntityState endHeader(final Level level) {
        level.headerOpen = false;
        return EntityState.T_END_HEADER;
    }

    private EntityState startBody() {
        final Level level = top();
        final BodyDescriptor descriptor = level.descriptor;
        if (descriptor.isMultipart()) {
            level.src.boundaries.add(descriptor.getBoundary().getBytes(StandardCharsets.ISO_8859_1));
            level.multipartOpen = true;
            return EntityState.T_START_MULTIPART;
        }
        if (recursionMode == RecursionMode.M_RECURSE && descriptor.getMimeType().equals("message/rfc822")) {
            MimeSource src = level.src;
            final String encoding = descriptor.getTransferEncoding();
            if (encoding.equals("base64") || encoding.equals("quoted-printable")) {
                // The nested message is read from the decoded content; what it leaves unread of
                // that content is skipped when it ends, without the content limit.
                level.encoded = src.content();
                src = new MimeSource(decode(level.encoded, encoding));
            }
            levels.add(new Level(src, true));
            return EntityState.T_START_MESSAGE;
        }
        return content(EntityState.T_BODY);
    }

    private EntityState content(final EntityState contentState) {
        final InputStream raw = top().src.content();
        content = config.getMaxContentLen() > 0 ? new LimitedInputStream(raw, config.getMaxContentLen()) : raw;
        return contentState;
    }

    private static InputStream decode(final InputStream in, final String encoding) {
        if (encoding.equals("base64")) {
            return Base64.getMimeDecoder().wrap(in);
        }
        if (encoding.equals("quoted-printable")) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    /** After the preamble or a body part: the next part, or the epilogue. */
    private EntityState nextPart() throws IOException {
        final MimeSource src = top().src;
        final int own = src.boundaries.size() - 1;
        if (src.delimiter(0) == own) {
            src.skipDelimiter();
            if (!src.isCloseDelimiter()) {
                if (recursionMode == RecursionMode.M_RAW) {
                    return content(EntityState.T_RAW_ENTITY);
                }
                levels.add(new Level(src, false));
                return EntityState.T_START_BODYPART;
            }
        }
        src.boundaries.remove(own);
        return content(EntityState.T_EPILOGUE);
    }

    private EntityState endEntity() {
        return levels.remove(levels.size() - 1).message ? EntityState.T_END_MESSAGE : EntityState.T_END_BODYPART;
    }

    /** After {@link #stop()}: ends what is open, innermost first. */
    private EntityState close() {
        if (levels.isEmpty()) {
            return EntityState.T_END_OF_STREAM;
        }
        final Level level = top();
        if (level.headerOpen) {
            level.headerOpen = false;
            return EntityState.T_END_HEADER;
        }
        if (level.multipartOpen) {
            level.multipartOpen = false;
            return EntityState.T_END_MULTIPART;
        }
        return endEntity();
    }

    /** Skips the rest of the current content; an exceeded content limit is thrown as itself. */
    private void drain() throws IOException, MimeException {
        final InputStream in = content;
        content = null;
        try {
            skipAll(in);
        } catch (MimeIOException e) {
            throw e.getCause();
        }
    }

    private void skipAll(final InputStream in) throws IOException {
        while (in.read(skipBuffer) != -1) {
            // skipped
        }
    }

    /** A message or body part being parsed. */
    private static final class Level {

        final MimeSource src;
        final boolean message;
        final LineNumberInputStream.Entity entity;
        final BodyDescriptor descriptor = new BodyDescriptor();
        int fields;
        int headerLen;
        boolean headerOpen;
        boolean multipartOpen;
        /** The raw content that a nested message is decoded from. */
        InputStream encoded;

        Level(final MimeSource src, final boolean message) {
            this.src = src;
            this.message = message;
            this.entity = new LineNumberInputStream.Entity(src.in.getLineNumber());
        }
    }
}
