// Stand-in for the framework library: time values of events.
package com.lanretro.lib.util;

import java.time.OffsetDateTime;

public final class TimeUtils {
    private TimeUtils() {}

    /**
     * Epoch milliseconds from a number of them, or from an ISO-8601 date-time with an offset,
     * such as 2026-12-12T07:40:00Z.
     */
    public static long decodeTime(final Object value) {
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        return OffsetDateTime.parse(value.toString()).toInstant().toEpochMilli();
    }
}
