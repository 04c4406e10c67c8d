package cern.nxcals.api.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * Conversions between instants, nanoseconds since the epoch and UTC text.
 */
public final class TimeUtils {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSSSSS]");

    private TimeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static long getNanosFromInstant(Instant instant) {
        // Seconds and nanoseconds are added, so 1.5 s after the epoch gives 1_000_000_000 +
        // 500_000_000 = 1_500_000_000. Before the epoch the nano part is still positive, so -0.5 s
        // gives -1_000_000_000 + 500_000_000 = -500_000_000.
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }

    public static Instant getInstantFromNanos(long nanos) {
        // The nanosecond adjustment is normalised into seconds, so negative values give instants
        // before the epoch.
        return Instant.ofEpochSecond(0, nanos);
    }

    /**
     * Reads a UTC time such as "2020-01-31 10:15:00.000000000"; the fraction is optional.
     */
    public static Instant getInstantFromString(String utcTime) {
        // The fraction must have all nine digits when present. Text such as ".5" throws
        // DateTimeParseException.
        return LocalDateTime.parse(utcTime, FORMATTER).toInstant(ZoneOffset.UTC);
    }
}
