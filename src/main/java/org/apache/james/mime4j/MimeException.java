package org.apache.james.mime4j;

/**
 * Signals that a MIME message could not be parsed, or broke one of the configured limits.
 */
public class MimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public MimeException(final String message) {
        super(message);
    }
}
