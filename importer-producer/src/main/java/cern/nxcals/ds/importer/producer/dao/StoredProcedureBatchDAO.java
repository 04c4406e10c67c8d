package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.VariableData;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;

/**
 * Reads a batch through the database's data procedure.
 */
public interface StoredProcedureBatchDAO {
    /**
     * The values logged in (from, to] of the group's variables of the table, for the checked stamps from checkedFrom to checkedTo.
     */
    Collection<VariableData> getBatch(int groupId, String tableName, Instant checkedFrom, Instant checkedTo,
            Instant from, Instant to) throws SQLException;
}
