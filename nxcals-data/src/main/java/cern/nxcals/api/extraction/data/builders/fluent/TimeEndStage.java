package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.utils.TimeUtils;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

import lombok.NonNull;

/**
 * Time end stage. This stage defines how long is the extraction window (end time).
 * This step always follows the start time step.
 */
public class TimeEndStage<N extends Stage> extends Stage<N> {

    TimeEndStage(N next) {
        super(next);
    }

    /**
     * Defines the (exclusive) end timestamp of this extraction
     *
     * @param endTime end time
     * @return the next step to continue the query
     */
    public N endTime(@NonNull Instant endTime) {
        data().setEndTime(endTime);
        return next();
    }

    /**
     * Defines the (exclusive) end timestamp of this extraction
     *
     * @param nanos time in epoch nanos or nanos measured from other reference
     * @return the next step to continue the query
     */
    public N endTime(long nanos) {
        return endTime(TimeUtils.getInstantFromNanos(nanos));
    }

    /**
     * Defines the (exclusive) end timestamp of this extraction
     *
     * @param endTimeUtc time in UTC format
     * @return the next step to continue the query
     */
    public N endTime(@NonNull String endTimeUtc) {
        return endTime(TimeUtils.getInstantFromString(endTimeUtc));
    }


    /**
     * Defines the duration from the start timestamp to end timestamp
     *
     * @param duration the querying duration (never negative)
     * @return the next step to continue the query
     */
    public N duration(@NonNull Duration duration) {
        // Zero is allowed and gives an empty-width window, which atTime relies on.
        Preconditions.checkArgument(!duration.isNegative(), "Query duration must be positive.");
        // Start time must already be set; TimeStartStage guarantees this in the chained flow.
        // Example: start 10:00 with a 90 second duration gives end 10:01:30.
        return endTime(data().getStartTime().plus(duration));
    }

    /**
     * Defines the duration from start in nanos to end timestamp
     *
     * @param nanos querying duration in nanos
     * @return the next step to continue the query
     */
    public N duration(long nanos) {
        // Nanosecond unit, so duration(1_000_000_000L) is one second.
        return duration(nanos, ChronoUnit.NANOS);
    }

    /**
     * Defines the duration from the start timestamp to end timestamp
     *
     * @param amount querying duration amount (never negative)
     * @param unit   temporal unit
     * @return the next step to continue the query
     */
    public N duration(long amount, @NonNull TemporalUnit unit) {
        return duration(Duration.of(amount, unit));
    }
}
