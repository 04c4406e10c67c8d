package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.utils.TimeUtils;

import java.time.Instant;

import lombok.NonNull;

/**
 * Time start stage. This stage defines when the extraction window (start time) begins.
 * This step is always the second step of the query process and followed by the end time step.
 */
public class TimeStartStage<N extends Stage> extends Stage<N> {

    TimeStartStage(N next) {
        super(next);
    }

    /**
     * Defines the (inclusive) start timestamp of this extraction
     *
     * @param startTime start time
     * @return the next step to continue the query
     */
    public TimeEndStage<N> startTime(@NonNull Instant startTime) {
        data().setStartTime(startTime);
        // The end stage wraps the same next stage, so the chain continues to the stage after this
        // step once the end is set.
        return new TimeEndStage<>(next());
    }

    /**
     * Defines the (inclusive) start timestamp of this extraction
     *
     * @param nanos time in epoch nanos or nanos measured from other reference
     * @return the next step to continue the query
     */
    public TimeEndStage<N> startTime(long nanos) {
        return startTime(TimeUtils.getInstantFromNanos(nanos));
    }

    /**
     * Defines the (inclusive) start timestamp of this extraction
     *
     * @param startTimeUtc time in UTC format
     * @return the next step to continue the query
     */
    public TimeEndStage<N> startTime(@NonNull String startTimeUtc) {
        return startTime(TimeUtils.getInstantFromString(startTimeUtc));
    }

    /**
     * Defines the exact timestamp of this extraction
     *
     * @param timeStamp exact time stamp
     * @return the next step to continue the query
     */
    public N atTime(@NonNull Instant timeStamp) {
        // Start and end become equal, i.e. a zero-length window at that instant.
        return startTime(timeStamp).duration(0L);
    }

    /**
     * Defines the exact timestamp of this extraction
     *
     * @param nanos nano time
     * @return the next step to continue the query
     */
    public N atTime(long nanos) {
        return atTime(TimeUtils.getInstantFromNanos(nanos));
    }

    /**
     * Defines the exact timestamp of this extraction
     *
     * @param timeStampUtc utc time stamp
     * @return the next step to continue the query
     */
    public N atTime(@NonNull String timeStampUtc) {
        return atTime(TimeUtils.getInstantFromString(timeStampUtc));
    }

}
