/*
 * Regression tests for two core behaviours. A multipart boundary whose value looks like an RFC
 * 2047 encoded-word must delimit parts exactly as written. MimeUtil.formatDate must produce an RFC
 * 1123 date that parses back to the same instant, to the second, across many zones and instants.
 * The bodies helper drives a MimeTokenStream from its initial state to end of stream and collects
 * every T_BODY content as text for the boundary test to check.
 */
package org.apache.james.mime4j;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.util.ContentUtil;
import org.apache.james.mime4j.util.MimeUtil;
import org.junit.Assert;
import org.junit.Test;

public class RequalificationCoreTest {

    // Collects the content of every body part the token stream reports.
    private static List<String> bodies(final String msg) throws Exception {
        final MimeTokenStream stream = new MimeTokenStream();
        stream.parse(new ByteArrayInputStream(msg.getBytes(StandardCharsets.US_ASCII)));
        final List<String> bodies = new ArrayList<>();
        // The loop tests the current state before calling next(), so the state reached by parse()
        // is examined too. Preamble and epilogue states are not T_BODY, so they are skipped.
        for (EntityState state = stream.getState(); state != EntityState.T_END_OF_STREAM; state = stream.next()) {
            if (state == EntityState.T_BODY) {
                // The body stream is read in full while the token stream is still in the T_BODY
                // state, before next() moves to another entity.
                bodies.add(new String(ContentUtil.buffer(stream.getInputStream()), StandardCharsets.US_ASCII));
            }
        }
        return bodies;
    }

    @Test
    public void issue29_encodedWordLookalikeBoundaryShouldBeTakenLiterally() throws Exception {
        // The boundary value looks like RFC 2047 encoded-words; the declared boundary must be used
        // literally and not decoded.
        final String[] boundaries = {
                "=?utf-8?q?x?=",
                "=?utf-8?b?eA==?=",
                "=?ISO-8859-1?Q?x?=",
                "a=?utf-8?q?x?=b",
        };
        for (final String boundary : boundaries) {
            // Each boundary is declared three ways, on one line, folded onto a continuation line
            // and with an upper-case parameter name, so each header form must yield the same
            // literal boundary.
            for (final String header : new String[] {
                    "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"",
                    "Content-Type: multipart/mixed;\r\n boundary=\"" + boundary + "\"",
                    "Content-Type: multipart/mixed; BOUNDARY=\"" + boundary + "\""}) {
                // If the parameter were decoded instead of used as written, a result of x would
                // turn the preamble line --x into a delimiter and produce a body "wrong". Taken
                // literally, the only part is the one whose body is "right".
                final String msg = header + "\r\n\r\n"
                        + "--x\r\n\r\nwrong\r\n"
                        + "--" + boundary + "\r\n\r\nright\r\n"
                        + "--" + boundary + "--\r\n";
                final List<String> bodies = bodies(msg);
                // The message is the assertion text, so a failure shows which boundary and header
                // form broke.
                Assert.assertEquals(msg, 1L, bodies.size());
                Assert.assertEquals(msg, "right", bodies.get(0));
            }
        }
    }

    @Test
    public void issue49_formatDateShouldDenoteTheInstantForOffsetsWithSeconds() {
        final String[] zones = {
                "Europe/Paris",
                "Africa/Abidjan",
                "Europe/Amsterdam",
                "America/New_York",
                "Asia/Kolkata",
                "Europe/Dublin",
                "Asia/Kathmandu",
                "Pacific/Chatham",
                "Africa/Monrovia",
                "America/Caracas"};
        final long[] instants = {
                -2208988800000L,
                -2524521600000L,
                -1893456000000L,
                -1830383032000L,
                -3000000000000L,
                1700000000123L
        };
        final StringBuilder failures = new StringBuilder();
        for (final String zone : zones) {
            for (final long instant : instants) {
                final Date date = new Date(instant);
                final String formatted = MimeUtil.formatDate(date, TimeZone.getTimeZone(zone));
                // The formatted string is parsed back with the standard RFC 1123 formatter and
                // compared as epoch milliseconds.
                final long back = ZonedDateTime.parse(formatted, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                // the formatted date has second precision
                if (back != instant / 1000L * 1000L) {
                    // Mismatches are gathered rather than asserted at once, so one run reports
                    // every failing zone and instant, with the error in whole seconds. For
                    // example, 1700000000123 must come back as 1700000000000.
                    failures.append(zone).append(' ').append(date.toInstant())
                            .append(" -> ").append(formatted)
                            .append(" (").append((back - instant) / 1000L).append(" s off)\n");
                }
            }
        }
        // An empty report means every zone and instant round-tripped.
        Assert.assertEquals("", failures.toString());
    }
}
