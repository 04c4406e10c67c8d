/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class answers calls of the stored procedure NXCALS_DATA_GET.get_data.
 */
package cern.nxcals.stubs.archivedb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.jdbc.OracleArray;

/**
 * The {@link CallableStatement} for {@code NXCALS_DATA_GET.get_data(i_checked_from, i_checked_to,
 * i_ts_from, i_ts_to, i_rdb_source, i_group_id, o_data, o_vars, o_num_values)}, computed from the
 * tables: the values of the data table {@code i_rdb_source} with {@code i_ts_from < ts <= i_ts_to},
 * of the group's transferred variables of that table whose last checked stamp lies between
 * {@code i_checked_from} and {@code i_checked_to} or is null, ordered by time.
 * <ul>
 * <li>{@code o_data}: an {@link OracleArray} of structs (element id, timestamp, value as Double;
 * null for NaN and infinite values);</li>
 * <li>{@code o_vars}: an {@link OracleArray} of structs (data table name, variable id, element id,
 * variable name, variable status), one per element id that has values;</li>
 * <li>{@code o_num_values}: the number of values, as BigDecimal.</li>
 * </ul>
 * Parameters are bound by position.
 */
final class DataGetProcedure {
    private static final Pattern CALL = Pattern.compile(
            "^\\s*\\{\\s*call\\s+nxcals_data_get\\.get_data\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final int PARAMETERS = 9;
    private static final int CHECKED_FROM = 0;
    private static final int CHECKED_TO = 1;
    private static final int TS_FROM = 2;
    private static final int TS_TO = 3;
    private static final int RDB_SOURCE = 4;
    private static final int GROUP_ID = 5;
    private static final int DATA = 6;
    private static final int VARS = 7;
    private static final int NUM_VALUES = 8;
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][\\w$#]*(\\.[A-Za-z][\\w$#]*)?");
    private static final String DATA_QUERY = "select d.element_id, d.ts, d.value_number, v.data_table_name,"
            + " v.variable_id, v.variable_name, v.variable_status"
            + " from %s d join v_nxcals_transfer_variables v on v.element_id = d.element_id"
            + " where v.data_table_name = ? and v.data_transfer_group_id = ?"
            + " and (v.last_checked_utc_stamp is null or v.last_checked_utc_stamp between ? and ?)"
            + " and d.ts > ? and d.ts <= ?"
            + " order by d.ts, d.element_id";

    private final Connection target;
    private final Object[] values = new Object[PARAMETERS];
    private boolean executed;

    private DataGetProcedure(Connection target) {
        this.target = target;
    }

    static boolean isCallOf(String sql) {
        return CALL.matcher(sql).find();
    }

    /**
     * @param target the connection that runs the query
     */
    static CallableStatement newCall(Connection target) {
        DataGetProcedure call = new DataGetProcedure(target);
        return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (self, method, args) -> call.invoke(self, method, args));
    }

    private Object invoke(Object self, Method method, Object[] args) throws SQLException {
        String name = method.getName();
        switch (name) {
            case "execute":
                run();
                return false;
            case "getObject":
                return out(args[0]);
            case "getUpdateCount":
                return -1;
            case "getMoreResults":
                return false;
            // These calls are accepted and ignored, and close does nothing, so the statement stays
            // usable afterwards. A JDBC driver records the out type and applies the timeout, and
            // it throws SQLException for calls on a closed statement.
            case "registerOutParameter":
            case "setQueryTimeout":
            case "setFetchSize":
            case "getResultSet":
            case "getWarnings":
            case "close":
                return null;
            case "equals":
            case "hashCode":
                return ArchiveDbConnection.identity(self, method, args);
            case "toString":
                return "{call NXCALS_DATA_GET.get_data} " + Arrays.toString(values);
            default:
                if (name.startsWith("set") && args != null && args.length >= 2) {
                    values[index(args[0])] = name.equals("setNull") ? null : args[1];
                    return null;
                }
                throw new SQLFeatureNotSupportedException(name + " is not supported by the NXCALS_DATA_GET.get_data stand-in");
        }
    }

