package org.apache.james.mime4j.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;

/**
 * Receives the structure and elements of a MIME message from a {@link MimeStreamParser}, one
 * call for each state of the token stream. A content stream is valid during its call only; what
 * the handler leaves unread is skipped by the parser.
 */
public interface ContentHandler {

    void startMessage() throws MimeException;

    void endMessage() throws MimeException;

    void startBodyPart() throws MimeException;

    void endBodyPart() throws MimeException;

    void startHeader() throws MimeException;

    void field(Field field) throws MimeException;

    void endHeader() throws MimeException;

    void startMultipart(BodyDescriptor bd) throws MimeException;

    void endMultipart() throws MimeException;

    void preamble(InputStream is) throws MimeException, IOException;

    void epilogue(InputStream is) throws MimeException, IOException;

    void body(BodyDescriptor bd, InputStream is) throws MimeException, IOException;
}
