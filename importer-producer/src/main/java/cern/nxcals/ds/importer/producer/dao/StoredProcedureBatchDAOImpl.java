/*
 * Fetches one batch of archived values by calling the NXCALS_DATA_GET.get_data procedure with a
 * checked-stamp range, a timestamp range, a source table and a group id. The procedure returns a
 * value count, an array of variable rows and an array of data rows. When the count is zero,
 * getData skips both arrays. Otherwise it first indexes the variable rows by element id, then
 * attaches each data row to its variable, and finally builds one VariableData for each variable
 * that received values.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableData.VariableDataBuilder;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.jdbc.OracleArray;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

public class StoredProcedureBatchDAOImpl extends StoredProcedure implements StoredProcedureBatchDAO {

	private static final Logger log = LoggerFactory.getLogger(StoredProcedureBatchDAOImpl.class);
				
	public static final String PROCEDURE_NAME = "NXCALS_DATA_GET.get_data";
	
    public static final String CHECKED_FROM_IN_PARAM = "i_checked_from";
    public static final String CHECKED_TO_IN_PARAM = "i_checked_to";
    public static final String TS_FROM_IN_PARAM = "i_ts_from";
    public static final String TS_TO_IN_PARAM = "i_ts_to";
    public static final String RDB_SOURCE_IN_PARAM = "i_rdb_source";
    public static final String GROUP_ID_IN_PARAM = "i_group_id"; 
    public static final String DATA_OUT_PARAM = "o_data"; 
    public static final String VARS_OUT_PARAM = "o_vars";
    public static final String NUM_VALUES_OUT_PARAM = "o_num_values"; 
    
	public StoredProcedureBatchDAOImpl(DataSource ds) {
		super(ds, PROCEDURE_NAME);
		// StoredProcedure binds parameters by position in declaration order, so this order has to
		// follow the procedure's signature.
		declareParameter(new SqlParameter(CHECKED_FROM_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(CHECKED_TO_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(TS_FROM_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(TS_TO_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(RDB_SOURCE_IN_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(GROUP_ID_IN_PARAM, Types.NUMERIC));
		declareParameter(new SqlOutParameter(DATA_OUT_PARAM, Types.ARRAY, "DN_DATA_TABLE_TYPE"));
		declareParameter(new SqlOutParameter(VARS_OUT_PARAM, Types.ARRAY, "DN_VARS_TABLE_TYPE"));
		declareParameter(new SqlOutParameter(NUM_VALUES_OUT_PARAM, Types.NUMERIC));
		
		// compile must run after all declarations and before execute; no parameter can be declared
		// once it has run.
		compile();
	}

	@Override
	public Collection<VariableData> getBatch(int groupId, String tableName, Instant checkedFrom, Instant checkedTo, Instant from,
			Instant to) throws SQLException {
        Map<String, Object> params = new HashMap<>();
        params.put(CHECKED_FROM_IN_PARAM, Timestamp.from(checkedFrom));
        params.put(CHECKED_TO_IN_PARAM, Timestamp.from(checkedTo));
        params.put(TS_FROM_IN_PARAM, Timestamp.from(from));
        params.put(TS_TO_IN_PARAM, Timestamp.from(to));
        params.put(RDB_SOURCE_IN_PARAM, tableName);
        params.put(GROUP_ID_IN_PARAM, groupId);
        // The result map holds the out parameters, keyed by the names declared in the constructor.
        Map<String, Object> results = super.execute(params);
        
        return getData(results);
	}
	
	/**
	 * Returns 0 when execute gave no result map, which makes getData return an empty list.
	 */
	private long getNumValues(Map<String, Object> results) {
		if (results == null) {
			return 0;
		}
		
		// A NUMERIC out parameter arrives as a BigDecimal; it is truncated to a long for the zero
		// check.
		return ((BigDecimal) results.get(NUM_VALUES_OUT_PARAM)).longValue();
	}
	
	/**
	 * Builds the map of variables returned by the stored procedure, keyed by element id.
	 * 
	 * Each entry holds a pair with the variable builder as left and the list of its values as right.
	 */
	private Map<BigDecimal, Pair<VariableDataBuilder, List<VariableValue>>> getVariablesMap(Map<String, Object> results) throws SQLException {
		// <key, <builder, values>>
		Map<BigDecimal, Pair<VariableDataBuilder, List<VariableValue>>> variableBuilders = new HashMap<>();

		// Each variable row is a Struct whose attributes are, in order: group, variable id,
		// element id, name and status.
		Object[] variablesArray = (Object[]) ((OracleArray) results.get(VARS_OUT_PARAM)).getArray();
			
		for (Object row : variablesArray) {
			Struct st = (Struct) row;
			Object[] attributes = st.getAttributes();
			String application_arcgroup = (String) attributes[0];
			BigDecimal variableId = (BigDecimal)attributes[1];
			BigDecimal elementId = (BigDecimal)attributes[2];
			String variableName = (String)attributes[3];
			String variableStatus = (String) attributes[4];
				
			// Keys compare with BigDecimal.equals, which also checks scale. When several rows
			// share an element id, only the first row builds the entry.
			variableBuilders.computeIfAbsent(elementId, k -> {
				VariableDataBuilder builder = VariableData
						.builder().variableId(variableId.longValue())
	                    .name(variableName).group(application_arcgroup).status(VariableStatus.valueOf(variableStatus));
				return Pair.of(builder, new LinkedList<>());
			});
		}
		
		return variableBuilders;
	}
	
	/**
	 * Fills the value lists of the map from getVariablesMap in place, so it must run after that
	 * map is built.
	 */
	private void getValues(Map<String, Object> results, Map<BigDecimal, Pair<VariableDataBuilder, List<VariableValue>>> variableBuilders) throws SQLException {
		Object[] valuesArray = (Object[]) ((OracleArray) results.get(DATA_OUT_PARAM)).getArray();
		
		for (Object row : valuesArray) {
			Struct st = (Struct) row;
			Object[] attributes = st.getAttributes();
			// Data row attributes are element id, sample timestamp and value, in that order.
			BigDecimal elementId = (BigDecimal)attributes[0];
			Instant instant = ((Timestamp) attributes[1]).toInstant();
			Double value = (Double) attributes[2];
			// A null value drops only that sample; the remaining rows are still read.
			if (value == null) {
				log.debug("Received null data value fro elementId {} at {}, skipping", elementId, instant);
				continue;
			}
			
			if (!variableBuilders.containsKey(elementId)) {
				// An element id that has values but no variable row aborts the whole batch, and
				// nothing grouped so far is returned.
				throw new DataAccessResourceFailureException(String.format("There is no variable info for elementId: %d  but data values received, Value %s, At: %s", elementId.longValue(), value, instant));
			}
			
			// Values are appended in the order the procedure returns them.
			variableBuilders.get(elementId).getRight().add(new VariableValue(value, instant));
		}
	}
	
	/**
	 * Maps the output of the stored procedure (data, variables and number of values) into VariableData,
	 * one per variable with all its values attached.
	 */
	private Collection<VariableData> getData(Map<String, Object> results) throws SQLException {
	
		if (getNumValues(results) == 0) {
			// With a zero count neither array is read. Otherwise, for example, variable rows for
			// elements 7 and 9 with data rows (7, t1, 1.5) and (7, t2, null) give one VariableData
			// for element 7, holding the single value 1.5 at t1. Element 9 gets no values and is
			// dropped.
			return new ArrayList<>();
		}
		
		// get the variable map
		Map<BigDecimal, Pair<VariableDataBuilder, List<VariableValue>>> variableBuilders = getVariablesMap(results);
		
		// this populates the variable map with correct values
		getValues(results, variableBuilders);
		
		// NOTE: Don't generate batches for variables with no data
		return variableBuilders.values().stream().filter(t -> !t.getRight().isEmpty())
            .map(t -> t.getLeft().values(t.getRight()).build()).collect(Collectors.toList());
	}
}
