/*
 * Records which host and importer instance transfers a group. It updates the group's row in
 * nxcals_transfer_group_nodes, or inserts one when none exists, within one Spring transaction.
 */
package cern.nxcals.ds.importer.app.dao;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps one row per group in nxcals_transfer_group_nodes.
 */
@Repository
@Slf4j
public class GroupToNodeConnectionDAOImpl implements GroupToNodeConnectionDAO {
    private static final String UPDATE_CONNECTION = "update nxcals_transfer_group_nodes "
            + "   set node_name = :nodeName, instance_id = :instanceId, connected_utc_stamp = :connectedAt "
            + " where group_id = :groupId";
    private static final String CREATE_CONNECTION = "insert into nxcals_transfer_group_nodes "
            + " (group_id, node_name, instance_id, connected_utc_stamp) "
            + " values (:groupId, :nodeName, :instanceId, :connectedAt)";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Stored with the host name, so the row names both the host and the instance.
     */
    @Value("${winccoa.producer.instance.id}")
    private int instanceId;

    public GroupToNodeConnectionDAOImpl(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional
    public void updateNodeConnection(int groupId) {
        // One parameter set serves both statements. The stamp comes from Instant.now, a moment
        // independent of the JVM's time zone.
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", groupId)
                .addValue("nodeName", hostName())
                .addValue("instanceId", instanceId)
                .addValue("connectedAt", Timestamp.from(Instant.now()));
        // An update count of zero means the group has no row yet, e.g. on its first transfer, so
        // the same values are inserted instead.
        if (jdbcTemplate.update(UPDATE_CONNECTION, params) == 0) {
            jdbcTemplate.update(CREATE_CONNECTION, params);
        }
        log.info("Group {} is transferred by {} (instance {})", groupId, params.getValue("nodeName"), instanceId);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A host name that can't be resolved still lets the row be written, with node name
            // Unknown.
            return "Unknown";
        }
    }
}
