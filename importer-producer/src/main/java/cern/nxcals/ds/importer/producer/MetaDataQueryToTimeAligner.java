package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Cuts the read time of a run's metadata into windows of the configured length (at least one minute) that end on
 * whole minutes, the grid of the checked stamps. The first window of a metadata ends sooner when another metadata
 * of its table has a later checked stamp inside it, so that from there on both read the same windows.
 */
public class MetaDataQueryToTimeAligner {
    private static final Duration ALIGNMENT = Duration.ofMinutes(1);
    /**
     * Sorted checked stamps of this run's metadata, keyed by data table.
     */
    private final Map<String, NavigableSet<Instant>> stampsByTable = new HashMap<>();
    private final long windowSeconds;

    public MetaDataQueryToTimeAligner(Collection<Metadata> metadata, int timeWindowSeconds) {
        // Raised to at least 60 s so that the aligned end is always after from; with 30 s, a from
        // of 10:00:10 would align down to 10:00:00.
        this.windowSeconds = Math.max(timeWindowSeconds, ALIGNMENT.getSeconds());
        for (Metadata md : metadata) {
            stampsByTable.computeIfAbsent(md.getDataTableName(), k -> new TreeSet<>()).add(md.getLastCheckedUtcStamp());
        }
    }

    /**
     * The whole minute at or before the time, or with up the one at or after it.
     */
    public static Instant alignTime(Instant time, boolean up) {
        Instant down = time.truncatedTo(ChronoUnit.MINUTES);
        return up && down.isBefore(time) ? down.plus(ALIGNMENT) : down;
    }

    public Instant getInitialToTime(Metadata md) {
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = getNextToTime(from);
        NavigableSet<Instant> tableStamps = stampsByTable.getOrDefault(md.getDataTableName(), new TreeSet<>());
        // Example with stamps 10:00 and 10:02 on one table and a 300 s window: the first window
        // ends at 10:02 instead of 10:05, then both read to 10:07 and 10:12.
        Instant nextStamp = tableStamps.higher(from);
        return nextStamp != null && nextStamp.isBefore(to) ? nextStamp : to;
    }

    public Instant getNextToTime(Instant from) {
        // An unaligned from still ends on a whole minute; from 10:00:30 with 300 s gives 10:05:00,
        // a 270 s window.
        return alignTime(from.plusSeconds(windowSeconds), false);
    }
}
