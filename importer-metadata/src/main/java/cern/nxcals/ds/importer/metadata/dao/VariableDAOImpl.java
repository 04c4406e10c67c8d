/*
 * Stores variable renames and variable registration status through named-parameter JDBC.
 * getVariableChanges reads pending rename requests, and updateVariableChanges applies the finished
 * ones to meta_variables and records each request's outcome. The two variable queries return
 * variables in status REGISTERED_ENTITY or REGISTERED_VARIABLE. The caller changes the status on
 * the returned objects and hands them back, and the update methods persist only those now in the
 * target status. All writes go through batchUpdateOf, which skips empty input.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class VariableDAOImpl implements VariableDAO {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public VariableDAOImpl(NamedParameterJdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();
    private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

    /**
     * Picks requests in status LOCKED or ERROR. The template expands :statuses into one bind per
     * list element, and ordering by change_id returns two renames of the same variable in id
     * order.
     */
    private static final String GET_VARIABLE_CHANGES =
            "select change_id, old_name, new_name, new_unit, new_description" +
                    "   from variable_changes" +
                    "  where status in (:statuses)" +
                    " order by change_id";

    /**
     * Bound per VariableUpdate: :status, :errorMsg and :at are its properties, and
     * :change.changeId is a nested property of its change.
     */
    private static final String UPDATE_VARIABLE_CHANGES =
            "update variable_changes " +
                    "   set status = :status" +
                    "       ,error_msg = :errorMsg" +
                    "      ,status_at_utc = :at" +
                    " where change_id = :change.changeId";

    /**
     * Finds the variable by its old name, so if no row has that name the statement changes
     * nothing; it also clears the lock. Example: a change from A to B turns row A into B with the
     * new unit and description.
     */
    private static final String UPDATE_VARIABLE =
            "update meta_variables" +
                    "    set variable_name = :change.newName" +
                    "       ,unit = :change.unit" +
                    "      ,description = :change.description" +
                    "      ,locked = 'N'" +
                    " where variable_name = :change.oldName";

    /**
     * Has no named parameters. It fills the group_id of every NEW request that lacks one with the
     * transfer group of the variable still named old_name.
     */
    private static final String UPDATE_VARIABLE_CHANGE_METADATA =
            "update variable_changes t1" +
                    "   set group_id = (" +
                    "         select data_transfer_group_id" +
                    "           from meta_variable_categories t2" +
                    "           join meta_variables t3 on (t3.data_category_id = t2.data_category_id)" +
                    "          where t3.variable_name = t1.old_name" +
                    ") where status = 'NEW'" +
                    "   and group_id is null";

    /**
     * The join on categories drops variables without a matching category, and the status filter
     * means the mapper only ever sees REGISTERED_ENTITY here.
     */
    private static final String GET_VARIABLES_TO_REGISTER =
            "select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description, mv.rdb_source, mv.variable_status" +
                    " from meta_variables mv" +
                    " join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id)" +
                    " where mv.logging_required = 'Y'" +
                    " and mv.variable_status = 'REGISTERED_ENTITY'" +
                    " and mv.obsolete_since_utc is null";

    private static final String GET_REGISTERED_VARIABLES =
            "select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description, mv.rdb_source, mv.variable_status" +
                    " from meta_variables mv" +
                    " join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id)" +
                    " where mv.logging_required = 'Y'" +
                    " and mv.variable_status = 'REGISTERED_VARIABLE'" +
                    " and mv.obsolete_since_utc is null";

    private static final String UPDATE_REGISTERED_VARIABLE =
            "update meta_variables set variable_status = 'REGISTERED_VARIABLE' where variable_id = :id";

    private static final String UPDATE_REGISTERED_ENTITY =
            "update meta_variables set variable_status = 'REGISTERED_ENTITY' where variable_id = :id";

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return jdbcTemplate.query(GET_VARIABLE_CHANGES,
                Collections.singletonMap("statuses", Arrays.asList(VariableChangeStatus.LOCKED.name(), VariableChangeStatus.ERROR.name())),
                CHANGE_MAPPER);
    }

    @Transactional
    @Override
    public void updateVariableChanges(Collection<VariableUpdate> updates) {
        // Null or empty input returns before any statement runs.
        if (CollectionUtils.isEmpty(updates)) {
            return;
        }

        // Renames run first and only for updates whose status is DONE; status rows are then
        // written for every update, failed ones included.
        batchUpdateOf(() ->
                updates.stream().filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus())).collect(Collectors.toList()),
                UPDATE_VARIABLE
        );
        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGES);
        // Runs once per update because the batch has one entry per element, even though the
        // statement binds nothing.
        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGE_METADATA);
    }

    /**
     * The supplier is evaluated once, and a null or empty result skips the call. Otherwise each
     * element becomes a bean-property parameter source, one batch entry per element.
     */
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }

    @Override
    public List<LocalVariable> getVariablesToRegister() {
        return jdbcTemplate.query(GET_VARIABLES_TO_REGISTER, VARIABLE_MAPPER);
    }

    @Override
    public List<LocalVariable> getRegisteredVariables() {
        return jdbcTemplate.query(GET_REGISTERED_VARIABLES, VARIABLE_MAPPER);
    }

    @Override
    @Transactional
    public void updateRegisteredVariables(Collection<LocalVariable> variables) {
        // Only variables the caller moved to REGISTERED_VARIABLE are written, keyed by their id
        // property.
        batchUpdateOf(() -> variables.stream()
                .filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
                .collect(Collectors.toList()), UPDATE_REGISTERED_VARIABLE);
    }

    @Override
    @Transactional
    public void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables) {
        // Mirror of updateRegisteredVariables for the REGISTERED_ENTITY target status.
        batchUpdateOf(() -> variables.stream()
                .filter(v -> VariableStatus.REGISTERED_ENTITY.equals(v.getStatus()))
                .collect(Collectors.toList()), UPDATE_REGISTERED_ENTITY);
    }

    private static class ChangeMapper implements RowMapper<VariableChange> {
        @Override
        public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The new_unit and new_description columns fill unit and description, which
            // UPDATE_VARIABLE reads as change.unit and change.description.
            return VariableChange.builder()
                    .changeId(rs.getLong("change_id"))
                    .oldName(rs.getString("old_name"))
                    .newName(rs.getString("new_name"))
                    .unit(rs.getString("new_unit"))
                    .description(rs.getString("new_description"))
                    .build();
        }
    }

    private static class VariableMapper implements RowMapper<LocalVariable> {
        @Override
        public LocalVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            // valueOf throws IllegalArgumentException for status text that matches no enum
            // constant; both queries using this mapper filter on a single existing constant name.
            return LocalVariable.builder()
                    .id(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .owner(rs.getString("owner"))
                    .unit(rs.getString("unit"))
                    .description(rs.getString("description"))
                    .source(rs.getString("rdb_source"))
                    .status(VariableStatus.valueOf(rs.getString("variable_status")))
                    .build();
        }
    }
}
