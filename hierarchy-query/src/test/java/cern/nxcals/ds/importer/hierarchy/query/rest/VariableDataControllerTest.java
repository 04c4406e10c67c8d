/*
 * Runs the getVariableData REST call end to end. A static set-up brings up a Kerberos KDC and a
 * metadata server and points the service clients and Spark's HBase root at them through system
 * properties. It then writes two values of AREA:TEMP into storage and registers that variable
 * under a hierarchy node. The single test checks the time window, an unknown path and a missing
 * fromDate.
 */
package cern.nxcals.ds.importer.hierarchy.query.rest;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.api.utils.TimeUtils;
import cern.nxcals.common.Schemas;
import cern.nxcals.stubs.kdc.StubKdc;
import cern.nxcals.stubs.metadata.MetadataServer;
import cern.nxcals.stubs.metadata.MetadataStore;
import cern.nxcals.stubs.metadata.Storage;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The REST call through the program's Spring context, on the metadata service stand-in and a local Spark session
 * reading two values of one variable that the test stores under a hierarchy node.
 */
@SpringBootTest(properties = { "spark.master=local[1]", "spark.sql.shuffle.partitions=1" })
@AutoConfigureMockMvc
class VariableDataControllerTest {
    // One hour back and cut to whole seconds, so the second-precision text that format produces
    // names exactly this instant.
    private static final Instant STAMP = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
    private static StubKdc kdc;
    private static MetadataServer server;

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        kdc = StubKdc.start(dir.resolve("kdc"));
        System.setProperty(Storage.DIR_KEY, dir.resolve("storage").toString());
        Storage storage = Storage.configured();
        // Spark copies spark.hadoop.* settings into its Hadoop configuration, so HBase reads go to
        // the storage written below.
        System.setProperty("spark.hadoop.hbase.rootdir", storage.getHbaseRoot().toUri().toString());
        server = new MetadataServer(new MetadataStore());
        // The service clients, including those this method creates, read the server URL and the
        // Kerberos settings from these system properties. The URL uses the port that start
        // returns.
        System.setProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(),
                "http://localhost:" + server.start(0));
        System.setProperty(PropertiesKeys.KERBEROS_PRINCIPAL.getPathInProperties(), kdc.getUserPrincipal());
        System.setProperty(PropertiesKeys.KERBEROS_KEYTAB.getPathInProperties(), kdc.getUserKeytab().toString());
        System.setProperty(PropertiesKeys.KERBEROS_KRB5_CONF.getPathInProperties(), kdc.getKrb5Conf().toString());

        // One required long per system field of Schemas, then the variable's own fields; value is
        // an optional double.
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("data").fields();
        for (Schemas systemField : Schemas.values()) {
            fields.requiredLong(systemField.getFieldName());
        }
        Schema schema = fields.requiredLong("timestamp").requiredString("variable_name")
                .requiredString("application_arcgroup").optionalDouble("value").endRecord();
        long nanos = TimeUtils.getNanosFromInstant(STAMP);
        Entity entity = server.getStore().findOrCreateEntity(1, Map.of("variable_name", "AREA:TEMP"),
                Map.of("application_arcgroup", "AREA"), schema.toString(), nanos);
        EntityHistory history = entity.getEntityHistory().first();
        for (double value : List.of(21.5, 22.5)) {
            // The cast binds to value - 21.5 before the multiplication: 21.5 gives nanos, and 22.5
            // gives nanos + 10_000_000_000, ten seconds later.
            long stamp = nanos + (long) (value - 21.5) * 10_000_000_000L;
            List<Object> values = List.of(1L, entity.getId(), history.getPartition().getId(),
                    history.getEntitySchema().getId(), stamp, stamp, "AREA:TEMP", "AREA", value);
            GenericRecord record = new GenericData.Record(schema);
            // Values are put by position, so the list must follow the schema's field order: the
            // system fields, timestamp, variable_name, application_arcgroup, value.
            for (int i = 0; i < values.size(); i++) {
                record.put(i, values.get(i));
            }
            storage.write(schema, List.of(record));
        }

        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName("WINCCOA").orElseThrow();
        // The variable reads field value of the entity created above, so a query of the node finds
        // the two stored values.
        Variable variable = ServiceClientFactory.createVariableService().create(Variable.builder()
                .variableName("AREA:TEMP").systemSpec(system).configs(new TreeSet<>(List.of(VariableConfig.builder()
                        .entityId(entity.getId()).fieldName("value").build()))).build());
        HierarchyService hierarchies = ServiceClientFactory.createHierarchyService();
        Hierarchy node = hierarchies.create(Hierarchy.builder().name("area").systemSpec(system).build());
        // The node is named area, which the requests reach as hierarchy path /area.
        hierarchies.setVariables(node.getId(), Set.of(variable));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        kdc.close();
    }

    private static String format(Instant instant) {
        // A twelve-hour clock with an AM/PM marker, in the default locale and time zone; this is
        // the text form the test sends for fromDate and toDate.
        return new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.getDefault()).format(Date.from(instant));
    }

    @Test
    void returnsTheValuesOfTheNodesVariablesInTheMinuteAfterFromDate() throws Exception {
        // With only fromDate, both values (0 s and 10 s after STAMP) fall in the window, in any
        // order.
        mvc.perform(get("/api/getVariableData").param("hierarchyPath", "/area").param("fromDate", format(STAMP)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].value").value(org.hamcrest.Matchers.containsInAnyOrder(21.5, 22.5)))
                .andExpect(jsonPath("$[0].name").value("AREA:TEMP"));
        // A toDate five seconds after STAMP leaves only the 21.5 value, which is stored at STAMP
        // itself.
        mvc.perform(get("/api/getVariableData").param("hierarchyPath", "/area").param("fromDate", format(STAMP))
                .param("toDate", format(STAMP.plusSeconds(5)))).andExpect(jsonPath("$[*].value").value(
                        org.hamcrest.Matchers.contains(21.5)));
        // A path with no node still answers 200, with an empty array.
        mvc.perform(get("/api/getVariableData").param("hierarchyPath", "/none").param("fromDate", format(STAMP)))
                .andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
        // Without fromDate the request is rejected with 400.
        mvc.perform(get("/api/getVariableData").param("hierarchyPath", "/area")).andExpect(status().isBadRequest());
    }
}
