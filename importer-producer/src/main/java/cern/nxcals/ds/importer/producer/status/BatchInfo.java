/*
 * Condenses one published batch into what gets written back, in a single pass over its variable
 * data. For each variable with at least one value, the pass records the latest value by stamp and
 * an audit row. A NEW variable also gets the REGISTERED_ENTITY status. The pass sums the value
 * counts into dataSize. Durations are kept as seconds with millisecond precision.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

/**
 * What a published batch leaves in the database: the last value of each variable, the variables published for
 * the first time (their entity now exists) and the audit rows.
 */
@Getter
public class BatchInfo {
    private final int groupId;
    private final String dataTableName;
    private final Instant from;
    private final Instant until;
    private final double queryTimeSec;
    private final double logTimeSec;
    /**
     * Keyed by variable id, so a second entry for the same id in the batch data replaces the
     * first.
     */
    private final Map<Long, LastLoggedValue> lastLoggedValues = new HashMap<>();
    private final Collection<VariableAndStatus> registeredEntities = new ArrayList<>();
    private final Collection<AuditData> auditData = new ArrayList<>();
    /**
     * Counts only the values of variables that had any, which is every value since empty lists add
     * zero.
     */
    private int dataSize;

    public BatchInfo(BatchDAO.Batch batch) {
        Metadata md = batch.getMetadata();
        this.groupId = md.getGroupId();
        this.dataTableName = md.getDataTableName();
        this.from = batch.getFrom();
        this.until = batch.getPublicationTime().getUntil();
        this.queryTimeSec = seconds(batch.getQueryTime());
        // The log start and end times must be set on the batch before this constructor runs;
        // Duration.between throws on a null instant.
        this.logTimeSec = seconds(Duration.between(batch.getLogStartTime(), batch.getLogEndTime()));
        // Every audit row shares the metadata's checked stamp as its first checked time, while its
        // last checked time is the window end.
        Timestamp firstChecked = Timestamp.from(md.getLastCheckedUtcStamp());
        for (VariableData vd : batch.getBatchData().getData()) {
            // Picks the latest value by stamp, not by list position; an empty list yields null,
            // and the variable is left out of all three collections.
            VariableValue last = vd.getValues().stream().max(Comparator.comparing(VariableValue::getStamp)).orElse(null);
            if (last == null) {
                continue;
            }
            lastLoggedValues.put(vd.getVariableId(), new LastLoggedValue(vd.getVariableId(), last));
            if (vd.getStatus() == VariableStatus.NEW) {
                registeredEntities.add(new VariableAndStatus(vd.getVariableId(), VariableStatus.REGISTERED_ENTITY.name()));
            }
            // For a window ending at 10:05 with values at 10:00:30 and 10:03:20, the row has
            // lastLogged 10:03:20, lastChecked 10:05 and noRecords 2.
            auditData.add(new AuditData(vd.getVariableId(), firstChecked, Timestamp.from(last.getStamp()),
                    Timestamp.from(until), vd.getValues().size()));
            dataSize += vd.getValues().size();
        }
    }

    private static double seconds(Duration duration) {
        // For example, 1500 ms gives 1.5; any part below a millisecond is dropped.
        return duration.toMillis() / 1000.0;
    }

    /**
     * An audit row of a variable; the property names are the insert's parameters.
     */
    @Data
    public static class AuditData {
        private final long variableId;
        private final Timestamp firstChecked;
        private final Timestamp lastLogged;
        private final Timestamp lastChecked;
        private final int noRecords;
        /**
         * The constructor never sets the session id, so it stays 0 until the setter is called.
         */
        private long sessionId;
    }
}
