package org.apache.james.mime4j.stream;

/**
 * The limits and options of a {@link MimeTokenStream}. A limit of -1 means no limit; a content
 * limit of 0 means no limit too. Instances are immutable and made through {@link #custom()} or
 * {@link #copy(MimeConfig)}.
 */
public final class MimeConfig {

    /** Bounded header lines and fields, no content limit. */
    public static final MimeConfig DEFAULT = new MimeConfig(1000, 1000, 10000, 1024 * 1024, -1, false);

    /** No line, field count or content limit; a field may take up to 64 KiB. */
    public static final MimeConfig PERMISSIVE = new MimeConfig(-1, -1, 64 * 1024, -1, -1, false);

    private final int maxLineLen;
    private final int maxHeaderCount;
    private final int maxHeaderLen;
    private final int maxTotalHeaderLen;
    private final long maxContentLen;
    private final boolean malformedHeaderStartsBody;

    private MimeConfig(final int maxLineLen, final int maxHeaderCount, final int maxHeaderLen,
            final int maxTotalHeaderLen, final long maxContentLen, final boolean malformedHeaderStartsBody) {
        this.maxLineLen = maxLineLen;
        this.maxHeaderCount = maxHeaderCount;
        this.maxHeaderLen = maxHeaderLen;
        this.maxTotalHeaderLen = maxTotalHeaderLen;
        this.maxContentLen = maxContentLen;
        this.malformedHeaderStartsBody = malformedHeaderStartsBody;
    }

    /** Returns a builder that starts from {@link #DEFAULT}. */
    public static Builder custom() {
        return copy(DEFAULT);
    }

    /** Returns a builder that starts from the given config. */
    public static Builder copy(final MimeConfig config) {
        return new Builder(config);
    }

    /** The most bytes of a header line, its line end included. */
    public int getMaxLineLen() {
        return maxLineLen;
    }

    /** The most fields of one header. */
    public int getMaxHeaderCount() {
        return maxHeaderCount;
    }

    /** The most bytes of one header field, each line end counted as one byte. */
    public int getMaxHeaderLen() {
        return maxHeaderLen;
    }

    /** The most bytes of a whole header. */
    public int getMaxTotalHeaderLen() {
        return maxTotalHeaderLen;
    }

    /** The most bytes of each body, preamble and epilogue. */
    public long getMaxContentLen() {
        return maxContentLen;
    }

    /** Whether a header line without a colon ends the header and starts the body. */
    public boolean isMalformedHeaderStartsBody() {
        return malformedHeaderStartsBody;
    }

    /** Builds a {@link MimeConfig}. */
    public static final class Builder {

        private int maxLineLen;
        private int maxHeaderCount;
        private int maxHeaderLen;
        private final int maxTotalHeaderLen;
        private long maxContentLen;
        private boolean malformedHeaderStartsBody;

        private Builder(final MimeConfig config) {
            maxLineLen = config.maxLineLen;
            maxHeaderCount = config.maxHeaderCount;
            maxHeaderLen = config.maxHeaderLen;
            maxTotalHeaderLen = config.maxTotalHeaderLen;
            maxContentLen = config.maxContentLen;
            malformedHeaderStartsBody = config.malformedHeaderStartsBody;
        }

        public Builder setMaxLineLen(final int maxLineLen) {
            this.maxLineLen = maxLineLen;
            return this;
        }

        public Builder setMaxHeaderCount(final int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public Builder setMaxHeaderLen(final int maxHeaderLen) {
            this.maxHeaderLen = maxHeaderLen;
            return this;
        }

        public Builder setMaxContentLen(final long maxContentLen) {
            this.maxContentLen = maxContentLen;
            return this;
        }

        public Builder setMalformedHeaderStartsBody(final boolean malformedHeaderStartsBody) {
            this.malformedHeaderStartsBody = malformedHeaderStartsBody;
            return this;
        }

        public MimeConfig build() {
            return new MimeConfig(maxLineLen, maxHeaderCount, maxHeaderLen, maxTotalHeaderLen,
                    maxContentLen, malformedHeaderStartsBody);
        }
    }
}
