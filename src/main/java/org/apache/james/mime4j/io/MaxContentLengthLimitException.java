package org.apache.james.mime4j.io;

import org.apache.james.mime4j.MimeException;

/**
 * Signals that a body, preamble or epilogue is longer than the configured limit.
 */
public class MaxContentLengthLimitException extends MimeException {

    private static final long serialVersionUID = 1L;

    public MaxContentLengthLimitException(final String message) {
        super(message);
    }
}
