package org.apache.james.mime4j.stream;

/**
 * The states of a {@link MimeTokenStream}.
 */
public enum EntityState {
    /** A message begins. */
    T_START_MESSAGE,
    /** A message ends. */
    T_END_MESSAGE,
    /** A body part, header included, is given as raw content (under {@link RecursionMode#M_RAW}). */
    T_RAW_ENTITY,
    /** A header begins. */
    T_START_HEADER,
    /** A header field was read. */
    T_FIELD,
    /** A header ends. */
    T_END_HEADER,
    /** A multipart body begins. */
    T_START_MULTIPART,
    /** A multipart body ends. */
    T_END_MULTIPART,
    /** The preamble of a multipart body, before its first part. */
    T_PREAMBLE,
    /** The epilogue of a multipart body, after its close delimiter. */
    T_EPILOGUE,
    /** A body part begins. */
    T_START_BODYPART,
    /** A body part ends. */
    T_END_BODYPART,
    /** The body of a message or body part. */
    T_BODY,
    /** The input is parsed. */
    T_END_OF_STREAM
}
