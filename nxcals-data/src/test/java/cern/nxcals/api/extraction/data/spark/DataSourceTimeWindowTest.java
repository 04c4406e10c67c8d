/*
 * Checks how DataSourceTimeWindow splits a query window at HBASE_PERIOD before the now of a fixed
 * clock. A window across the split gives two adjacent parts, one ending where the other starts,
 * and a window on one side gives only that side's part.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static cern.nxcals.api.extraction.data.spark.DataSourceTimeWindow.HBASE_PERIOD;
import static org.assertj.core.api.Assertions.assertThat;

class DataSourceTimeWindowTest {
    private static final Instant NOW = Instant.parse("2024-03-01T12:00:00Z");
    private static final Instant SPLIT = NOW.minus(HBASE_PERIOD);
    private static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);

    private static DataSourceTimeWindow split(Instant start, Instant end) {
        return DataSourceTimeWindow.getTimeWindows(TimeWindow.between(start, end), CLOCK);
    }

    @Test
    void splitsAWindowSpanningTheSplitPointIntoAdjacentParts() {
        DataSourceTimeWindow parts = split(SPLIT.minusSeconds(10), NOW);

        assertThat(parts.getHdfsTimeWindow()).contains(TimeWindow.between(SPLIT.minusSeconds(10), SPLIT));
        assertThat(parts.getHbaseTimeWindow()).contains(TimeWindow.between(SPLIT, NOW));
    }

    @Test
    void keepsAWindowOnOneSideWhole() {
        // A window ending exactly at the split yields no HBase part, while one starting exactly
        // there yields only an HBase part.
        assertThat(split(SPLIT.minusSeconds(10), SPLIT).getHbaseTimeWindow()).isEqualTo(Optional.empty());
        assertThat(split(SPLIT, NOW).getHdfsTimeWindow()).isEqualTo(Optional.empty());
        assertThat(split(SPLIT, NOW).getHbaseTimeWindow()).contains(TimeWindow.between(SPLIT, NOW));
    }
}
