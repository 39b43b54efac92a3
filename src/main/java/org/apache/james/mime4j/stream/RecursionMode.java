package org.apache.james.mime4j.stream;

/**
 * How a {@link MimeTokenStream} treats nested entities.
 */
public enum RecursionMode {
    /** Parse message/rfc822 bodies as nested messages. */
    M_RECURSE,
    /** Give message/rfc822 bodies as plain bodies. */
    M_NO_RECURSE,
    /** Give each body part, header included, as raw content. */
    M_RAW
}
