/*
 * Reads and updates hierarchy registration flags through named-parameter JDBC and hierarchical
 * (connect by) SQL. The two "to register" queries return nodes and node-variable links flagged
 * 'N'. Row mappers turn each result row into a LocalHierarchy or a HierarchyVariable, and
 * hierarchy rows start out as unregistered. Callers later pass the same objects back. The update
 * methods keep only those whose registered flag is now set and batch-flip their rows to 'Y', while
 * setParentHierarchiesAsUnregistered flips nodes back to 'N' by path. No state is held besides the
 * injected template and the stateless mappers.
 */
package cern.nxcals.ds.importer.metadata.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HierarchyDAOImpl implements HierarchyDAO {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * The mappers hold no state, so one shared instance of each serves every query.
     */
    private static final HierarchyRowMapper HIERARCHY_ROW_MAPPER = new HierarchyRowMapper();
    private static final HierarchiesForVariableRowMapper HIERARCHIES_FOR_VARIABLE_ROW_MAPPER = new HierarchiesForVariableRowMapper();
    private static final HierarchyVariableRowMapper HIERARCHY_VARIABLE_ROW_MAPPER = new HierarchyVariableRowMapper();

    /**
     * Starts from each node with at least one unregistered variable link and walks up through its
     * ancestors, since connect by follows parent_id at each step. It then keeps only nodes still
     * flagged 'N', once each, sorted by child path. The inner join on parent_h drops nodes with no
     * parent row, so top-level nodes never appear. Example: the link under /A/B/C is unregistered,
     * /A/B is flagged 'N' and /A/B/C is flagged 'Y'; only /A/B is returned, with parent path /A.
     */
    private static final String UNREGISTERED_HIERARCHIES_QUERY =
            "with unregistered_hiers as (" +
                    "  select distinct hierarchy_id" +
                    "   from meta_hierarchy_variables mhv" +
                    "   where mhv.registered_for_logging = 'N' )" +
                    ", tree as (" +
                    "   select child_h.hierarchy_name, parent_h.node_path parent_node_path, child_h.description," +
                    "    child_h.node_path child_node_path, child_h.hierarchy_id," +
                    "    child_h.registered_for_logging registered_node, child_h.hierarchy_id child_hierarchy_id" +
                    "   from meta_hierarchies child_h" +
                    "   join meta_hierarchies parent_h on (child_h.parent_id = parent_h.hierarchy_id)" +
                    "   start with child_h.hierarchy_id in (select hierarchy_id from unregistered_hiers)" +
                    "   connect by child_h.hierarchy_id = prior child_h.parent_id" +
                    " )" +
                    " select distinct hierarchy_name, parent_node_path, description, child_node_path, child_hierarchy_id" +
                    " from tree" +
                    " where registered_node = 'N'" +
                    " order by child_node_path";

    /**
     * Returns only nodes already flagged 'Y' that are linked to the given variable id.
     */
    private static final String HIERARCHIES_FOR_VARIABLE_QUERY =
            "select mh.hierarchy_name, mh.description, mh.node_path, mh.hierarchy_id" +
            " from meta_hierarchies mh" +
            " join meta_hierarchy_variables mhv on mh.hierarchy_id = mhv.hierarchy_id" +
            " where mh.registered_for_logging = 'Y' " +
            "  and mhv.variable_id = :variableId";

    /**
     * Returns links still flagged 'N' whose variable needs logging, is already in status
     * REGISTERED_VARIABLE and is not obsolete. A variable's links therefore show up only after the
     * variable itself has been registered.
     */
    private static final String HIERARCHY_VARIABLE_QUERY =
            "select mv.variable_id, mv.variable_name, mh.hierarchy_id, mh.node_path" +
                    " from meta_hierarchy_variables mhv" +
                    " join meta_variables mv on (mv.variable_id = mhv.variable_id)" +
                    " join meta_hierarchies mh on (mh.hierarchy_id = mhv.hierarchy_id)" +
                    " where mv.logging_required = 'Y'" +
                    " and mhv.registered_for_logging = 'N'" +
                    " and mv.variable_status = 'REGISTERED_VARIABLE'" +
                    " and mv.obsolete_since_utc is null";

    /**
     * Named parameters are read as bean properties of each HierarchyVariable in the batch.
     */
    private static final String HIERARCHY_VARIABLE_UPDATE =
            "update meta_hierarchy_variables" +
                    " set registered_for_logging = 'Y'" +
                    " where hierarchy_id = :hierarchyId and variable_id = :variableId";

    private static final String HIERARCHY_UPDATE =
            "update meta_hierarchies set registered_for_logging = 'Y' where hierarchy_id = :id ";

    /**
     * Matches by node path, not by id, so every row whose path equals the element's parentNodePath
     * is reset.
     */
    private static final String UNREGISTER_HIERARCHY_PARENT_NODE =
            "update meta_hierarchies set registered_for_logging = 'N' where node_path = :parentNodePath";

    @Override
    public Collection<LocalHierarchy> getHierarchiesToRegister() {
        return jdbcTemplate.query(UNREGISTERED_HIERARCHIES_QUERY, HIERARCHY_ROW_MAPPER);
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return jdbcTemplate.query(HIERARCHY_VARIABLE_QUERY, HIERARCHY_VARIABLE_ROW_MAPPER);
    }

    @Override
    public Collection<LocalHierarchy> getHierarchiesForVariable(long variableId) {
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put("variableId", variableId).build();
        return jdbcTemplate.query(HIERARCHIES_FOR_VARIABLE_QUERY, params, HIERARCHIES_FOR_VARIABLE_ROW_MAPPER);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        // Objects the caller left unregistered are skipped, so their rows stay at 'N' for the next
        // run.
        List<HierarchyVariable> registered = hierVars.stream().filter(HierarchyVariable::isRegistered).collect(Collectors.toList());
        SqlParameterSource[] batchArgs = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_VARIABLE_UPDATE, batchArgs);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies) {
        // Same filter as for links: only objects the caller marked registered reach the batch,
        // keyed by their id property.
        List<LocalHierarchy> registered = hierarchies.stream().filter(LocalHierarchy::isRegistered).collect(Collectors.toList());
        SqlParameterSource[] batchArgs = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_UPDATE, batchArgs);
    }

    @Override
    @Transactional
    public void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchiesWithUnregisteredParent) {
        // No filtering here: every element contributes one statement keyed by its parentNodePath.
        // An element whose parentNodePath is null matches no row under SQL equality.
        SqlParameterSource[] batchArgs = SqlParameterSourceUtils.createBatch(hierarchiesWithUnregisteredParent);
        jdbcTemplate.batchUpdate(UNREGISTER_HIERARCHY_PARENT_NODE, batchArgs);
    }

    private static class HierarchyRowMapper implements RowMapper<LocalHierarchy> {
        @Override
        public LocalHierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The id comes from child_hierarchy_id and registered starts false, so
            // updateRegisteredHierarchies writes this node only after the caller changes that
            // flag.
            return LocalHierarchy.builder()
                    .id(rs.getLong("child_hierarchy_id"))
                    .name(rs.getString("hierarchy_name"))
                    .parentNodePath(rs.getString("parent_node_path"))
                    .childNodePath(rs.getString("child_node_path"))
                    .description(rs.getString("description"))
                    .registered(false)
                    .build();
        }
    }

    private static class HierarchiesForVariableRowMapper implements RowMapper<LocalHierarchy> {
        @Override
        public LocalHierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Marked registered because the query returns only 'Y' nodes; parentNodePath is not
            // selected and stays unset.
            return LocalHierarchy.builder()
                    .id(rs.getLong("hierarchy_id"))
                    .name(rs.getString("hierarchy_name"))
                    .childNodePath(rs.getString("node_path"))
                    .description(rs.getString("description"))
                    .registered(true)
                    .build();
        }
    }

    private static class HierarchyVariableRowMapper implements RowMapper<HierarchyVariable> {
        @Override
        public HierarchyVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Carries the ids that HIERARCHY_VARIABLE_UPDATE later binds as :hierarchyId and
            // :variableId.
            return HierarchyVariable.builder()
                    .variableId(rs.getLong("variable_id"))
                    .variableName(rs.getString("variable_name"))
                    .hierarchyId(rs.getLong("hierarchy_id"))
                    .nodePath(rs.getString("node_path"))
                    .build();
        }
    }
}
