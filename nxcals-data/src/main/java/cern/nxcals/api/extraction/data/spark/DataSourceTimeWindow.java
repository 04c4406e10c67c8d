package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.utils.TimeUtils;

import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import lombok.Value;

/**
 * A query window split at a point in the past: the recent part is read from HBase, the older part from HDFS. Each
 * instant of the window falls in exactly one part.
 */
@Value
public class DataSourceTimeWindow {
    /**
     * How far back from now the HBase part reaches.
     */
    static final Duration HBASE_PERIOD = Duration.ofHours(48);

    Optional<TimeWindow> hbaseTimeWindow;
    Optional<TimeWindow> hdfsTimeWindow;

    public static DataSourceTimeWindow getTimeWindows(TimeWindow window, Clock clock) {
        // The split is read from the clock once, so both parts share it. It lies 48 hours before
        // now.
        long split = TimeUtils.getNanosFromInstant(clock.instant().minus(HBASE_PERIOD));
        long start = window.getStartTimeNanos();
        long end = window.getEndTimeNanos();
        // The split instant belongs to HBase, and a window ending exactly at the split goes wholly
        // to HDFS. With the split at 100 and the window [40, 160], HDFS gets [40, 100] and HBase
        // gets [100, 160].
        return new DataSourceTimeWindow(
                end > split || start >= split ? Optional.of(TimeWindow.between(Math.max(start, split), end))
                        : Optional.empty(),
                start < split ? Optional.of(TimeWindow.between(start, Math.min(end, split))) : Optional.empty());
    }
}
