// Stand-in for com.ericsson.cms.test.util.DateUtil (Ericsson CMS test-client framework, not on any registry).
package com.ericsson.cms.test.util;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class DateUtil {

    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS'Z'");

    private DateUtil() {
    }

    /** The current UTC time, e.g. "20240131T154502123Z". */
    public static String getUTCTimestamp() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(UTC);
    }
}
