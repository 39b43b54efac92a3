package org.apache.james.mime4j.io;

import org.apache.james.mime4j.MimeException;

/**
 * Signals that a header, or one of its fields, is longer than the configured limit.
 */
public class MaxHeaderLengthLimitException extends MimeException {

    private static final long serialVersionUID = 1L;

    public MaxHeaderLengthLimitException(final String message) {
        super(message);
    }
}
