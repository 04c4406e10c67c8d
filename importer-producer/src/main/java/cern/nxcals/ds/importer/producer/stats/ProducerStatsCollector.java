/*
 * Registers Micrometer meters once per configured group id and then lets producer stages update
 * them by group. The constructor builds a holder of meters for every group id, tagging each meter
 * with the group id and the configured database instance; the read-time gauge carries only the
 * group-id tag. Package-private methods funnel through record, which finds the group's holder and
 * applies one update. Most metrics are gauges whose value is whatever was last set. Read records
 * is a counter that accumulates. A call for a group id absent at construction logs an error and
 * changes nothing.
 */
package cern.nxcals.ds.importer.producer.stats;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Collects metrics during different stages of the producer.
 */
@Component
public class ProducerStatsCollector {
    private static final Logger log = LoggerFactory.getLogger(ProducerStatsCollector.class);

    /**
     * Meter names shared by every group; groups are told apart by the group-id tag, not by name.
     */
    private static final String READ_TIME = "winccoa.producer.read.time.ms";
    private static final String READ_ERROR = "winccoa.producer.read.error";
    private static final String READ_RECORDS = "winccoa.producer.read.records";
    private static final String PUBLISH_ERROR = "winccoa.producer.publish.error";
    private static final String PROCESSING_METADATA = "winccoa.producer.processing.metadata";
    private static final String LOCKED_METADATA = "winccoa.producer.locked.metadata";
    private static final String PENDING_VARIABLE_CHANGES = "winccoa.producer.pending.variable.changes";
    private static final String PENDING_VARIABLE_REGISTRATIONS = "winccoa.producer.pending.variable.registrations";
    private static final String GROUP_ID = "group-id";
    private static final String INSTANCE = "instance";

    /**
     * Filled only in the constructor and only read afterwards, so the set of groups is fixed once
     * the bean exists.
     */
    private final Map<Integer, GroupMetrics> groupMetrics;

    public ProducerStatsCollector(MeterRegistry registry, Set<Integer> groupIds, @Value("${winccoa.producer.metrics.db.instance}") String instance) {
        groupMetrics = new HashMap<>(groupIds.size());
        for (int groupId : groupIds) {
            String group = String.valueOf(groupId);

            // Read Error
            AtomicInteger readError = registry.gauge(READ_ERROR, Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Publish Error
            AtomicInteger publishError = registry.gauge(PUBLISH_ERROR,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Read Records
            Counter readRecords = registry.counter(READ_RECORDS, GROUP_ID, group, INSTANCE, instance);

            // Read Time
            AtomicLong readTime = registry.gauge(READ_TIME, Tags.of(GROUP_ID, group), new AtomicLong(), AtomicLong::get);

            // Processing Metadata
            AtomicInteger processingMetadata = registry.gauge(PROCESSING_METADATA,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Locked Metadata
            AtomicInteger lockedMetadata = registry.gauge(LOCKED_METADATA,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Pending Variable Changes
            AtomicInteger pendingVarChanges = registry.gauge(PENDING_VARIABLE_CHANGES,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Pending Variable Registrations
            AtomicInteger pendingVarRegs = registry.gauge(PENDING_VARIABLE_REGISTRATIONS,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                    AtomicInteger::get);

            // Micrometer gauges hold their state objects weakly, so keeping each returned atomic
            // here keeps it reachable and keeps its gauge reporting the values set later.
            groupMetrics.put(groupId, new GroupMetrics(readError,
                    publishError, readRecords, readTime, processingMetadata,
                    lockedMetadata, pendingVarChanges, pendingVarRegs));
        }
    }

    /**
     * Gauge semantics: set replaces the value, so readError(5, 3) followed by readError(5, 0)
     * reports 0 for group 5.
     */
    void readError(int groupId, int errors) {
        record(groupId, m -> m.getReadError().set(errors));
    }

    void publishError(int groupId, int errors) {
        record(groupId, m -> m.getPublishError().set(errors));
    }

    /**
     * Unlike the gauges this counter accumulates: readRecords(5, 100) called twice adds 200 to
     * group 5's total.
     */
    void readRecords(int groupId, int size) {
        record(groupId, m -> m.getReadRecords().increment(size));

    }

    /**
     * Stores only the latest duration; the meter name marks the unit as milliseconds, so callers
     * must pass milliseconds.
     */
    void readTime(int groupId, long time) {
        record(groupId, m -> m.getReadTime().set(time));
    }

    void processingMetadata(int groupId, int num) {
        record(groupId, m -> m.getProcessingMetadata().set(num));
    }

    void lockedMetadata(int groupId, int num) {
        record(groupId, m -> m.getLockedMetadata().set(num));
    }

    void pendingVariableChanges(int groupId, int num) {
        record(groupId, m -> m.getPendingVariableChanges().set(num));
    }

    void pendingVariableRegistrations(int groupId, int num) {
        record(groupId, m -> m.getPendingVariableRegistrations().set(num));
    }

    /**
     * Shared lookup for every update method; a missing group is reported rather than thrown, so a
     * metrics mismatch never interrupts the caller's work.
     */
    private void record(int groupId, Consumer<GroupMetrics> consumer) {
        GroupMetrics metrics = groupMetrics.get(groupId);

        if (metrics == null) {
            log.error("Cannot find producer metrics for group: {}", groupId);
            return;
        }

        consumer.accept(metrics);
    }

    /**
     * Lombok makes these fields private and final and generates the getters that the update
     * lambdas call.
     */
    @lombok.Value
    private static class GroupMetrics {
        AtomicInteger readError;
        AtomicInteger publishError;
        Counter readRecords;
        AtomicLong readTime;
        AtomicInteger processingMetadata;
        AtomicInteger lockedMetadata;
        AtomicInteger pendingVariableChanges;
        AtomicInteger pendingVariableRegistrations;
    }
}
