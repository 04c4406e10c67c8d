package cern.nxcals.ds.importer.producer.stats;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Feeds the producer's metrics: counts of a run's read and publication errors, reported when the run ends, and
 * the database's counts of locked metadata and pending changes and registrations.
 */
@Component
public class ProducerStats {
    private final ProducerStatsCollector collector;
    private final MetadataDAO metadataDAO;
    /**
     * Per-group counts since the last report. They are concurrent maps so several threads can
     * count at once.
     */
    private final Map<Integer, AtomicInteger> readErrors = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicInteger> publishErrors = new ConcurrentHashMap<>();

    public ProducerStats(ProducerStatsCollector collector, MetadataDAO metadataDAO) {
        this.collector = collector;
        this.metadataDAO = metadataDAO;
    }

    public void updateInitialProcessorMetrics(int groupId) {
        collector.lockedMetadata(groupId, metadataDAO.getLockedMetadata(groupId));
        collector.pendingVariableChanges(groupId, metadataDAO.getPendingVariableChanges(groupId));
        collector.pendingVariableRegistrations(groupId, metadataDAO.getPendingVariableRegistrations(groupId));
    }

    public void collectStatsFor(BatchDAO.Batch batch, int groupId) {
        if (batch.inError()) {
            // A failed read counts as one error and adds no records and no read time.
            errorsOf(readErrors, groupId).incrementAndGet();
            return;
        }
        // Records are the values summed over all variables: variables with 3 and 4 values give 7.
        collector.readRecords(groupId, batch.getBatchData().getData().stream().mapToInt(vd -> vd.getValues().size()).sum());
        collector.readTime(groupId, batch.getQueryTime().toMillis());
    }

    public void resetReadTime(int groupId) {
        collector.readTime(groupId, 0);
    }

    public void incrementPublishError(int groupId) {
        errorsOf(publishErrors, groupId).incrementAndGet();
    }

    /**
     * Reports the group's metadata in processing; returns how many metadata of all groups are in processing.
     */
    public int updateProcessingMetadata(int groupId, Set<Metadata> processingMetadata) {
        collector.processingMetadata(groupId,
                (int) processingMetadata.stream().filter(md -> md.getGroupId() == groupId).count());
        // The total is across all groups. With 3 metadata of group 1 and 2 of group 2, group 1
        // reports 3 and the call returns 5.
        return processingMetadata.size();
    }

    /**
     * Reports the errors counted since the last report, and the locked metadata.
     */
    public void updateReadWriteErrors(int groupId) {
        // getAndSet(0) reads and clears in one step, so an error counted meanwhile goes into the
        // next report.
        collector.readError(groupId, errorsOf(readErrors, groupId).getAndSet(0));
        collector.publishError(groupId, errorsOf(publishErrors, groupId).getAndSet(0));
        collector.lockedMetadata(groupId, metadataDAO.getLockedMetadata(groupId));
    }

    private static AtomicInteger errorsOf(Map<Integer, AtomicInteger> errors, int groupId) {
        // Creates the group's counter on first use. computeIfAbsent makes racing threads share one
        // counter.
        return errors.computeIfAbsent(groupId, k -> new AtomicInteger());
    }
}
