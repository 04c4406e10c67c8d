/*
 * Reads and updates the transfer bookkeeping of a data transfer group through named-parameter SQL
 * on a shared Spring JDBC template. getMetadata turns each distinct unlocked pair of last checked
 * stamp and data table into a Metadata. When the stored stamp is null, it substitutes one a
 * configurable number of hours in the past, which resetNullCheckedStamps can later write back.
 * Count queries report pending variable changes, pending registrations and locked pairs. The
 * locking methods either store an error message as the lock reason, or move NEW rename changes to
 * LOCKED and lock the affected variables in the same transaction.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariablePublicationException;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link MetadataDAO} for WinCCOA.
 */
@Service
public class WinCCOAMetadataDAO implements MetadataDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOAMetadataDAO.class);
    private static final String GROUP_ID = "groupId";
    private static final String TABLE_NAME = "tableName";
    private static final String AT_STAMP = "atStamp";
    /**
     * Each row is one distinct pair of last checked stamp and data table for the group, taken only
     * from rows with no lock reason. Both distinct and group by collapse duplicates, so several
     * variables sharing a pair yield a single Metadata.
     */
    private static final String META_DATA_QUERY =
            "select distinct last_checked_utc_stamp last_checked_utc_stamp, data_table_name " +
                    "  from v_nxcals_transfer_variables " +
                    " where data_transfer_group_id = :groupId " +
                    "   and locked_due is null " +
                    " group by last_checked_utc_stamp, data_table_name";

    /**
     * Counts the same kind of distinct stamp/table pairs as META_DATA_QUERY, but among rows of the
     * group that do carry a lock reason.
     */
    private static final String META_DATA_LOCKED =
            "select count(*) from (" +
                    "   select distinct last_checked_utc_stamp last_checked_utc_stamp, data_table_name " +
                    "  from v_nxcals_transfer_variables " +
                    " where data_transfer_group_id = :groupId " +
                    "   and locked_due is not null " +
                    " group by last_checked_utc_stamp, data_table_name" +
                    ")";

    /**
     * Writes the lock reason onto the status rows of every variable with the given name; no table,
     * group or stamp filter applies here.
     */
    private static final String META_DATA_LOCK =
            "update nxcals_transfer_var_statuses l " +
                    "   set l.locked_due = :lockDue " +
                    " where l.variable_id in ( " +
                    "      select variable_id " +
                    "       from meta_variables " +
                    "       where variable_name = :variableName " +
                    "    )";


    /**
     * Counts changes of the group that are still in the given status and have no error message. It
     * acts as a gate, so the two update statements run only when such changes exist.
     */
    private static final String GET_VARIABLE_CHANGES =
            "select count(*) " +
                    "  from variable_changes " +
                    " where group_id = :groupId " +
                    "   and status = :currentStatus " +
                    "  and error_msg is null";

    /**
     * Marks variables as locked when they are the old name of an error-free change in the given
     * status. Each must also either belong to the given table, group and stamp, or not be
     * logging-required. Because it selects changes by status, it must run after
     * LOCK_VARIABLE_CHANGES has moved them to LOCKED.
     */
    private static final String LOCK_VARIABLES =
            "update meta_variables " +
                    "  set locked = :locked " +
                    "where variable_name in ( " +
                    "      select old_name " +
                    "        from variable_changes " +
                    "       where group_id = :groupId " +
                    "         and status = :currentStatus " +
                    "         and error_msg is null) " +
                    "  and (variable_id in ( " +
                    "      select variable_id " +
                    "        from v_nxcals_transfer_variables " +
                    "       where data_table_name = :tableName " +
                    "         and data_transfer_group_id = :groupId " +
                    "         and last_checked_utc_stamp = :atStamp) " +
                    "      or logging_required = 'N')";


    /**
     * Moves changes from the current status to the new one and stamps status_at_utc with the
     * checked stamp. A change qualifies when its old name is transferred from the given table,
     * group and stamp, or no longer appears among the transfer variables at all. Unlike
     * GET_VARIABLE_CHANGES, it does not filter on error_msg.
     */
    private static final String LOCK_VARIABLE_CHANGES =
            "update variable_changes t1 " +
                    "  set status = :status " +
                    "     ,status_at_utc = :atStamp " +
                    "where old_name in ( " +
                    "      select old_name " +
                    "        from variable_changes " +
                    "       where group_id = :groupId " +
                    "         and status = :currentStatus) " +
                    "  and (old_name in ( " +
                    "      select variable_name " +
                    "        from v_nxcals_transfer_variables " +
                    "       where data_table_name = :tableName " +
                    "         and data_transfer_group_id = :groupId " +
                    "         and last_checked_utc_stamp = :atStamp) " +
                    "       or not exists (select 1 " +
                    "                         from v_nxcals_transfer_variables " +
                    "                        where variable_name = t1.old_name) " +
                    "      ) " +
                    "  and status = :currentStatus";


    /**
     * Any status other than DONE counts as pending; the enum name is concatenated into the text
     * once, when the class is initialised.
     */
    private static final String PENDING_VARIABLE_CHANGES =
            "select count(*) from variable_changes " +
                    "where status != '" + VariableChangeStatus.DONE.name() +"' " +
                    "and group_id = :groupId";


    /**
     * Counts variables of the group, reached through their data category, whose status is still
     * REGISTERED_ENTITY.
     */
    private static final String PENDING_VARIABLE_REGISTRATIONS =
            "select count(*) from meta_variables mv " +
                    " join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) " +
                    " where mv.variable_status = 'REGISTERED_ENTITY' " +
                    " and mvc.data_transfer_group_id = :groupId";


    /**
     * Fills a null last checked stamp with the given stamp for every non-obsolete variable whose
     * rdb_source equals the table name. Variables that already have a stamp are untouched, so
     * repeating the call changes nothing further.
     */
    private static final String RESET_NULL_CHECKED_STAMPS =
           "update nxcals_transfer_var_statuses " +
                    " set last_checked_utc_stamp = :atStamp " +
                    "where variable_id in " +
                    " ( select mv.variable_id from meta_variables mv " +
                    "  join nxcals_transfer_var_statuses ntvs on mv.variable_id = ntvs.variable_id " +
                    "    where mv.rdb_source = :tableName " +
                    "       and mv.obsolete_since_utc is null " +
                    "  and ntvs.last_checked_utc_stamp is null " +
                    ") " ;



    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Hours subtracted from now when a null last checked stamp is read; the default 192 moves it
     * 192 * 3600 = 691200 seconds, that is eight days, back.
     */
    @Value("${winccoa.producer.default.last.checked.before.now.hours:192}")
    private int defaultLastCheckedBeforeNow;

    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        // The mapper is built per call because it carries the group id into every Metadata it
        // creates; no matching rows give an empty collection.
        return jdbcTemplate.query(META_DATA_QUERY, Collections.singletonMap(GROUP_ID, groupId), new MetadataMapper(groupId,
                defaultLastCheckedBeforeNow));
    }

    @Override
    public int getPendingVariableChanges(int groupId) {
        return jdbcTemplate.queryForObject(PENDING_VARIABLE_CHANGES,
                Collections.singletonMap(GROUP_ID,groupId), Integer.class);
    }

    @Override
    public int getPendingVariableRegistrations(int groupId) {
        return jdbcTemplate.queryForObject(PENDING_VARIABLE_REGISTRATIONS,
                Collections.singletonMap(GROUP_ID,groupId), Integer.class);
    }

    @Override
    @Transactional
    public void lockVariablesForChangesIfNeeded(Metadata md, PublicationStatusManagerImpl.PublicationStatus status) {
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder()
                .put(GROUP_ID, md.getGroupId()).put("currentStatus", VariableChangeStatus.NEW.name());
        // Only NEW changes without an error message are counted; when there are none, no update is
        // issued at all.
        long count = jdbcTemplate.queryForObject(GET_VARIABLE_CHANGES,
                builder.build(), Long.class);
        if (count == 0L) {
            log.debug("No variables to be locked due to their ongoing changes (renames)");
            return;
        }
        log.info("Found {} variables to be locked due to their ongoing changes (renames)", count);

        // Each stamp is handled separately because both updates match variables by exact last
        // checked stamp. An empty stamp collection means nothing is locked even when the count is
        // positive.
        for (Timestamp lastCheckedStamp : status.getLastCheckedStamps()) {
            // per-stamp parameters are added to a copy so that the base builder never gets duplicate keys
            Map<String, Object> params = new HashMap(builder.build());
            params.put("locked", "Y");
            params.put(TABLE_NAME, md.getDataTableName());
            params.put(AT_STAMP, lastCheckedStamp);
            params.put("status", VariableChangeStatus.LOCKED.name());
            jdbcTemplate.update(LOCK_VARIABLE_CHANGES, params);
            // After the first update the matching changes are LOCKED rather than NEW, so the
            // variable lock must look for LOCKED changes. This order of the two updates and this
            // replace are what tie the locked variables to the changes just moved.
            params.replace("currentStatus", VariableChangeStatus.LOCKED.name());
            jdbcTemplate.update(LOCK_VARIABLES, params);
        }
    }


    @Override
    @Transactional
    public void resetNullCheckedStamps(Metadata md) {
        // Data access failures are logged and not rethrown, so the exception never reaches the
        // caller, which carries on.
        try {
            log.info("About to Reset null checked stamps for table {} at stamp {} ", md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()));
            // The stamp written is the Metadata's last checked stamp; for a pair read with a null
            // stamp, that is the default computed in MetadataMapper.
            ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder()
                    .put(TABLE_NAME, md.getDataTableName()).
                            put(AT_STAMP, Timestamp.from(md.getLastCheckedUtcStamp()));
            Map<String, Object> params = new HashMap(builder.build());
            int rows = jdbcTemplate.update(RESET_NULL_CHECKED_STAMPS, params);
            log.info("Resetted {} rows for table {} at stamp {} ", rows, md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()));

        } catch (DataAccessException e) {
            log.error(String.format("Exception Resetting stamps for table %s at stamp %s", md.getDataTableName(),
                    Timestamp.from(md.getLastCheckedUtcStamp()).toString()), e);
        }
    }

    /**
     * Lock nxcals_transfer_var_statuses due to variable in error
     */
    @Override
    @Transactional
    public Metadata lockMetadata(final Metadata md, final Instant at) {

        // Both checks run before any SQL: the reason must exist and be a
        // VariablePublicationException, because the variable name to lock is taken from it.
        if (md.getLockedDue() == null) {
            throw new IllegalArgumentException("Cannot lock md without reason specified");
        }

        if (!(md.getLockedDue() instanceof VariablePublicationException)) {
            throw new IllegalArgumentException("Cannot lock md without variableName information");
        }

        final String tableName = md.getDataTableName();
        // A null exception message falls back to the exception's class name, so the stored reason
        // is never null.
        final String msg = md.getLockedDue().getMessage() != null ? md.getLockedDue().getMessage() :
                md.getLockedDue().getClass().getName();
        final int groupId = md.getGroupId();
        final String variableName =  ((VariablePublicationException)md.getLockedDue()).getVariableName();

        // abbreviate keeps the stored reason to at most 4000 characters, ending it with an
        // ellipsis when it is longer.
        Map<String, Object> params = new ImmutableMap.Builder()
                .put(TABLE_NAME, tableName)
                .put(GROUP_ID,md.getGroupId())
                .put(AT_STAMP, Timestamp.from(at))
                .put("lockDue", StringUtils.abbreviate(msg, 4000))
                .put("variableName", variableName)
                .build();


        jdbcTemplate.update(META_DATA_LOCK, params);
        log.debug("Table {} locked at {} due {} ", tableName, at, msg);

        // The input Metadata is not modified; the returned one takes the lock instant as its
        // checked stamp and keeps the same reason and nullable-stamp flag.
        Metadata ret = new Metadata(groupId, tableName, at, md.isNullableLastCheckedUtcStamp());
        ret.setLockedDue(md.getLockedDue());
        return ret;
    }

    @Override
    public int getLockedMetadata(int groupId) {
        // Returns the number of locked stamp/table pairs of the group, as counted by
        // META_DATA_LOCKED.
        return jdbcTemplate.queryForObject(META_DATA_LOCKED,
                Collections.singletonMap(GROUP_ID, groupId), Integer.class);
    }

    /**
     * Row mapper for {@link Metadata} objects.
     */
    private static class MetadataMapper implements RowMapper<Metadata> {
        private final int groupId;
        private final int defaultLastCheckedBeforeNow;

        MetadataMapper(int groupId, int defaultLastCheckedBeforeNow) {
            this.groupId = groupId;
            this.defaultLastCheckedBeforeNow = defaultLastCheckedBeforeNow;
        }

        @Override
        public Metadata mapRow(ResultSet rs, int rowNum) throws SQLException {
            String tableName = rs.getString("data_table_name");
            // getTimestamp returns null for an SQL NULL, which selects the default branch below.
            Timestamp lastChecked = rs.getTimestamp("last_checked_utc_stamp");

            Instant checkedStamp;
            boolean resetStamp = false;
            if (lastChecked != null) {
                checkedStamp = lastChecked.toInstant();
            } else {
                // Example: with the default 192 hours and the row mapped at 12:00, the stamp
                // becomes 12:00 eight days earlier. The value therefore depends on the moment each
                // row is mapped.
                checkedStamp = Instant.now().minusSeconds(TimeUnit.HOURS.toSeconds(defaultLastCheckedBeforeNow));
                log.warn("Detected null last checked stamp for group: {} and {} table, setting it to default: {}",
                        groupId, tableName, checkedStamp);
                resetStamp = true;
            }

            // The last argument is true only when the stamp was substituted for a null value.
            return new Metadata(groupId, tableName, checkedStamp, resetStamp);
        }
    }

}
