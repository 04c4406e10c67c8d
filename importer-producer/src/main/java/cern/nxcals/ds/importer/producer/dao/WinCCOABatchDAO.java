/*
 * Loads archived numeric values for one metadata group and time window into a batch, either by a
 * direct SQL query or through a stored procedure, and writes publication progress and audit
 * records back to the database. Both getBatchFor variants group rows per variable, tag each batch
 * with an id from a shared counter, and on failure return an empty batch that carries the cause
 * instead of throwing. The two update methods serialize status writes for the same group id behind
 * a striped lock. updateBatchInfo inserts an audit session first, then stamps its generated id on
 * every audit row before inserting those rows and two operation records.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;
import cern.nxcals.ds.importer.producer.status.BatchInfo;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import com.google.common.util.concurrent.Striped;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO for the batches.
 */
@Component
@SuppressWarnings({"squid:S1874", "squid:S2259", "squid:S3740"})
public class WinCCOABatchDAO implements BatchDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOABatchDAO.class);
    // DataMapper keeps all of its state in locals of extractData, so this single static instance
    // can serve concurrent queries.
    private static final DataMapper DATA_MAPPER = new DataMapper();
    // The counter is static, so batch ids increase across every instance in the JVM;
    // incrementAndGet makes the first id 1, and failed fetches use up an id too.
    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);
    // Group ids hash onto 1000 lazily created, weakly held locks: the same group always gets the
    // same lock, and two different groups may share a stripe and wait on each other.
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    // The table name cannot be a bind parameter, so #table# is replaced as text. The window is
    // (from, to], and rows come back in ascending time order, so each variable's values are
    // appended oldest first. The case expression turns NaN and infinite numbers into SQL null.
    private static final String DATA_QUERY = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId and v.last_checked_utc_stamp = :checked "
            + "  and d.ts > :from "
            + "  and d.ts <= :to "
            + "  order by d.ts ASC";

    // Same query, but it selects variables whose last checked stamp is null, which the equality
    // test in DATA_QUERY can never match.
    private static final String DATA_QUERY_WITH_NULL_STAMPS = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId and v.last_checked_utc_stamp is null "
            + "  and d.ts > :from "
            + "  and d.ts <= :to "
            + "  order by d.ts ASC";

    // Bound through SqlParameterSourceUtils.createBatch, so each element passed in must expose
    // lastLoggedStamp, lastCheckedStamp and variableId as bean properties.
    private static final String DATA_STAMPS_UPDATE = "update nxcals_transfer_var_statuses "
            + " set last_logged_utc_stamp = :lastLoggedStamp, "
            + "      last_checked_utc_stamp = :lastCheckedStamp"
            + " where variable_id = :variableId ";

    private static final String VARIABLE_STATUS_UPDATE = "update meta_variables "
            + " set variable_status = :status"
            + " where variable_id = :variableId ";

    // The session id comes from the sequence and is read back as a generated key in
    // getAuditSessionId.
    private static final String CREATE_AUDIT_SESSION = "insert into audit_sessions (audit_session_id, audit_session_start_utc, audit_session_end_utc, audit_session_type) "
            + "   values (audit_session_id_seq.nextval, :startUtc, :endUtc, :type) ";

    // sessionId is only known after the session insert, so updateBatchInfo sets it on every row
    // before this runs.
    private static final String CREATE_AUDIT_DATA = "insert into audit_nxcals_var_transfers (variable_id, audit_session_id, first_checked_utc_stamp, last_logged_utc_stamp, "
            + "                                      last_checked_utc_stamp, no_recs_logged) "
            + "   values (:variableId, :sessionId, :firstChecked, :lastLogged, :lastChecked, :noRecords) ";

    private static final String CREATE_AUDIT_COLLECT_OPERATION = "insert into audit_operations (audit_session_id, op_type, time_in_s, no_of_recs) "
            + "   values (:sessionId, :opType, :timeInSec, :noRecords)";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private StoredProcedureBatchDAO storedProcedure;

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        // The metadata flag picks the query variant; only DATA_QUERY uses the :checked parameter
        // in its SQL.
        String dataQuery = (md.isNullableLastCheckedUtcStamp() ? DATA_QUERY_WITH_NULL_STAMPS : DATA_QUERY);
        // The table name is pasted into the SQL text unescaped, while every other value is bound
        // by name.
        String query = dataQuery.replace("#table#", tableName);
        Map<String, Object> params = new ImmutableMap.Builder().put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("from", Timestamp.from(from))
                .put("to", Timestamp.from(to))
                .put("checked", Timestamp.from(md.getLastCheckedUtcStamp()))
                .build();
        // The measured time covers the query together with the row mapping done by DATA_MAPPER.
        long queryStart = System.currentTimeMillis();
        try {
            log.debug("Getting data from table {} between {} and {} for checked variables at {}", tableName, from, to,
                    md.getLastCheckedUtcStamp());
            Collection<VariableData> data = jdbcTemplate.query(query, params, DATA_MAPPER);
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);
            // data holds one entry per variable, so the record count is the sum of their value
            // lists, e.g. 3 variables with 10, 0 and 5 values give 15.
            long count = 0;
            for (VariableData vd : data) {
                count += vd.getValues().size();
                log.debug("Obtained {} records for variable {} of {} between {} and {} in {} ms",
                        vd.getValues().size(), vd.getVariableId(), md, from, to, queryTime.toMillis());
            }
            log.info("Obtained {} records for {} between {} and {} in {} ms",
                    count, md, from, to, queryTime.toMillis());
            // The upper bound of the window becomes the publication time, marking how far this
            // batch reaches.
            return Batch.builder().metadata(md).from(from).batchData(new BatchData(ID_GENERATOR.incrementAndGet(), data))
                    .publicationTime(new PublicationTime(to))
                    .queryTime(queryTime).build();
        } catch (DataAccessException e) {
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            // The failure batch has no values, PublicationTime.NONE and the exception as its
            // cause, so callers can tell it from an empty but successful window.
            return Batch.builder().metadata(md).from(from).batchData(
                    new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                    .publicationTime(PublicationTime.NONE).cause(e).build();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Batch getBatchFor(Metadata md, Instant checkedTo, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        try {
            log.debug("Getting data from table {} between {} and {} for checked variables at {}", tableName, from, to,
                    md.getLastCheckedUtcStamp());
            long queryStart = System.currentTimeMillis();

            // The procedure gets both the stored last checked stamp and checkedTo, and performs
            // the selection and grouping itself.
            Collection<VariableData> data = storedProcedure.getBatch(md.getGroupId(), tableName,
                    md.getLastCheckedUtcStamp(), checkedTo, from, to);
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);

            // Unlike the query variant, this logs the number of VariableData entries, not the
            // summed count of values.
            log.info("Obtained {} records for {} between {} and {} in {} ms",
                    data.size(), md, from, to, queryTime.toMillis());
            return Batch.builder().metadata(md).from(from).batchData(new BatchData(ID_GENERATOR.incrementAndGet(), data))
                    .publicationTime(new PublicationTime(to))
                    .queryTime(queryTime).build();
        } catch (Exception e) {
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            return Batch.builder().metadata(md).from(from).batchData(
                    new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                    .publicationTime(PublicationTime.NONE).cause(e).build();
        }
    }

    @Override
    @Transactional
    public void updateLastLoggedValues(PublicationStatusManagerImpl.PublicationStatus status) {
        Objects.requireNonNull(status);
        // The lock is released when the try block ends, but the Spring transaction commits only
        // after the method returns, so the commit happens outside the lock.
        try (AutoCloseableLock ignored = AutoCloseableLock.getFor(metadataLocks.get(status.getGroupId()))) {
            batchUpdateOf(status::getLastLoggedValues, DATA_STAMPS_UPDATE);
        }
    }

    @Override
    @Transactional
    public void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status) {
        Objects.requireNonNull(status);
        try (AutoCloseableLock ignored = AutoCloseableLock.getFor(metadataLocks.get(status.getGroupId()))) {
            batchUpdateOf(status::getRegisteredEntities, VARIABLE_STATUS_UPDATE);
        }

        // The audit inserts run outside the group lock; each published batch gets its own session.
        for (BatchInfo batchInfo : status.getPublishedBatches()) {
            // The session row must exist first because its generated id is the foreign value
            // written into each audit row and operation.
            long sessionId = getAuditSessionId(batchInfo);
            Collection<BatchInfo.AuditData> auditData = batchInfo.getAuditData();
            for (BatchInfo.AuditData d : auditData) {
                d.setSessionId(sessionId);
            }
            // The lambda hands batchUpdateOf the same collection whose elements were just given
            // the session id.
            batchUpdateOf(() -> auditData, CREATE_AUDIT_DATA);
            // Each batch records two operations under one session, the query time and the log
            // time, both with the batch's data size.
            createAuditOperation(batchInfo, sessionId, "COLLECT_DN_" + batchInfo.getGroupId(),
                    batchInfo.getQueryTimeSec());
            createAuditOperation(batchInfo, sessionId, "LOG_DN_" + batchInfo.getGroupId(),
                    batchInfo.getLogTimeSec());
        }
    }

    private void createAuditOperation(BatchInfo batchInfo, long sessionId, String operationType, double time) {
        Map<String, Object> params = new ImmutableMap.Builder()
                .put("sessionId", sessionId)
                .put("opType", operationType)
                .put("timeInSec", time)
                .put("noRecords", batchInfo.getDataSize())
                .build();
        jdbcTemplate.update(CREATE_AUDIT_COLLECT_OPERATION, params);
    }


    private long getAuditSessionId(BatchInfo batchInfo) {
        WinCCOABatchDAO.SessionHolder session = getInitialSessionHolder(batchInfo);
        SqlParameterSource params = new BeanPropertySqlParameterSource(session);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The column name tells the driver which generated value to return; getKey expects exactly
        // one key to come back.
        String[] keys = {"audit_session_id"};
        jdbcTemplate.update(CREATE_AUDIT_SESSION, params, keyHolder, keys);
        return keyHolder.getKey().longValue();
    }

    private WinCCOABatchDAO.SessionHolder getInitialSessionHolder(BatchInfo batch) {
        // The type combines group and table, e.g. group 5 and table T give
        // NXCALS_DATA_TRANSFER_5:T.
        return new SessionHolder(Timestamp.from(batch.getFrom()), Timestamp.from(batch.getUntil()),
                "NXCALS_DATA_TRANSFER_" + batch.getGroupId() + ":" + batch.getDataTableName());
    }

    @SuppressWarnings("squid:S3740")
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        // A null or empty collection sends no statement at all.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Each element becomes a bean property source, so its getters supply the named parameters
        // of the query.
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }

    /**
     * Maps query results to the batch data.
     */
    private static class DataMapper implements ResultSetExtractor<Collection<VariableData>> {

        @Override
        @SuppressWarnings("unchecked")
        public Collection<VariableData> extractData(ResultSet rs) throws SQLException {
            // Values are collected per variable id. The HashMap makes the order of variables in
            // the result arbitrary, while each value list keeps the query's time order.
            Map<Long, Pair<VariableData.VariableDataBuilder, List<VariableValue>>> data = new HashMap<>();
            while (rs.next()) {
                long variableId = rs.getLong("variable_id");
                double value = rs.getDouble("value");
                // NaN and infinite numbers come back as SQL null; like the stored procedure's, such values are dropped
                if (rs.wasNull()) {
                    continue;
                }
                // The builder, with name, group and status, is read from the first kept row of
                // each variable only; later rows only add a value.
                data
                        .computeIfAbsent(variableId, key -> createTuple(rs))
                        .getRight()
                        .add(new VariableValue(
                                value,
                                rs.getTimestamp("utc_stamp").toInstant()
                        ));

            }
            // Each builder gets its finished value list only here, once the whole result set has
            // been read.
            return data.values().stream()
                    .map(tuple -> tuple.getLeft().values(tuple.getRight()).build())
                    .collect(Collectors.toList());
        }

        private Pair<VariableData.VariableDataBuilder, List<VariableValue>> createTuple(ResultSet rs) {
            try {
                // VariableStatus.valueOf throws IllegalArgumentException for an unknown or null
                // status string, which aborts the whole extraction.
                VariableData.VariableDataBuilder builder = VariableData.builder().
                        variableId(rs.getLong("variable_id")).
                        name(rs.getString("variable_name")).
                        group(rs.getString("application_arcgroup")).
                        status(VariableStatus.valueOf(rs.getString("variable_status")));
                return Pair.of(builder, new LinkedList<>());
            } catch (SQLException e) {
                // computeIfAbsent cannot throw a checked exception, so the SQLException is
                // wrapped.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    // The property names startUtc, endUtc and type match the named parameters of
    // CREATE_AUDIT_SESSION, which BeanPropertySqlParameterSource resolves through the generated
    // getters; the Lombok constructor rejects null for any of them.
    @Data
    private static class SessionHolder {
        @NonNull
        private final Timestamp startUtc;

        @NonNull
        private final Timestamp endUtc;

        @NonNull
        private final String type;
    }
}
