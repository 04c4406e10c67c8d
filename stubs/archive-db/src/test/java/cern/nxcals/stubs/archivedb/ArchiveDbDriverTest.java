/*
 * Archive database stand-in for this project: checks that the driver wrapper runs the archive
 * database's Oracle SQL on H2.
 */
package cern.nxcals.stubs.archivedb;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleArray;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArchiveDbDriverTest {
    private Connection connection;

    @BeforeEach
    void open() throws SQLException {
        connection = DriverManager.getConnection("jdbc:archivedb:mem:rules");
        run("create table d (element_id number(19), ts timestamp(6), value_number binary_double)",
                "insert into d values (1, timestamp '2024-01-01 10:00:00', cast('NaN' as double precision))",
                "insert into d values (1, timestamp '2024-01-01 10:01:00', cast('Infinity' as double precision))",
                "insert into d values (2, timestamp '2024-01-01 10:02:00', 1.5)",
                "insert into d values (2, timestamp '2024-01-01 10:03:00', null)");
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void shouldTestNanAndInfinite() throws SQLException {
        assertThat(count("select count(*) from d where value_number is not nan and value_number is not infinite")).isEqualTo(1);
        assertThat(count("select count(*) from d where value_number is nan")).isEqualTo(1);
        assertThat(count("select count(*) from d where value_number is infinite")).isEqualTo(1);
        assertThat(count("select count(*) from (select (case when d.value_number is not nan then d.value_number end) value"
                + " from d) where value is null")).isEqualTo(2);
    }

    @Test
    void shouldStoreNumToDsIntervalAndExtractSecondsWithFraction() throws SQLException {
        run("create table j (group_id number(10), last_run_duration interval day(9) to second(6))");
        try (PreparedStatement insert = connection.prepareStatement(
                "insert into j values (1, NUMTODSINTERVAL(?, 'SECOND'))")) {
            insert.setDouble(1, 3725.25);
            insert.executeUpdate();
        }
        try (ResultSet rs = connection.createStatement().executeQuery("select extract(hour from last_run_duration) h,"
                + " extract(minute from last_run_duration) m, extract(second from last_run_duration) s from j")) {
            assertThat(rs.next()).isTrue();
            assertThat(rs.getInt("h")).isEqualTo(1);
            assertThat(rs.getInt("m")).isEqualTo(2);
            assertThat(rs.getDouble("s")).isEqualTo(5.25);
        }
    }

    @Test
    void shouldWalkUpTheTreeWithConnectBy() throws SQLException {
        run("create table h (id number(19), parent_id number(19), path varchar2(100))",
                "insert into h values (1, null, '/')", "insert into h values (2, 1, '/A')",
                "insert into h values (3, 2, '/A/B')", "insert into h values (4, 2, '/A/C')");
        List<String> paths = new ArrayList<>();
        try (ResultSet rs = connection.createStatement().executeQuery("with tree as (select c.path, p.path parent_path"
                + " from h c join h p on (c.parent_id = p.id) start with c.id in (select 3 from dual)"
                + " connect by c.id = prior c.parent_id) select path, parent_path from tree order by path")) {
            while (rs.next()) {
                paths.add(rs.getString(1) + " < " + rs.getString(2));
            }
        }
        assertThat(paths).containsExactly("/A < /", "/A/B < /A");
    }

    @Test
    void shouldComputeDataGetProcedureFromTheTables() throws SQLException {
        run("create table meta_variables (variable_id number(19), variable_name varchar2(100), variable_status varchar2(30),"
                        + " element_id number(19))",
                "insert into meta_variables values (11, 'V1', 'REGISTERED_ENTITY', 1)",
                "insert into meta_variables values (12, 'V2', 'REGISTERED_VARIABLE', 2)",
                "create view v_nxcals_transfer_variables as select variable_id, variable_name, variable_status, element_id,"
                        + " 'D' data_table_name, 7 data_transfer_group_id, cast(null as timestamp) last_checked_utc_stamp"
                        + " from meta_variables");
        try (CallableStatement call = connection.prepareCall("{call NXCALS_DATA_GET.get_data(?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
            Timestamp from = Timestamp.valueOf("2024-01-01 10:00:30");
            call.setTimestamp(1, from);
            call.setTimestamp(2, from);
            call.setTimestamp(3, from);
            call.setTimestamp(4, Timestamp.valueOf("2024-01-01 11:00:00"));
            call.setString(5, "D");
            call.setObject(6, 7, Types.NUMERIC);
            call.registerOutParameter(7, Types.ARRAY, "DN_DATA_TABLE_TYPE");
            call.registerOutParameter(8, Types.ARRAY, "DN_VARS_TABLE_TYPE");
            call.registerOutParameter(9, Types.NUMERIC);
            call.execute();

            assertThat(call.getObject(9)).isEqualTo(BigDecimal.valueOf(3));
            Object[] data = (Object[]) ((OracleArray) call.getObject(7)).getArray();
            assertThat(data).extracting(s -> ((Struct) s).getAttributes()[2]).containsExactly(null, 1.5, null);
            Object[] vars = (Object[]) ((OracleArray) call.getObject(8)).getArray();
            assertThat(vars).extracting(s -> ((Struct) s).getAttributes()[3]).containsExactly("V1", "V2");
        }
    }

    private void run(String... sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    private int count(String sql) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
