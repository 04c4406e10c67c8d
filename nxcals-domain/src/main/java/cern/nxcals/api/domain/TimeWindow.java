package cern.nxcals.api.domain;

import cern.nxcals.api.utils.TimeUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Instant;

import lombok.Value;

/**
 * A time window in nanoseconds since the epoch, start inclusive and end exclusive. A bound of 0 at
 * the start or Long.MAX_VALUE at the end leaves that side open. Serializable: Spark functions carry
 * windows to the executors.
 */
@Value
public class TimeWindow implements Serializable {
    /**
     * Shared by every infinite() call, which is fine because a window cannot change after it is
     * made.
     */
    private static final TimeWindow INFINITE = new TimeWindow(0, Long.MAX_VALUE);
    long startTimeNanos;
    long endTimeNanos;

    @JsonCreator
    private TimeWindow(@JsonProperty("startTimeNanos") long startTimeNanos,
            @JsonProperty("endTimeNanos") long endTimeNanos) {
        // Equal bounds pass, so a window may be empty.
        if (startTimeNanos > endTimeNanos) {
            throw new IllegalArgumentException(
                    "Start time " + startTimeNanos + " must not be after end time " + endTimeNanos);
        }
        this.startTimeNanos = startTimeNanos;
        this.endTimeNanos = endTimeNanos;
    }

    public static TimeWindow between(long startTimeNanos, long endTimeNanos) {
        return new TimeWindow(startTimeNanos, endTimeNanos);
    }

    /**
     * A null instant leaves that side of the window open.
     */
    public static TimeWindow between(Instant startTime, Instant endTime) {
        // A null start gives 0 and a null end gives Long.MAX_VALUE, the open bounds.
        return new TimeWindow(startTime == null ? 0 : TimeUtils.getNanosFromInstant(startTime),
                endTime == null ? Long.MAX_VALUE : TimeUtils.getNanosFromInstant(endTime));
    }

    public static TimeWindow infinite() {
        return INFINITE;
    }

    @JsonIgnore
    public Instant getStartTime() {
        return TimeUtils.getInstantFromNanos(startTimeNanos);
    }

    @JsonIgnore
    public Instant getEndTime() {
        return TimeUtils.getInstantFromNanos(endTimeNanos);
    }

    /**
     * True when both windows share at least one instant; windows that only touch do not.
     */
    public boolean intersects(TimeWindow other) {
        return startTimeNanos < other.endTimeNanos && other.startTimeNanos < endTimeNanos;
    }

    /**
     * The common part of both windows; fails when they do not intersect.
     */
    public TimeWindow intersect(TimeWindow other) {
        if (!intersects(other)) {
            throw new IllegalArgumentException(this + " does not intersect " + other);
        }
        // For example, 0 to 10 and 5 to 20 give 5 to 10, with the end still exclusive.
        return new TimeWindow(Math.max(startTimeNanos, other.startTimeNanos),
                Math.min(endTimeNanos, other.endTimeNanos));
    }
}
