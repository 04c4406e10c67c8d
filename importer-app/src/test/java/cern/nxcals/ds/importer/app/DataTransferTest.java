/*
 * Runs group 1's transfer through the producer, consumer, config, DAO and scheduler beans, on an
 * in-memory archive database that is dropped and reloaded from scripts before the context starts
 * and before every test. A wrapping publisher passes records to the local profile's fake
 * publisher, records SAMPLE.A:PRESSURE values and fails the records of failingVariable. The tests
 * check stamps, audit rows and job state after a run, that a failed publication locks only its
 * variable, and that the handler runs two tasks at once.
 */
package cern.nxcals.ds.importer.app;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.api.ingestion.Result;
import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.ParallelDataProducer;
import cern.nxcals.ds.importer.producer.SequentialDataProducer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The data transfer of group 1 of the sample rows, through the importer's beans on the archive database stand-in,
 * publishing with the fake publisher of profile local.
 */
@SpringBootTest(classes = DataTransferTest.TransferBeans.class, properties = {
        "spring.datasource.db-properties.tnsnames-ora-path=classpath:tnsnames-test.ora",
        "winccoa.scheduler.groups[0].group-id=1", "winccoa.scheduler.groups[0].scheduled-at-cron=0 0 0 1 1 *",
        "winccoa.producer.default.last.checked.before.now.hours=6" })
@ActiveProfiles("local")
class DataTransferTest {
    private static final String FLOW = "SAMPLE.A:FLOW";
    // Written by the test thread and read on publishing threads, hence volatile; null fails no
    // variable.
    private static volatile String failingVariable;
    // Filled from publishing threads, so the queue is concurrent.
    private static final Queue<Double> PRESSURE_VALUES = new ConcurrentLinkedQueue<>();

    @Autowired
    private ParallelDataProducer parallelDataProducer;
    @Autowired
    private SequentialDataProducer sequentialDataProducer;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DataSource dataSource;
    @Autowired
    @Qualifier("nxcalsHandler")
    private ExecutorService nxcalsHandler;

    /**
     * Loads the schema and the sample rows, before the beans start and again before each test.
     */
    @BeforeAll
    static void loadSampleRows() throws SQLException {
        // Clears the static state a previous test left behind, since the context and its publisher
        // outlive single tests.
        failingVariable = null;
        PRESSURE_VALUES.clear();
        try (Connection connection = DriverManager.getConnection("jdbc:archivedb:mem:archive-test;DB_CLOSE_DELAY=-1")) {
            // Drops every object so the scripts start from an empty database. The script paths are
            // relative to the module directory the tests run in.
            connection.createStatement().execute("drop all objects");
            ScriptUtils.executeSqlScript(connection, new FileSystemResource("src/main/resources/archive-schema.sql"));
            ScriptUtils.executeSqlScript(connection, new FileSystemResource("../stubs/archive-db/sample-data.sql"));
        }
    }

    @BeforeEach
    void reloadSampleRows() throws SQLException {
        loadSampleRows();
    }

    @Test
    void parallelProducerTransfersTheGroup() {
        assertTransferred(parallelDataProducer);
    }

    @Test
    void sequentialProducerTransfersTheGroup() {
        assertTransferred(sequentialDataProducer);
    }

    @Test
    @DirtiesContext
    void failedPublicationLocksTheVariableAndTheNextRunGoesOn() {
        // Sets a lock text on the variables of table SAMPLE_ARCGROUP_B, leaving the other tables'
        // variables to this run.
        jdbc.update("update nxcals_transfer_var_statuses set locked_due = 'held by the test' where variable_id in"
                + " (select variable_id from v_nxcals_transfer_variables where data_table_name = 'SAMPLE_ARCGROUP_B')");
        Timestamp temperatureChecked = checkedOf("SAMPLE.A:TEMPERATURE");
        failingVariable = FLOW;
        parallelDataProducer.collectAndProcess(1);
        // The lock is written after the failed future completes on another thread, so it is
        // polled.
        waitFor(() -> lockOf(FLOW) != null);
        assertThat(lockOf(FLOW)).contains(FLOW, "broker stopped");
        // Another variable of the same group stays unlocked after the failure.
        assertThat(lockOf("SAMPLE.A:TEMPERATURE")).isNull();

        failingVariable = null;
        // Runs again until TEMPERATURE's checked stamp moves past its value from before the
        // failing run, showing that later runs go on.
        waitFor(() -> {
            parallelDataProducer.collectAndProcess(1);
            return !checkedOf("SAMPLE.A:TEMPERATURE").equals(temperatureChecked);
        });
    }

    @Test
    void handlerRunsItsConfiguredThreadsAtOnceAndStartKeepsNoConnection() throws InterruptedException {
        // Each task counts down and then waits for the other. With two handler threads both return
        // true; with one, the first waits out its 5 s and returns false.
        CountDownLatch started = new CountDownLatch(2);
        Callable<Boolean> task = () -> {
            started.countDown();
            return started.await(5, TimeUnit.SECONDS);
        };
        assertThat(nxcalsHandler.invokeAll(List.of(task, task))).allSatisfy(result -> assertThat(result.get()).isTrue());

        // Active connections fall to zero once nothing is running, so the started beans hold no
        // pooled connection.
        waitFor(() -> ((HikariDataSource) dataSource).getHikariPoolMXBean().getActiveConnections() == 0);
    }

