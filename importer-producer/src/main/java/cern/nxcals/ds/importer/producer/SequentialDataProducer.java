package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Data producer that handles a single metadata per data table and widens the query time window
 * for tables whose checked stamps lag far behind.
 */
@Component
public class SequentialDataProducer extends DataProducer {

    private static final Logger log = LoggerFactory.getLogger(SequentialDataProducer.class);

    // data table name -> timestamp until which big time window queries are used
    private final Map<String, Instant> useBigTimeQueriesUntil = new ConcurrentHashMap<>();
    @Value("${winccoa.producer.sequential.max.stamp.diff.to.use.adaptative.queries.hours:5}")
    private int maxHoursToApplyAdaptativeQueries;
    @Value("${winccoa.producer.sequential.time.limit.to.use.small.window.queries.seconds:3600}")
    private int timeLimitToUseSmallWindowQueriesSeconds;
    @Value("${winccoa.producer.sequential.batch.big.window.seconds:14400}")
    private int bigTimeWindowSeconds;

    @Autowired
    public SequentialDataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor, MetadataDAO metadataDAO,
            BatchDAO batchDAO, DataProducerListener listener, ProducerStats producerStats,
            PublicationStatusManager statusManager) {
        super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, Clock.systemDefaultZone(),
                producerStats, statusManager);
    }

    @Override
    protected Collection<Metadata> preprocessMetadata(Collection<Metadata> metadata) {
        // metadata records may be duplicated per data table with checked stamps null or not, so only one record
        // per table is kept and records without checked stamp are reset first.
        final Map<String, Metadata> metadataByTable = new HashMap<>();
        // Latest checked stamp per table, the upper bound used to decide on big windows below.
        final Map<String, Instant> lastCheckedStampByTable = new HashMap<>();
        for (Metadata md : metadata) {
            Metadata currentMetadata = md;
            final String tableName = md.getDataTableName();
            // metadata without checked stamp is marked as checked now, otherwise the latest checked stamp per table is tracked
            if (md.getLastCheckedUtcStamp() == null) {
                // A record without a checked stamp is given the current time before merging, so
                // the earliest-stamp comparison below never sees null.
                currentMetadata = md.checkedAt(Instant.now());
                metadataDAO.resetNullCheckedStamps(currentMetadata);
            } else {
                // Only non-null stamps feed the latest-stamp map; the merge keeps the later of the
                // two instants.
                lastCheckedStampByTable.merge(tableName, currentMetadata.getLastCheckedUtcStamp(),
                        (oldStamp, newStamp) -> oldStamp.compareTo(newStamp) <= 0 ? newStamp : oldStamp);
            }

            // keep the metadata with the earliest checked stamp per table
            metadataByTable.merge(tableName, currentMetadata, (oldMd, newMd) -> oldMd.getLastCheckedUtcStamp().compareTo(newMd.getLastCheckedUtcStamp()) <= 0 ? oldMd : newMd);
        }

        // use big time windows for tables whose earliest and latest checked stamps differ too much
        for (final Metadata md : metadataByTable.values()) {
            final Instant lowTimestamp = md.getLastCheckedUtcStamp();
            final Instant highTimestamp = lastCheckedStampByTable.get(md.getDataTableName());
            log.info("Metadata {} lowTimestamp {} highTimestamp {}", md, lowTimestamp, highTimestamp);
            // A null high stamp means every record for the table lacked a checked stamp, so no
            // widening applies. toHours truncates, so with the default 5 a gap of 5h59m does not
            // widen; 6h does.
            if (highTimestamp != null && Duration.between(lowTimestamp, highTimestamp).toHours() > maxHoursToApplyAdaptativeQueries) {
                log.info("Using adaptative time range since difference between low {} and high {} timestamps > {}h for {}",
                        lowTimestamp, highTimestamp, maxHoursToApplyAdaptativeQueries, md);
                // Big windows stop one small-window limit before the latest stamp; with the
                // defaults and a latest stamp of 12:00, big windows run until 11:00 and normal
                // windows take over from there.
                useBigTimeQueriesUntil.put(md.getDataTableName(), highTimestamp.minusSeconds(timeLimitToUseSmallWindowQueriesSeconds));
            } else {
                // Clearing the entry matters because the map outlives this call; a stale cutoff
                // would keep widening windows for a table that has caught up.
                useBigTimeQueriesUntil.remove(md.getDataTableName());
            }
        }
        return metadataByTable.values();
    }

    /**
     * Calculate next 'to' timestamp. While the table is behind, big time windows are used,
     * otherwise the default calculation applies.
     *
     * @param aligner - time aligner
     * @param md      - Metadata to calculate the timestamp for.
     * @param from    - timestamp to start from
     * @return next 'to' timestamp
     */
    @Override
    protected Instant getNextToTime(MetaDataQueryToTimeAligner aligner, Metadata md, Instant from) {
        Instant bigTimeQueryUntil = useBigTimeQueriesUntil.get(md.getDataTableName());
        // Once from reaches the cutoff, the default calculation applies.
        if (bigTimeQueryUntil != null && from.isBefore(bigTimeQueryUntil)) {
            // The window is capped at the cutoff, e.g. from 08:00 with the default 14400s and a
            // cutoff of 11:00 gives 11:00, not 12:00.
            return from.plusSeconds(bigTimeWindowSeconds).isAfter(bigTimeQueryUntil) ? bigTimeQueryUntil : from.plusSeconds(bigTimeWindowSeconds);
        }
        return super.getNextToTime(aligner, md, from);
    }

    @Override
    protected BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        Metadata checkedAt;
        // The stamp is read under the per-metadata lock, as it is shared with other threads of the
        // producer.
        try (AutoCloseableLock lock = getLockFor(md)) {
            checkedAt = md.checkedAt(metadataStamps.get(md));
        }
        // The checked range ends at the window start, so the batch query spans checked stamps from
        // the metadata stamp up to from.
        Instant checkedTo = from;
        return batchDAO.getBatchFor(checkedAt, checkedTo, from, to);
    }

    /**
     * Update last logged values, variables and batch info for the finished publication of given metadata.
     *
     * @param md                  - Metadata to update.
     * @param publicationTimes    - set of publications of the metadata
     * @param finishedPublication - publication until which the batches are published
     */
    @Override
    protected void updatePublicationStatus(Metadata md, NavigableSet<BatchDAO.PublicationTime> publicationTimes,
            BatchDAO.PublicationTime finishedPublication) {
        log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps", md, finishedPublication.getUntil());
        final Instant to = finishedPublication.getUntil();

        // All three database updates below work from this one status snapshot taken at the
        // finished publication's end.
        PublicationStatusManagerImpl.PublicationStatus status = statusManager.getPublicationStatus(md, to);

        batchDAO.updateLastLoggedValues(status);
        metadataDAO.lockVariablesForChangesIfNeeded(md, status);
        batchDAO.updateBatchInfo(status);

        // once updated in the db, the published batches are removed from the status manager
        statusManager.removePublishedBatches(md, status.getPublishedBatches());

        // drop the finished publications of the metadata
        metadataBatches.get(md).removeAll(publicationTimes.headSet(finishedPublication, true));

        // Called last so that processing can finish only after stamps, batches and publication
        // bookkeeping are all updated.
        tryToFinishProcessingOf(md);
    }
}
