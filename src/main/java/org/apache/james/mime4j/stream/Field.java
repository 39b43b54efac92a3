package org.apache.james.mime4j.stream;

/**
 * A header field. Its body is the text after the colon, unfolded and trimmed, with one character
 * for each byte of the header (ISO-8859-1), so that no byte is lost.
 */
public final class Field {

    private final String name;
    private final String body;

    public Field(final String name, final String body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }
}
