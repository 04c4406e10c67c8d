/*
 * Keeps one job status row per transfer group, reading, creating and updating it with
 * named-parameter SQL. getProcessStatus looks the row up by group; when none exists, it inserts an
 * enabled RUNNING row for the calling instance and returns it. updateProcessStatus overwrites
 * every column of the group's row, including the host name of the machine doing the update. Run
 * durations are stored as day-to-second intervals built from a number of seconds, and are turned
 * back into seconds when read.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ProcessStatusDAO} for WinCCOA project.
 */
@Service
public class WinCCOAProcessStatusDAO implements ProcessStatusDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOAProcessStatusDAO.class);
    /**
     * The interval is read as separate hour, minute and second fields because the mapper rebuilds
     * a number of seconds from them.
     */
    private static final String GET_PROCESS_STATUS_QUERY =
            "select job_id, group_id, host_name, enabled, state, last_start_utc_stamp, " +
                    " next_start_utc_stamp, extract(hour from last_run_duration) as duration_hour, " +
                    " extract(minute from last_run_duration) as duration_min, " +
                    " extract(second from last_run_duration) as duration_sec " +
                    " from NXCALS_TRANSFER_JOB_STATUSES " +
                    " where group_id = :groupId";
    /**
     * Start stamps are not inserted and stay null; the duration is passed in seconds and converted
     * to an interval by NUMTODSINTERVAL.
     */
    private static final String CREATE_PROCESS_STATUS =
            "insert into NXCALS_TRANSFER_JOB_STATUSES " +
                    " (job_id, group_id, host_name, enabled, state, last_run_duration) " +
                    " values (:jobId, :groupId, :hostname, :enabled, :state, NUMTODSINTERVAL(:lastRunDuration, 'SECOND'))";
    /**
     * Rows are matched by group id only, so one call rewrites the group's row whatever job id it
     * held before.
     */
    private static final String UPDATE_PROCESS_STATUS =
            "update NXCALS_TRANSFER_JOB_STATUSES " +
                    " set " +
                    "     job_id = :jobId, " +
                    "     enabled = :enabled, " +
                    "     state = :state, " +
                    "     host_name = :hostname, " +
                    "     last_start_utc_stamp = :lastStartUtcStamp, " +
                    "     next_start_utc_stamp = :nextStartUtcStamp, " +
                    "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') " +
                    " where group_id = :groupId";

    private static final String JOB_ID_PROPERTY = "jobId";
    private static final String GROUP_ID_PROPERTY = "groupId";
    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String ENABLED_PROPERTY = "enabled";
    private static final String STATE_PROPERTY = "state";
    private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";
    private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";
    private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";



    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    @Transactional
    public ProcessStatus getProcessStatus(int instanceId, int groupId) {
        log.info("Getting process status for groupId {}", groupId);
        Map<String, Object> params = new ImmutableMap.Builder()
                .put(GROUP_ID_PROPERTY, groupId).build();
        try {
            // queryForObject needs exactly one row. With no row it throws
            // EmptyResultDataAccessException, which leads to the create path below; any other
            // failure, more than one row among them, goes to the caller.
            return namedParameterJdbcTemplate.queryForObject(GET_PROCESS_STATUS_QUERY, params, new ProcessStatusMapper(instanceId));
        } catch (EmptyResultDataAccessException e) {
            // A missing row is treated as a first start rather than an error, and the row is
            // created within the same transaction.
            log.warn("Exception getting the process status for processId {} and groupId {}", instanceId, groupId, e);
            return createProcessStatus(instanceId, groupId);
        }
    }

    private ProcessStatus createProcessStatus(int processId, int groupId) {
        log.info("Creating process status for processId {} and groupId {}", processId, groupId);
        // The returned object has no start stamps and a zero duration, matching the row that is
        // inserted.
        ProcessStatus status = ProcessStatus.builder()
                .jobId(processId)
                .groupId(groupId)
                .hostname(getHostname())
                .enabled("Y")
                .state(ProcessState.RUNNING)
                .lastRunDuration(0)
                .build();
        Map<String, Object> params = new ImmutableMap.Builder()
                .put(JOB_ID_PROPERTY, status.getJobId())
                .put(GROUP_ID_PROPERTY, groupId)
                .put(HOSTNAME_PROPERTY, status.getHostname())
                .put(ENABLED_PROPERTY, status.getEnabled())
                .put(STATE_PROPERTY, status.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, 0)
                .build();
        namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);
        return status;
    }

    private String getHostname() {
        try {
            // A host name that cannot be resolved becomes the literal Unknown, so status writes do
            // not fail on name lookup.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Unknown host", e);
            return "Unknown";
        }
    }

    @Override
    @Transactional
    public void updateProcessStatus(ProcessStatus processStatus) {
        log.info("Updating process status for processId {} and groupId {}", processStatus.getJobId(), processStatus.getGroupId());
        // Null stamps stay null and are written as SQL NULLs, which clears any stored value.
        Timestamp lastStart = processStatus.getLastStartUtcStamp() == null ? null : Timestamp.from(processStatus.getLastStartUtcStamp());
        Timestamp nextStart = processStatus.getNextStartUtcStamp() == null ? null : Timestamp.from(processStatus.getNextStartUtcStamp());
        // The host name is resolved again here rather than taken from processStatus, so the row
        // records the machine performing the update.
        Map<String, Object> params = new HashMap<>(new ImmutableMap.Builder()
                .put(JOB_ID_PROPERTY, processStatus.getJobId())
                .put(GROUP_ID_PROPERTY, processStatus.getGroupId())
                .put(HOSTNAME_PROPERTY, getHostname())
                .put(ENABLED_PROPERTY, processStatus.getEnabled())
                .put(STATE_PROPERTY, processStatus.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration())
                .build());
        // ImmutableMap refuses null values: the stamps go into the mutable copy
        params.put(LAST_START_UTC_STAMP_PROPERTY, lastStart);
        params.put(NEXT_START_UTC_STAMP_PROPERTY, nextStart);
        // The count of updated rows is not checked, so a group with no row yet is updated silently
        // with no effect.
        namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, params);
    }

    /**
     * Row mapper for {@link ProcessStatus} objects.
     */
    private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
        private final int instanceId;

        ProcessStatusMapper(int instanceId) {
            this.instanceId = instanceId;
        }

        @Override
        public ProcessStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
            Timestamp lastStart = rs.getTimestamp("last_start_utc_stamp");
            Timestamp nextStart = rs.getTimestamp("next_start_utc_stamp");
            // Null stamps, as on a freshly created row, stay null instead of failing on toInstant.
            Instant lastStartInstant = lastStart == null ? null : lastStart.toInstant();
            Instant nextStartInstant = nextStart == null ? null : nextStart.toInstant();

            // jobId comes from the caller's instanceId, not from the job_id column. valueOf throws
            // IllegalArgumentException for a stored state with no matching ProcessState constant.
            // Duration example: 1 hour, 2 minutes and 3.5 seconds give 3600 + 120 + 3.5 = 3723.5
            // seconds.
            return ProcessStatus.builder()
                    .jobId(instanceId)
                    .groupId(rs.getInt("group_id"))
                    .hostname(rs.getString("host_name"))
                    .enabled(rs.getString("enabled"))
                    .state(ProcessState.valueOf(rs.getString("state")))
                    .lastRunDuration(rs.getDouble("duration_hour") * 3600 + rs.getDouble("duration_min") * 60 + rs.getDouble("duration_sec"))
                    .lastStartUtcStamp(lastStartInstant)
                    .nextStartUtcStamp(nextStartInstant)
                    .build();
        }
    }
}
