/*
 * Reads logged variable data for each metadata of a group in consecutive time windows, sends every
 * non-empty batch to the data processor without waiting, and advances a metadata's checked stamp
 * only once a contiguous run of its batches has been confirmed. collectAndProcess(int) skips a
 * group that still has metadata in processingMetadata, otherwise starts one asynchronous read loop
 * per unlocked metadata on processingExecutor. Publication results arrive on updateExecutor, where
 * a failure locks the metadata and a success persists status up to the newest batch whose
 * predecessors are all done. Both paths meet in tryToFinishProcessingOf under a per-metadata
 * striped lock, which clears the shared maps and tells the listener when the group has nothing
 * left. Subclasses supply getBatchFor and may override preprocessMetadata, getNextToTime and
 * updatePublicationStatus.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import static cern.nxcals.ds.importer.producer.DataProducer.ProcessingState.SENDING_DATA;
import static cern.nxcals.ds.importer.producer.DataProducer.ProcessingState.SENDING_DONE;

public abstract class DataProducer implements IDataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    protected enum ProcessingState {
        SENDING_DATA,
        SENDING_DONE
    }

    /**
     * One entry per metadata being read or awaiting confirmation; its presence alone makes
     * isProcessingOngoing report the group as busy, and tryToFinishProcessingOf removes it.
     */
    protected final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    /**
     * Links a sent batch id back to its metadata for the result handler, which removes the entry
     * so each result is matched once.
     */
    protected final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    /**
     * Publication times of sent batches not yet cleared by a completed run; the read loop adds to
     * a concurrent key set while the update path removes from it.
     */
    @SuppressWarnings("squid:S3077")
    protected final Map<Metadata, Set<PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    /**
     * The metadata's current checked stamp: set when reading starts, replaced after each completed
     * run, used as the stamp when locking on failure.
     */
    protected final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * Keyed by data table name rather than by metadata, so any metadata with the same table name
     * share one start instant.
     */
    protected final Map<String, Instant> sourceProcessingStart = new ConcurrentHashMap<>();
    /**
     * Metadata whose publication failed; the read loop stops once its metadata appears here, and a
     * new round removes it again.
     */
    protected final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Locks used to ensure that all concurrent access to, for instance passed metadata is done by only one thread
     */
    @SuppressWarnings("UnstableApiUsage")
    protected final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);

    protected final Executor processingExecutor;
    protected final Executor updateExecutor;

    protected final DataProcessor dataProcessor;

    protected final MetadataDAO metadataDAO;
    protected final BatchDAO batchDAO;
    protected final DataProducerListener listener;
    protected final Clock clock;
    protected final ProducerStats producerStats;
    protected final PublicationStatusManager statusManager;

    /**
     * Window length handed to every MetaDataQueryToTimeAligner built here.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    protected int timeWindowSeconds;
    @Value("${winccoa.producer.instance.id}")
    protected int processInstanceId;
    /**
     * A window is read only if its end lies more than this many seconds before the clock's now.
     */
    @Value("${winccoa.producer.delay.before.now.to.read.data:120}")
    protected int delayBeforeNowToReadData;
    /**
     * In hours; -1 turns off moving an old start stamp forward in getInitialFromAndTo.
     */
    @Value("${winccoa.producer.max.delay.to.insert.local.data.hours:12}")
    protected int maxDelay2InsertLocalData;

    protected DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, Clock clock,
            ProducerStats producerStats, PublicationStatusManager statusManager) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.listener = Objects.requireNonNull(listener);
        this.clock = Objects.requireNonNull(clock);
        this.producerStats = producerStats;
        this.statusManager = Objects.requireNonNull(statusManager);
    }

    @Override
    public void shutdown(int groupId) {
        if (listener != null) {
            listener.onShutdown(new ProcessInfo(processInstanceId, groupId));
        }
    }

    @Override
    public void initialDataProcessingScheduled(int groupId, Instant at) {
        if (listener != null) {
            listener.onInitialProcessingScheduled(new ProcessInfo(processInstanceId, groupId), at);
        }
    }

    @Override
    public void collectAndProcess(int groupId) {
        ProcessInfo processInfo = new ProcessInfo(processInstanceId, groupId);
        // The start is reported before the ongoing check, so a run skipped below reports a start
        // but no finish from this method.
        listener.onProcessingStart(processInfo);
        producerStats.updateInitialProcessorMetrics(groupId);
        // True when any metadata of this group is still in processingMetadata, read or
        // unconfirmed.
        if (isProcessingOngoing(groupId)) { //TODO this requires synchronization if other method increases the size
            return;
        }
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);
        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            listener.onProcessingFinish(processInfo);
            return;
        }
        collectAndProcess(metadata);
        // Runs while the asynchronous loops may still be going, so it counts whatever entries
        // exist at this moment.
        producerStats.updateProcessingMetadata(groupId, processingMetadata.keySet());
    }

    /**
     * Marks every metadata that is read as SENDING_DATA before reading, so the group counts as ongoing
     * until it is finished; metadata locked by an earlier error are not read and not marked.
     */
    protected void collectAndProcess(Collection<Metadata> metadata) {
        if (metadata.isEmpty()) {
            return;
        }
        Collection<Metadata> preprocessedMetadata = preprocessMetadata(metadata);
        // One aligner is shared by all read loops started from this call.
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(preprocessedMetadata, this.timeWindowSeconds);

        preprocessedMetadata.forEach(md -> {
            // A metadata locked by an earlier publication failure is neither read nor marked, so
            // it does not keep the group ongoing.
            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
            } else {
                processingMetadata.put(md, new AtomicReference<>(SENDING_DATA));
                // Must happen before the loop starts, since the loop stops as soon as it sees the
                // metadata in lockedMetadata.
                lockedMetadata.remove(md);
                log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
                // Reading runs on processingExecutor; once the loop returns, the final state is
                // stored and finishing is attempted, because every batch may already have been
                // confirmed by then. The metadata lock keeps this apart from the confirmation path.
                CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                        .thenAcceptAsync(state -> {
                            try (AutoCloseableLock lock = getLockFor(md)) {
                                // The entry is still present: tryToFinishProcessingOf removes it
                                // only in state SENDING_DONE, and only this line stores that
                                // state.
                                processingMetadata.get(md).set(state);
                                tryToFinishProcessingOf(md);
                            }
                        }, processingExecutor);
            }
        });
    }

    protected Collection<Metadata> preprocessMetadata(Collection<Metadata> metadata) {
        return metadata;
    }

    /**
     * Visits every entry instead of stopping at the first match so that each busy metadata of the
     * group is logged.
     */
    private boolean isProcessingOngoing(int groupId) {
        boolean ongoing = false;
        for (Entry<Metadata, AtomicReference<ProcessingState>> entry : processingMetadata.entrySet()) {
            Metadata md = entry.getKey();
            if (md.getGroupId() != groupId) {
                continue;
            }
            Set<PublicationTime> times = metadataBatches.get(md);
            Instant lastStamp = metadataStamps.get(md);
            log.info("--> Still processing metadata {} with status {}, last stamp {} and {} not confirmed batches {}",
                    md, entry.getValue(), lastStamp, times != null ? times.size() : 0);
            ongoing = true;
        }
        return ongoing;
    }

    /**
     * Reads windows [from, to) one after another and returns SENDING_DONE in every case; the
     * caller stores it. E.g. with a delay of 120 s at now 10:20:00, a to of 10:15:00 is read, and
     * if the aligner then yields 10:20:00 the loop stops because that is not before 10:18:00.
     */
    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {
        Pair<Instant, Instant> initialFromAndTo = getInitialFromAndTo(md, aligner);
        Instant from = initialFromAndTo.getLeft();
        Instant to = initialFromAndTo.getRight();

        // When not even the first window is ready, the group's finish was already reported inside
        // the check, and no stamp or start time is recorded.
        if (!isNotToTimeInFuture(md, from, to)) {
            producerStats.resetReadTime(md.getGroupId());
            return SENDING_DONE;
        }
        // Recorded before the first read so getBatchFor and a failure lock see a stamp.
        metadataStamps.put(md, md.getLastCheckedUtcStamp());
        sourceProcessingStart.put(md.getDataTableName(), Instant.now());
        long counter = 0L;
        // The clock is read on every pass, so a long run keeps reading windows that become ready
        // meanwhile; a failure of an earlier batch ends the loop at its next check.
        while (to.isBefore(clock.instant().minusSeconds(delayBeforeNowToReadData)) && !lockedMetadata.contains(md)) {
            log.info("Getting batch for {} from {} to {}", md, from, to);
            Batch batch = getBatchFor(md, from, to);
            producerStats.collectStatsFor(batch, md.getGroupId());
            // Reading stops, but batches already sent stay pending until their results arrive.
            if (batch.inError()) {
                log.info("Batch in error for {} from {} to {}", md, from, to);
                producerStats.resetReadTime(md.getGroupId());
                return SENDING_DONE;
            } else if (batch.getBatchData().getData().isEmpty()) {
                log.info("Data batch empty, skip processing for {} from {} to {}", md, from, to);
            } else {
                BatchDataX batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());
                counter += batchData.getData().size();
                // Both the id mapping and the pending time are registered before sending, so a
                // result that completes at once still finds them.
                metadataByBatchId.put(batchData.getId(), md);
                metadataBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet()).add(batch.getPublicationTime());
                log.debug("Sending {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);
                batch.setLogStartTime(clock.instant());
                dataProcessor.process(batchData)
                        .thenAcceptAsync(result -> handlePublicationResult(result, batch), updateExecutor);
                log.debug("Sent {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);
            }
            // Windows are contiguous: each starts where the previous one ended.
            from = to;
            to = getNextToTime(aligner, md, from);
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);
        producerStats.resetReadTime(md.getGroupId());
        return SENDING_DONE;
    }

    protected Instant getNextToTime(MetaDataQueryToTimeAligner aligner, Metadata md, Instant from) {
        return aligner.getNextToTime(from);
    }

    /**
     * Starts at the stored stamp unless it is older than the limit. E.g. with 12 hours and a
     * system time of 20:00, a stamp of 06:00 is before 08:00, so from becomes alignTime(08:00,
     * true) and to the aligner's next to after it. The limit uses system time, not the injected
     * clock.
     */
    private Pair<Instant, Instant> getInitialFromAndTo(Metadata md, MetaDataQueryToTimeAligner aligner) {
        final Instant from = md.getLastCheckedUtcStamp();
        if (!md.isNullableLastCheckedUtcStamp() && maxDelay2InsertLocalData != -1) {
            Instant lowLimitStamp = Instant.now().minusSeconds(TimeUnit.HOURS.toSeconds(maxDelay2InsertLocalData));
            if (from.isBefore(lowLimitStamp)) {
                log.info("Detected from {} which is older than {}, resetting it to {} ", from, lowLimitStamp,
                        lowLimitStamp);
                final Instant modifiedFrom = MetaDataQueryToTimeAligner.alignTime(lowLimitStamp, true);
                return Pair.of(modifiedFrom, aligner.getNextToTime(modifiedFrom));
            }
        }
        return Pair.of(from, aligner.getInitialToTime(md));
    }

    /**
     * Returns false when the first to is not before now minus the delay, and in that case reports
     * the finish of the whole group.
     */
    private boolean isNotToTimeInFuture(Metadata md, Instant from, Instant to) {
        final Instant now = clock.instant();
        if (!to.isBefore(now.minusSeconds(delayBeforeNowToReadData))) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after to stamp boundaries {}",
                    md, from, to, now.minusSeconds(delayBeforeNowToReadData));
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            return false;
        }
        return true;
    }

    protected abstract Batch getBatchFor(Metadata md, Instant from, Instant to);

    /**
     * On failure the metadata is locked, both in memory and through the DAO with its last
     * confirmed stamp, which ends its read loop, and its processing is finished; on success the
     * status is updated under the metadata's stripe lock, unless the metadata is locked.
     */
    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        Metadata md = null;
        try {
            // Removing the mapping makes a repeated result for the same id find no metadata.
            md = metadataByBatchId.remove(result.getBatchId());
            batch.setLogEndTime(clock.instant());
            log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
            if (result.getCause() != null) {
                log.error("Got exception while publishing data for {}", md, result.getCause());
                producerStats.incrementPublishError(md.getGroupId());
                // Added before the DAO call so the read loop stops at its next check.
                lockedMetadata.add(md);
                md.setLockedDue(result.getCause());
                // a batch that fails after the metadata's processing has finished has no stamp left
                metadataDAO.lockMetadata(md, metadataStamps.getOrDefault(md, md.getLastCheckedUtcStamp()));
                try (AutoCloseableLock lock = getLockFor(md)) {
                    // Pending batches no longer hold finishing back, but a read loop still running
                    // defers it until its state is stored.
                    tryToFinishProcessingOf(md);
                }
            } else if (!lockedMetadata.contains(md)) {
                try (AutoCloseableLock lock = getLockFor(md)) {
                    tryToUpdatePublicationStatus(batch, md);
                }
            }
        } catch (Exception e) {
            log.error("Error while handling publication for {}", md, e);
        }
    }

    /**
     * Marks this batch done and persists up to the last done batch whose predecessors are all
     * done. E.g. pending {t1, t2, t3}: t2 confirms first, t1 is not done, so nothing is persisted;
     * then t1 confirms, the done run is t1, t2, and status is persisted up to t2, leaving t3.
     */
    private void tryToUpdatePublicationStatus(Batch batch, Metadata md) {
        statusManager.addPublishedBatch(md, batch);
        // The sorted copy holds the same PublicationTime objects, so done() below also marks the
        // entry in metadataBatches.
        final NavigableSet<PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        final NavigableSet<PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
        publicationsByGiven.last().done();
        final PublicationTime finishedPublication = getFinishedPublicationTimeOf(publications);
        if (finishedPublication == null) {
            log.debug("Publication of batches for metadata {} is not completed until {}, cannot update metadata stamps"
                            + " as the following batches are not done yet {}", md, batch.getPublicationTime(),
                    publicationsByGiven.stream().filter(pt -> !pt.isDone()).collect(Collectors.toList()));
        } else {
            updatePublicationStatus(md, publications, finishedPublication);
        }
    }

    /**
     * Persists in order: last logged values, variable locks, batch info, then drops the published
     * batches from the status manager before advancing the stamp.
     */
    protected void updatePublicationStatus(Metadata md, NavigableSet<PublicationTime> publications,
            PublicationTime finishedPublication) {
        log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps", md,
                finishedPublication.getUntil());
        Instant to = finishedPublication.getUntil();
        PublicationStatus status = statusManager.getPublicationStatus(md, to);

        batchDAO.updateLastLoggedValues(status);
        metadataDAO.lockVariablesForChangesIfNeeded(md, status);
        batchDAO.updateBatchInfo(status);
        statusManager.removePublishedBatches(md, status.getPublishedBatches());

        Instant aligned = status.getLastCheckedStamp().toInstant();
        // The merge always keeps the new stamp, whether or not an entry existed.
        metadataStamps.merge(md, aligned, (oldStamp, newStamp) -> newStamp);
        log.debug("Metadata stamps updated for {} until {} and distinct last updates {}", md, aligned,
                status.getLastCheckedStamps());
        // Removes the confirmed run from the live set, not from the copy.
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
        tryToFinishProcessingOf(md);
    }

    /**
     * Finishes only when reading is SENDING_DONE and no batch awaits confirmation, or the metadata
     * is locked; it runs from both the read path and the confirmation path, under the metadata's
     * lock, so whichever comes last does the cleanup.
     */
    protected void tryToFinishProcessingOf(Metadata md) {
        // null once the processing of the metadata has finished
        ProcessingState state = processingMetadata.getOrDefault(md, new AtomicReference<>()).get();
        if (state != SENDING_DONE) {
            log.debug("Cannot finish processing of {} as its status is still {}", md, state);
            return;
        }
        // A locked metadata finishes despite pending batches, since their results are ignored.
        Set<PublicationTime> times = metadataBatches.get(md);
        if (!CollectionUtils.isEmpty(times) && !lockedMetadata.contains(md)) {
            log.debug("Still {} batches to be confirmed for {}: {}", times.size(), md, times);
            return;
        }
        // Read before removal so the final log line still shows the reached stamp.
        Instant to = metadataStamps.get(md);
        metadataBatches.remove(md);
        metadataStamps.remove(md);
        statusManager.remove(md);
        processingMetadata.remove(md);
        int numProcessingMetadata = producerStats.updateProcessingMetadata(md.getGroupId(), processingMetadata.keySet());
        // The group's finish is reported only when this was its last processing metadata.
        if (numProcessingMetadata == 0) {
            producerStats.updateReadWriteErrors(md.getGroupId());
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
        }
        Instant start = sourceProcessingStart.get(md.getDataTableName());
        // No start is recorded when processing ended before any batch was read
        if (start == null) {
            log.info("Finished processing metadata of {} until: {}", md, to);
            return;
        }
        // The difference is held as an instant from the epoch; e.g. start 10:00:00.000 and now
        // 10:01:05.250 format as 00:01:05.250.
        Instant elapsed = Instant.now().minusMillis(start.toEpochMilli());
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        // The elapsed time is a duration, so it must not be shifted by the local time zone
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        log.info("Finished processing metadata of {} until: {} in {}", md, to, formatter.format(Date.from(elapsed)));
        sourceProcessingStart.remove(md.getDataTableName());
    }

    /**
     * Returns the last element of the leading run of done times, or null when the first is not
     * done or the set is empty.
     */
    private PublicationTime getFinishedPublicationTimeOf(NavigableSet<PublicationTime> publications) {
        PublicationTime toUpdate = null;
        for (PublicationTime pt : publications) {
            log.trace("Publication to {}, Done: {}", pt.getUntil(), pt.isDone());
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    /**
     * Overrides the injected hour limit; -1 turns the clamping off.
     */
    void setMaxDelay2InsertLocalData(int maxDelay2InsertLocalData) {
        this.maxDelay2InsertLocalData = maxDelay2InsertLocalData;
    }

    /**
     * The same key always maps to the same stripe; the shown callers use it in try-with-resources
     * around their critical steps.
     */
    protected final AutoCloseableLock getLockFor(Object key) {
        Objects.requireNonNull(key);
        return AutoCloseableLock.getFor(metadataLocks.get(key));
    }
}
