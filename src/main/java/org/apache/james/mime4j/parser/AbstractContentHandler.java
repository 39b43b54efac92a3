/*
 * Gives every ContentHandler callback an empty body, so a subclass overrides only the events it
 * needs and the others are dropped. MimeStreamParser uses an anonymous instance of this class as
 * its handler until one is set.
 */
package org.apache.james.mime4j.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;

/**
 * A {@link ContentHandler} whose every method does nothing, for handlers that override a few.
 */
public abstract class AbstractContentHandler implements ContentHandler {

    @Override
    public void startMessage() throws MimeException {
    }

    @Override
    public void endMessage() throws MimeException {
    }

    @Override
    public void startBodyPart() throws MimeException {
    }

    @Override
    public void endBodyPart() throws MimeException {
    }

    @Override
    public void startHeader() throws MimeException {
    }

    @Override
    public void field(final Field field) throws MimeException {
    }

    @Override
    public void endHeader() throws MimeException {
    }

    @Override
    public void startMultipart(final BodyDescriptor bd) throws MimeException {
    }

    @Override
    public void endMultipart() throws MimeException {
    }

    /**
     * Leaving the content stream unread is fine, here and in epilogue and body. The token stream
     * skips the rest on its next step, and an exceeded content limit is still thrown then.
     */
    @Override
    public void preamble(final InputStream is) throws MimeException, IOException {
    }

    @Override
    public void epilogue(final InputStream is) throws MimeException, IOException {
    }

    @Override
    public void body(final BodyDescriptor bd, final InputStream is) throws MimeException, IOException {
    }
}
