/*
 * Holds the three header values that steer the token stream. Each Content-Type or
 * Content-Transfer-Encoding field is taken in as it is read, and a later one overwrites an earlier
 * one. isMultipart then decides whether the body is split at the boundary.
 */
package org.apache.james.mime4j.stream;

import java.util.Locale;

/**
 * What a {@link MimeTokenStream} reads from an entity's header and acts on: the mime type (by
 * default text/plain), the multipart boundary and the transfer encoding (by default 7bit).
 */
public final class BodyDescriptor {

    private String mimeType = "text/plain";
    private String boundary;
    private String transferEncoding = "7bit";

    public String getMimeType() {
        return mimeType;
    }

    /** Returns the boundary parameter of the Content-Type, or null. */
    public String getBoundary() {
        return boundary;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    boolean isMultipart() {
        // A multipart type without a non-empty boundary is read as a plain body, since there is no
        // delimiter to split it on.
        return mimeType.startsWith("multipart/") && boundary != null && !boundary.isEmpty();
    }

    /** Takes the values of a Content-Type or Content-Transfer-Encoding field. */
    void addField(final Field field) {
        if (field.getName().equalsIgnoreCase("Content-Transfer-Encoding")) {
            transferEncoding = field.getBody().toLowerCase(Locale.ROOT);
        } else if (field.getName().equalsIgnoreCase("Content-Type")) {
            parseContentType(field.getBody());
        }
    }

    private void parseContentType(final String body) {
        int i = body.indexOf(';');
        final String type = (i < 0 ? body : body.substring(0, i)).trim().toLowerCase(Locale.ROOT);
        // A type with no slash, or one that starts with the slash, keeps the previous mime type;
        // for example "text" or "/x" changes nothing.
        if (type.indexOf('/') > 0) {
            mimeType = type;
        }
        while (i >= 0 && i < body.length()) {
            final int eq = body.indexOf('=', i + 1);
            final int semicolon = body.indexOf(';', i + 1);
            // No '=' before the next ';' means a parameter without a value. The loop jumps to that
            // ';', or ends when no ';' is left, because i becomes -1.
            if (eq < 0 || semicolon >= 0 && semicolon < eq) {
                i = semicolon;
                continue;
            }
            final String name = body.substring(i + 1, eq).trim();
            i = eq + 1;
            while (i < body.length() && (body.charAt(i) == ' ' || body.charAt(i) == '\t')) {
                i++;
            }
            final String value;
            if (i < body.length() && body.charAt(i) == '"') {
                final StringBuilder quoted = new StringBuilder();
                for (i++; i < body.length() && body.charAt(i) != '"'; i++) {
                    // A backslash keeps the next character, so the quoted value "a\"b" gives a"b.
                    // An unclosed quote runs to the end of the body, and the search for ';' then
                    // ends the loop.
                    if (body.charAt(i) == '\\' && i + 1 < body.length()) {
                        i++;
                    }
                    quoted.append(body.charAt(i));
                }
                value = quoted.toString();
                i = body.indexOf(';', i);
            } else {
                final int end = body.indexOf(';', i);
                value = body.substring(i, end < 0 ? body.length() : end).trim();
                i = end;
            }
            // Only the boundary is kept among the parameters, and the last boundary parameter
            // wins.
            if (name.equalsIgnoreCase("boundary")) {
                boundary = value;
            }
        }
    }
}
