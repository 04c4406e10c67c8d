/*
 * Runs two full ServiceManager cycles against an in-process metadata server, a file-based archive
 * database built from the importer schema and sample SQL, and a local KDC for the Kerberos login.
 * The remaining beans come from a component scan of the metadata package. The first cycle
 * registers variables for entities created beforehand, applies the queued renames, links variables
 * to hierarchy nodes and counts inconsistencies. The test then adds a link and checks that the
 * second cycle registers the waiting nodes and moves the variable. The server, context and URL
 * live in static fields that are set up once for the class.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.stubs.archivedb.ArchiveDbDriver;
import cern.nxcals.stubs.archivedb.ArchiveDbLoader;
import cern.nxcals.stubs.kdc.StubKdc;
import cern.nxcals.stubs.metadata.MetadataServer;
import cern.nxcals.stubs.metadata.MetadataStore;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Registration cycles over the sample rows of the archive database stand-in, against the metadata
 * service stand-in, with a Kerberos login at the in-process KDC.
 */
class ServiceManagerCycleTest {
    /**
     * A record schema in Avro JSON form with a string variable_name field and a double value
     * field. Each entity created below gets it, and the variable configs point at its value field.
     */
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"data\",\"fields\":["
            + "{\"name\":\"variable_name\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"double\"}]}";
    private static StubKdc kdc;
    private static MetadataServer server;
    private static AnnotationConfigApplicationContext context;
    private static String url;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The KDC starts first because the context properties take the principal and keytab from
        // it.
        kdc = StubKdc.start(dir.resolve("kdc"));
        server = new MetadataServer(new MetadataStore());
        // Port 0 lets the server pick a free port, and the returned port forms the service URL. It
        // is set as a system property before the context is refreshed.
        System.setProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(),
                "http://localhost:" + server.start(0));
        // Builds the archive database file from the importer's schema and the sample rows. The
        // paths are relative to the module directory the tests run from.
        ArchiveDbLoader.main(new String[] { dir.resolve("archive").toString(),
                "../importer-app/src/main/resources/archive-schema.sql", "../stubs/archive-db/sample-data.sql" });
        url = ArchiveDbDriver.PREFIX + "file:" + dir.resolve("archive").toAbsolutePath() + ";DB_CLOSE_DELAY=-1";

        context = new AnnotationConfigApplicationContext();
        // addFirst gives these entries priority over any other property source. They set the
        // system name and the Kerberos login, with relogin turned off.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "nxcals.system.name", "WINCCOA", "kerberos.principal", kdc.getUserPrincipal(),
                "kerberos.keytab", kdc.getUserKeytab().toString(), "kerberos.relogin", "false")));
        // Config excludes the ServiceManager component, so the only managers that run are the ones
        // this test builds.
        context.register(Config.class);
        context.refresh();
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down in the reverse order of start-up. The service URL property is cleared last so
        // it does not leak into other test classes.
        context.close();
        server.stop();
        kdc.close();
        System.clearProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties());
    }

    @Test
    void cyclesRegisterVariablesHierarchiesLinksAndRenames() {
        MetadataStore store = server.getStore();
        // Reads and updates go through the same data source the importer's DAO uses.
        JdbcTemplate db = context.getBean(NamedParameterJdbcTemplate.class).getJdbcTemplate();
        // the entities that publishing has created (for the locked SAMPLE.A:LEVEL, before its lock)
        db.queryForList("select variable_name, rdb_source from meta_variables"
                + " where variable_status = 'REGISTERED_ENTITY'")
                .forEach(row -> store.findOrCreateEntity(1, Map.of("variable_name", row.get("VARIABLE_NAME")),
                        Map.of("application_arcgroup", row.get("RDB_SOURCE")), SCHEMA, 1_000_000L));
        // SAMPLE.B:CURRENT exists in the service without configs, so the cycle has to complete it
        // rather than create it. It counts among the six variables checked below.
        store.createVariable(Variable.builder().variableName("SAMPLE.B:CURRENT").systemSpec(store.getSystem(1))
                .build());
        ServiceManager manager = manager();

        manager.process();

        // Maps each entity's variable_name key to its id, so each variable's single config can be
        // matched to the entity of the same name. toMap would throw if two entities shared a name.
        Map<String, Long> entityIds = store.getEntities().stream()
                .collect(Collectors.toMap(e -> (String) e.getEntityKeyValues().get("variable_name"), Entity::getId));
        assertThat(store.getVariables()).hasSize(6).allSatisfy(v -> assertThat(v.getConfigs()).singleElement()
                .extracting(VariableConfig::getEntityId, VariableConfig::getFieldName)
                .containsExactly(entityIds.get(v.getVariableName()), "value"));
        // The rename carried the entity key over to the new name, so no entity keeps the old key.
        assertThat(entityIds).containsKey("SAMPLE.A:LEVEL_NEW").doesNotContainKey("SAMPLE.A:LEVEL");
        assertThat(variablesUnder(store, "/SAMPLE/AREA_A"))
                .containsExactlyInAnyOrder("SAMPLE.A:TEMPERATURE", "SAMPLE.A:PRESSURE", "SAMPLE.A:FLOW");
        assertThat(variablesUnder(store, "/SAMPLE/AREA_B"))
                .containsExactlyInAnyOrder("SAMPLE.B:VOLTAGE", "SAMPLE.B:CURRENT");
        // After the cycle, every local row has the same status.
        assertThat(db.queryForList("select distinct variable_status from meta_variables", String.class))
                .containsExactly("REGISTERED_VARIABLE");
        // The first queued change succeeds. The second targets a name that already exists, so it
        // is written back as ERROR with the RenameVariableException message.
        assertThat(db.queryForList("select status, error_msg from variable_changes order by change_id"))
                .extracting(r -> tuple(r.get("STATUS"), r.get("ERROR_MSG")))
                .containsExactly(tuple("DONE", null),
                        tuple("ERROR", "The variable 'SAMPLE.A:TEMPERATURE' already exists"));
        // The renamed row is found under its new name with its lock released.
        assertThat(db.queryForObject("select count(*) from meta_variables"
                + " where variable_name = 'SAMPLE.A:LEVEL_NEW' and locked = 'N'", Integer.class)).isOne();
        // /OTHER is flagged registered but the service lacks it: its child waits, /OTHER is flagged again
        assertThat(nodeFlags(db)).containsEntry("/SAMPLE/AREA_B", "Y")
                .containsEntry("/OTHER", "N").containsEntry("/OTHER/PUMPS", "N");
        // SAMPLE.A:SPEED is flagged registered, but the service has no such variable
        assertThat(context.getBean(MeterRegistry.class).get("winccoa.metadata.inconsistent").gauge().value()).isOne();

        // the next cycle registers the parent, then the child; a new link moves a variable out of its old node
        db.update("insert into meta_hierarchy_variables (hierarchy_id, variable_id, registered_for_logging) "
                + "select hierarchy_id, 1002, 'N' from meta_hierarchies where node_path = '/SAMPLE/AREA_B'");
        // Second cycle over the same store and database, with the new link to /SAMPLE/AREA_B still
        // pending.
        manager.process();

        // The child node now exists in the service and holds its variable under the new name.
        assertThat(variablesUnder(store, "/OTHER/PUMPS")).containsExactly("SAMPLE.A:LEVEL_NEW");
        // Variable id 1002 is SAMPLE.A:PRESSURE, which is no longer listed under /SAMPLE/AREA_A.
        assertThat(variablesUnder(store, "/SAMPLE/AREA_A"))
                .containsExactlyInAnyOrder("SAMPLE.A:TEMPERATURE", "SAMPLE.A:FLOW");
        assertThat(variablesUnder(store, "/SAMPLE/AREA_B")).contains("SAMPLE.A:PRESSURE");
        // No node is left waiting, and every link row is flagged as registered.
        assertThat(nodeFlags(db)).doesNotContainValue("N");
        assertThat(db.queryForList("select distinct registered_for_logging from meta_hierarchy_variables",
                String.class)).containsExactly("Y");
    }

    /**
     * Assembles a manager by hand from the context's beans and its two named executors, because
     * Config leaves the ServiceManager out.
     */
    private static ServiceManager manager() {
        ServiceManager manager = new ServiceManager(context.getBean(MetadataDAO.class),
                context.getBean(VariableRegistrationService.class), context.getBean(HierarchyRegistrationService.class),
                context.getBean("metadataExecutor", ScheduledExecutorService.class),
                context.getBean("workerExecutor", ExecutorService.class), context.getBean(ProcessStatusListener.class),
                context.getBean(MetadataConsistencyChecker.class), context.getBean(MetadataStatsCollector.class),
                Clock.systemUTC());
        context.getAutowireCapableBeanFactory().autowireBean(manager); // the @Value settings, without scheduling
        return manager;
    }

    /**
     * Finds the node with a nodePath query and lists the names of its variables. iterator().next()
     * throws if no node matches, so the node must exist.
     */
    private static List<String> variablesUnder(MetadataStore store, String path) {
        Hierarchy node = store.findHierarchies("nodePath==\"" + path + "\"").iterator().next();
        return store.getHierarchyVariables(node.getId()).stream().map(Variable::getVariableName)
                .collect(Collectors.toList());
    }

    private static Map<String, String> nodeFlags(JdbcTemplate db) {
        // Maps each node path to its Y/N registered flag. toMap requires node paths to be unique
        // in the table.
        return db.queryForList("select node_path, registered_for_logging from meta_hierarchies").stream()
                .collect(Collectors.toMap(r -> (String) r.get("NODE_PATH"), r -> (String) r.get("REGISTERED_FOR_LOGGING")));
    }

    /** The registration part as the importer wires it, without the scheduled ServiceManager. */
    @Configuration
    @ComponentScan(basePackages = "cern.nxcals.ds.importer.metadata",
            excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = ServiceManager.class))
    static class Config {
        @Bean
        NamedParameterJdbcTemplate namedParameterJdbcTemplate() {
            // The static url must be set before refresh, which start does before registering
            // Config.
            return new NamedParameterJdbcTemplate(new DriverManagerDataSource(url));
        }

        @Bean
        MeterRegistry meterRegistry() {
            // An in-memory registry, so the test can read the inconsistency gauge.
            return new SimpleMeterRegistry();
        }
    }
}