    private void assertTransferred(DataProducer producer) {
        Map<Long, Timestamp> checkedBefore = checkedStamps();
        producer.collectAndProcess(1);
        // Waits until the job status row reads SCHEDULED, which the test takes as the sign that
        // the run has ended.
        waitFor(() -> "SCHEDULED".equals(jdbc.queryForObject(
                "select state from nxcals_transfer_job_statuses where group_id = 1", String.class)));

        // every transferred variable of both tables is checked further, and logged until its checked stamp
        Map<Long, Timestamp> checkedAfter = checkedStamps();
        // Each variable must have a newer checked stamp; a variable never checked before has a
        // null stamp and is compared with the epoch.
        assertThat(checkedAfter).hasSameSizeAs(checkedBefore).allSatisfy((variable, stamp) -> assertThat(stamp)
                .isAfter(Optional.ofNullable(checkedBefore.get(variable)).orElse(new Timestamp(0))));
        // A logged stamp more than a minute before its checked stamp counts as unlogged data.
        assertThat(count("select count(*) from v_nxcals_transfer_variables where last_logged_utc_stamp"
                + " < last_checked_utc_stamp - interval '1' minute")).isZero();
        assertThat(count("select count(*) from audit_sessions")).isPositive();
        // At least one audit row per transferred variable: the number of distinct variables
        // audited must equal the number checked.
        assertThat(count("select count(distinct variable_id) from audit_nxcals_var_transfers"))
                .isEqualTo(checkedAfter.size());
        assertThat(count("select count(*) from audit_operations where op_type = 'LOG_DN_1'")).isPositive();
        assertThat(jdbc.queryForObject("select last_run_duration from nxcals_transfer_job_statuses", Object.class))
                .isNotNull();
        // the NaN value of the sample rows is left out, not published as 0
        assertThat(PRESSURE_VALUES).isNotEmpty().doesNotContain(0.0);
    }

    private Timestamp checkedOf(String variableName) {
        return jdbc.queryForObject("select last_checked_utc_stamp from v_nxcals_transfer_variables"
                + " where variable_name = ?", Timestamp.class, variableName);
    }

    // Keyed by variable id over group 1's variables; a null stamp stays null in the map.
    private Map<Long, Timestamp> checkedStamps() {
        Map<Long, Timestamp> stamps = new HashMap<>();
        jdbc.query("select variable_id, last_checked_utc_stamp from v_nxcals_transfer_variables"
                + " where data_transfer_group_id = 1", (ResultSet rs) -> {
                    stamps.put(rs.getLong(1), rs.getTimestamp(2));
                });
        return stamps;
    }

    private String lockOf(String variableName) {
        return jdbc.queryForObject("select s.locked_due from nxcals_transfer_var_statuses s join meta_variables v"
                + " on v.variable_id = s.variable_id where v.variable_name = ?", String.class, variableName);
    }

    private int count(String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }

    // Polls every 100 ms and fails the assertion once 30 s have passed. An interrupt restores the
    // flag and ends the wait with IllegalStateException.
    private static void waitFor(BooleanSupplier condition) {
        Instant end = Instant.now().plusSeconds(30);
        while (!condition.getAsBoolean()) {
            assertThat(Instant.now()).as("waiting for the transfer").isBefore(end);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    // Scans only the importer's transfer packages, so neither ImporterApplication nor the
    // hierarchy query beans are loaded.
    @Configuration
    @EnableAutoConfiguration
    @ComponentScan({"cern.nxcals.ds.importer.producer", "cern.nxcals.ds.importer.consumer",
            "cern.nxcals.ds.importer.app.config", "cern.nxcals.ds.importer.app.dao",
            "cern.nxcals.ds.importer.app.scheduler"})
    static class TransferBeans {
        /**
         * The fake publisher, except for the records of the failing variable, which fail as with a stopped broker.
         */
        @Bean
        @Primary
        Publisher<ImmutableData> publisher(@Qualifier("fakePublisher") Publisher<ImmutableData> fakePublisher) {
            // Marked @Primary, this wrapper is what beans asking for one Publisher receive, while
            // the profile's fake publisher arrives by its bean name.
            return new Publisher<>() {
                @Override
                public CompletableFuture<Result> publishAsync(ImmutableData data, Executor executor) {
                    String variable = data.getEntry("variable_name").getAs(EntryType.STRING);
                    // Pressure values are recorded before the failure check, so every record of
                    // that variable is seen even if it fails.
                    if (variable.equals("SAMPLE.A:PRESSURE")) {
                        PRESSURE_VALUES.add(data.getEntry("value").getAs(EntryType.DOUBLE));
                    }
                    if (variable.equals(failingVariable)) {
                        // Returns a failed future rather than throwing, which is how an
                        // asynchronous publication failure arrives.
                        return CompletableFuture.failedFuture(new IllegalStateException("broker stopped"));
                    }
                    return fakePublisher.publishAsync(data, executor);
                }

                // Leaves the wrapped fake publisher open; that bean belongs to the context.
                @Override
                public void close() {
                }
            };
        }
    }
}