    private static int index(Object parameter) throws SQLException {
        int index = parameter instanceof Integer ? (Integer) parameter - 1 : -1;
        if (index < 0 || index >= PARAMETERS) {
            throw new SQLException("NXCALS_DATA_GET.get_data has no parameter " + parameter);
        }
        return index;
    }

    private Object out(Object parameter) throws SQLException {
        int index = index(parameter);
        if (!executed || index < DATA) {
            throw new SQLException("No value for OUT parameter " + parameter + " of NXCALS_DATA_GET.get_data");
        }
        return values[index];
    }

    private void run() throws SQLException {
        String table = (String) values[RDB_SOURCE];
        if (table == null || !TABLE_NAME.matcher(table).matches()) {
            throw new SQLException("Invalid data table name for NXCALS_DATA_GET.get_data: " + table);
        }
        List<Struct> data = new ArrayList<>();
        Map<BigDecimal, Struct> variables = new LinkedHashMap<>();
        try (PreparedStatement query = target.prepareStatement(String.format(DATA_QUERY, table))) {
            query.setString(1, table);
            query.setObject(2, values[GROUP_ID]);
            query.setObject(3, values[CHECKED_FROM]);
            query.setObject(4, values[CHECKED_TO]);
            query.setObject(5, values[TS_FROM]);
            query.setObject(6, values[TS_TO]);
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    BigDecimal elementId = rs.getBigDecimal(1);
                    double number = rs.getDouble(3);
                    Double value = rs.wasNull() || Double.isNaN(number) || Double.isInfinite(number) ? null : number;
                    data.add(new ArchiveStruct("DN_DATA_TYPE", elementId, rs.getTimestamp(2), value));
                    if (!variables.containsKey(elementId)) {
                        variables.put(elementId, new ArchiveStruct("DN_VARS_TYPE", rs.getString(4), rs.getBigDecimal(5),
                                elementId, rs.getString(6), rs.getString(7)));
                    }
                }
            }
        }
        values[DATA] = array("DN_DATA_TABLE_TYPE", data.toArray());
        values[VARS] = array("DN_VARS_TABLE_TYPE", variables.values().toArray());
        values[NUM_VALUES] = BigDecimal.valueOf(data.size());
        executed = true;
    }

    private static OracleArray array(String typeName, Object[] elements) {
        return (OracleArray) Proxy.newProxyInstance(OracleArray.class.getClassLoader(),
                new Class<?>[] {OracleArray.class}, (self, method, args) -> {
                    String name = method.getName();
                    // Only the no-argument getArray works here. Every other method, such as
                    // getArray with an index and count, getResultSet or free, throws
                    // UnsupportedOperationException, whereas the Oracle driver's arrays serve
                    // them.
                    if (name.equals("getArray") && args == null) {
                        return elements.clone();
                    } else if (name.equals("equals") || name.equals("hashCode")) {
                        return ArchiveDbConnection.identity(self, method, args);
                    } else if (name.equals("toString")) {
                        return typeName + Arrays.toString(elements);
                    }
                    throw new UnsupportedOperationException(name + " is not supported by the NXCALS_DATA_GET.get_data stand-in");
                });
    }

    /**
     * A struct with its attributes given.
     */
    private static final class ArchiveStruct implements Struct {
        private final String typeName;
        private final Object[] attributes;

        ArchiveStruct(String typeName, Object... attributes) {
            this.typeName = typeName;
            this.attributes = attributes;
        }

        @Override
        public String getSQLTypeName() {
            return typeName;
        }

        @Override
        public Object[] getAttributes() {
            return attributes.clone();
        }

        /**
         * The type map is ignored, so attributes are never mapped to custom classes. JDBC's Struct
         * uses the map's entries for user-defined types.
         */
        @Override
        public Object[] getAttributes(Map<String, Class<?>> map) {
            return getAttributes();
        }

        @Override
        public String toString() {
            return typeName + Arrays.toString(attributes);
        }
    }
}
