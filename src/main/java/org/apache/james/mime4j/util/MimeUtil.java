package org.apache.james.mime4j.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * MIME helpers.
 */
public final class MimeUtil {

    private static final DateTimeFormatter RFC822_DATE =
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private MimeUtil() {
    }

    /**
     * Formats a date as an RFC 822 date-time, such as {@code Tue, 14 Nov 2023 23:13:20 +0100},
     * in the given zone. The offset is printed in whole minutes, and the time is that of the same
     * whole-minute offset, so the string denotes the instant to the second even where the zone's
     * offset had seconds.
     */
    public static String formatDate(final Date date, final TimeZone zone) {
        final Instant instant = date.toInstant();
        final int seconds = zone.toZoneId().getRules().getOffset(instant).getTotalSeconds();
        return RFC822_DATE.format(instant.atOffset(ZoneOffset.ofTotalSeconds(seconds / 60 * 60)));
    }
}
