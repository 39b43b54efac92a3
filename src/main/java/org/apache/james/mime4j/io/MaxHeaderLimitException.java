package org.apache.james.mime4j.io;

import org.apache.james.mime4j.MimeException;

/**
 * Signals that a header has more fields than the configured limit.
 */
public class MaxHeaderLimitException extends MimeException {

    private static final long serialVersionUID = 1L;

    public MaxHeaderLimitException(final String message) {
        super(message);
    }
}
