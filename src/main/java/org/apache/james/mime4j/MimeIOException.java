package org.apache.james.mime4j;

import java.io.IOException;

/**
 * An {@link IOException} that carries a {@link MimeException}, for errors raised while a
 * stream is read.
 */
public class MimeIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public MimeIOException(final MimeException cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public MimeException getCause() {
        return (MimeException) super.getCause();
    }
}
