/*
 * Turns the pull-style token stream into callbacks. parse makes a fresh MimeTokenStream with the
 * shared config, loops on next(), and maps each state to one handler call. That call gets the
 * field, body descriptor or content stream the token stream holds at that moment. next() runs only
 * after the handler returns, so a handler must finish with a content stream inside its call; the
 * following step skips whatever it left unread.
 */
package org.apache.james.mime4j.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.james.mime4j.stream.MimeTokenStream;

/**
 * A push parser of MIME messages: drives a {@link MimeTokenStream} over the input and calls its
 * {@link ContentHandler} for each state. A {@link ContentHandlerEx} is also told where each
 * message and body part begins.
 */
public class MimeStreamParser {

    private final MimeConfig config;
    /**
     * Starts as a do-nothing handler, so parse without setContentHandler still reads and skips the
     * whole input, with no null check needed.
     */
    private ContentHandler handler = new AbstractContentHandler() {
    };

    public MimeStreamParser(final MimeConfig config) {
        this.config = config;
    }

    public void setContentHandler(final ContentHandler handler) {
        this.handler = handler;
    }

    /** Parses the message to the end of the input. The input is not closed. */
    public void parse(final InputStream in) throws MimeException, IOException {
        final MimeTokenStream stream = new MimeTokenStream(config);
        stream.parse(in);
        // Tested once per parse. A ContentHandlerEx receives the Entity holding the starting line
        // number, while a plain handler gets only the no-argument start calls.
        final ContentHandlerEx handlerEx = handler instanceof ContentHandlerEx ? (ContentHandlerEx) handler : null;
        // Begins at the T_START_MESSAGE set by stream.parse and stops at T_END_OF_STREAM, which
        // next() returns after the outermost T_END_MESSAGE. An exception from the handler or from
        // a limit leaves parse at once.
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            switch (state) {
                case T_START_MESSAGE:
                    if (handlerEx != null) {
                        handlerEx.startMessage(stream.getEntity());
                    } else {
                        handler.startMessage();
                    }
                    break;
                case T_END_MESSAGE:
                    handler.endMessage();
                    break;
                case T_START_BODYPART:
                    if (handlerEx != null) {
                        handlerEx.startBodyPart(stream.getEntity());
                    } else {
                        handler.startBodyPart();
                    }
                    break;
                case T_END_BODYPART:
                    handler.endBodyPart();
                    break;
                case T_START_HEADER:
                    handler.startHeader();
                    break;
                case T_FIELD:
                    handler.field(stream.getField());
                    break;
                case T_END_HEADER:
                    handler.endHeader();
                    break;
                case T_START_MULTIPART:
                    handler.startMultipart(stream.getBodyDescriptor());
                    break;
                case T_END_MULTIPART:
                    handler.endMultipart();
                    break;
                case T_PREAMBLE:
                    handler.preamble(stream.getInputStream());
                    break;
                case T_EPILOGUE:
                    handler.epilogue(stream.getInputStream());
                    break;
                case T_BODY:
                    handler.body(stream.getBodyDescriptor(), stream.getInputStream());
                    break;
                default:
                    break;
            }
        }
    }
}
