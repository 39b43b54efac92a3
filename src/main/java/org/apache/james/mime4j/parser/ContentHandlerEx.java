package org.apache.james.mime4j.parser;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.io.LineNumberInputStream;

/**
 * Receives notifications on the structure and individual elements of a
 * MIME message similar to {@link ContentHandler} but with additional information.
 */
public interface ContentHandlerEx extends ContentHandler {
    
    /**
     * Called at the start of a top-level or nested MIME message.
     * @param entity The message entity starting 
     * @throws MimeException On parse errors
     */
    void startMessage(LineNumberInputStream.Entity entity)
            throws MimeException;

    /**
     * Called at the beginning of a body part (subpart).
     * @param entity
     *            The MIME entity describing the given body part.
     * @throws MimeException
     *             On parse errors
     */
    void startBodyPart(LineNumberInputStream.Entity entity)
            throws MimeException;

}
