/*
 * Runs the three query kinds of DataQuery end to end against a metadata server, a KDC and a
 * storage directory, all started once for the class. Setup registers two devices and a variable
 * bound to a field of the first, and stores records on both sides of the point where reads switch
 * between HBase and HDFS, so every query must merge the two sources. Each test builds its query on
 * the shared local Spark session and checks the collected rows or columns; the last one checks the
 * errors for an empty variable list and a negative duration.
 */
package cern.nxcals.api.extraction.data.builders;

import cern.cmw.datax.EntryType;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.LocalSpark;
import cern.nxcals.api.extraction.data.converter.SparkRowToImmutableDataConverter;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.api.utils.TimeUtils;
import cern.nxcals.common.Schemas;
import cern.nxcals.stubs.kdc.StubKdc;
import cern.nxcals.stubs.metadata.MetadataServer;
import cern.nxcals.stubs.metadata.MetadataStore;
import cern.nxcals.stubs.metadata.Storage;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Queries through DataQuery of records stored for the metadata service stand-in: one record of each entity two
 * days ago (read from the HDFS part) and one an hour ago (read from the HBase stand-in).
 */
class DataQueryTest {
    private static final String SYSTEM = "CMW";
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /**
     * Forty-nine hours back lies one hour before the 48-hour HBASE_PERIOD of DataSourceTimeWindow,
     * so this record is read through the HDFS part of a query window.
     */
    private static final Instant OLD = NOW.minus(Duration.ofHours(49));
    /**
     * One hour back lies inside the HBase period, so this record comes from the HBase part.
     */
    private static final Instant RECENT = NOW.minus(Duration.ofHours(1));
    private static StubKdc kdc;
    private static MetadataServer server;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        kdc = StubKdc.start(dir.resolve("kdc"));
        // The storage location is handed over only through this system property, set just before
        // Storage.configured is called.
        System.setProperty(Storage.DIR_KEY, dir.resolve("storage").toString());
        Storage storage = Storage.configured();
        server = new MetadataServer(new MetadataStore());
        // The port returned by start goes into the service URL, so clients reach the server
        // wherever it bound.
        System.setProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(),
                "http://localhost:" + server.start(0));
        // The metadata clients log in as the KDC's user with that user's keytab.
        System.setProperty(PropertiesKeys.KERBEROS_PRINCIPAL.getPathInProperties(), kdc.getUserPrincipal());
        System.setProperty(PropertiesKeys.KERBEROS_KEYTAB.getPathInProperties(), kdc.getUserKeytab().toString());
        // Points the HBase root of the session's Hadoop configuration at the storage directory,
        // where the HBase reads of the queries look for the records written by store.
        LocalSpark.SESSION.sparkContext().hadoopConfiguration()
                .set("hbase.rootdir", storage.getHbaseRoot().toUri().toString());

        // Only dev1 gets a variable; dev2 uses the field name current instead of value, which the
        // alias test merges with value.
        Entity dev1 = store("dev1", "value", 1.0, storage);
        store("dev2", "current", 10.0, storage);
        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName(SYSTEM).orElseThrow();
        // Binds the variable DEV1:value to the value field of dev1's entity, so a variable query
        // returns that field under the variable's name.
        ServiceClientFactory.createVariableService().create(Variable.builder().variableName("DEV1:value")
                .systemSpec(system).configs(new TreeSet<>(List.of(VariableConfig.builder().entityId(dev1.getId())
                        .fieldName("value").build()))).build());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        kdc.close();
    }

    /** Registers the device's entity and writes its two records, holding value and value + 1 in the field. */
    private static Entity store(String device, String field, double value, Storage storage) {
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("data").fields();
        // The record begins with one required long per Schemas field in declaration order, then
        // the record stamp, the class, device and property strings and the optional data field.
        for (Schemas systemField : Schemas.values()) {
            fields.requiredLong(systemField.getFieldName());
        }
        Schema schema = fields.requiredLong("__record_timestamp__").requiredString("class").requiredString("device")
                .requiredString("property").optionalDouble(field).endRecord();
        // Registers the entity with device and property as key values, class and property as
        // partition values, this schema, and OLD in nanoseconds, the stamp of its first record.
        Entity entity = server.getStore().findOrCreateEntity(2, Map.of("device", device, "property", "Acq"),
                Map.of("class", "Dev", "property", "Acq"), schema.toString(), TimeUtils.getNanosFromInstant(OLD));
        // The partition and schema ids written into each record come from the entity's first
        // history entry.
        EntityHistory history = entity.getEntityHistory().first();
        for (Instant stamp : List.of(OLD, RECENT)) {
            long nanos = TimeUtils.getNanosFromInstant(stamp);
            // Values are put by position, so this order must match the schema fields. Both stamp
            // positions get the same nanoseconds; OLD stores the given value and RECENT that value
            // plus 1, so dev1 holds 1.0 and 2.0 and dev2 holds 10.0 and 11.0.
            List<Object> values = List.of(2L, entity.getId(), history.getPartition().getId(), history.getEntitySchema()
                    .getId(), nanos, nanos, "Dev", device, "Acq", stamp == OLD ? value : value + 1);
            GenericRecord record = new GenericData.Record(schema);
            for (int i = 0; i < values.size(); i++) {
                record.put(i, values.get(i));
            }
            storage.write(schema, List.of(record));
        }
        return entity;
    }

    @Test
    void findsEntitiesByKeyValuesEachRowOnceAcrossTheSplit() {
        // The window runs from a minute before OLD to NOW, so it spans the split and covers both
        // dev1 records; the two key values pick dev1's entity only.
        List<Row> rows = DataQuery.builder(LocalSpark.SESSION).byEntities().system(SYSTEM).startTime(OLD.minusSeconds(60))
                .endTime(NOW).entity().keyValue("device", "dev1").keyValue("property", "Acq").buildDataset()
                .collectAsList();

        // Exactly 1.0 and 2.0 shows each record is returned once, not by both the HBase and the
        // HDFS read.
        assertThat(rows).extracting(row -> row.getAs("value")).containsExactlyInAnyOrder(1.0, 2.0);
        // Row order is not fixed, hence isIn; this also checks that the row converts to
        // ImmutableData with a double value.
        assertThat(SparkRowToImmutableDataConverter.convert(rows.get(0)).getEntry("value").getAs(EntryType.DOUBLE))
                .isIn(1.0, 2.0);
    }

    @Test
    void findsDevicePropertiesByLikeWithAliasedFields() {
        // The alias reading takes dev1's value and dev2's current, and the pattern dev% matches
        // both devices.
        Dataset<Row> dataset = DataQuery.builder(LocalSpark.SESSION).byDeviceProperty().system(SYSTEM)
                .startTime(OLD.minusSeconds(60)).endTime(NOW).fieldAliases("reading", List.of("value", "current"))
                .entity().deviceLike("dev%").property("Acq").buildDataset();

        // Aliased fields appear only under their alias, next to key columns such as device and the
        // entity id column.
        assertThat(dataset.columns()).contains("reading", "device", "nxcals_entity_id").doesNotContain("value", "current");
        // Four rows, both records of each device, all in the one reading column.
        assertThat(dataset.collectAsList()).extracting(row -> row.getAs("reading"))
                .containsExactlyInAnyOrder(1.0, 2.0, 10.0, 11.0);
    }

    @Test
    void findsVariablesByNameInTheVariableColumns() {
        List<Row> rows = DataQuery.builder(LocalSpark.SESSION).byVariables().system(SYSTEM).startTime(OLD.minusSeconds(60))
                .endTime(NOW).variable("DEV1:value").buildDataset().collectAsList();

        // A variable query yields fixed nxcals_ columns: the bound field's value, the record stamp
        // in nanoseconds and the variable name.
        assertThat(rows).extracting(row -> row.getDouble(row.fieldIndex("nxcals_value")),
                row -> row.getLong(row.fieldIndex("nxcals_timestamp")),
                row -> row.getString(row.fieldIndex("nxcals_variable_name")))
                .containsExactlyInAnyOrder(tuple(1.0, TimeUtils.getNanosFromInstant(OLD), "DEV1:value"),
                        tuple(2.0, TimeUtils.getNanosFromInstant(RECENT), "DEV1:value"));

        // An unknown variable name still yields a dataset, with the four variable columns and no
        // rows.
        Dataset<Row> none = DataQuery.builder(LocalSpark.SESSION).byVariables().system(SYSTEM).startTime(OLD)
                .endTime(NOW).variable("NONE").buildDataset();
        assertThat(none.columns()).containsExactlyInAnyOrder("nxcals_value", "nxcals_entity_id", "nxcals_timestamp",
                "nxcals_variable_name");
        assertThat(none.count()).isZero();
    }

    @Test
    void rejectsQueriesWithoutEntitiesOrVariablesAndNegativeDurations() {
        // An empty variable list passes through the fluent stages and fails only at buildDataset.
        assertThatThrownBy(() -> DataQuery.builder(LocalSpark.SESSION).byVariables().system(SYSTEM).startTime(OLD)
                .endTime(NOW).variables(List.of()).buildDataset())
                .hasMessage("Please define some entities or variables to query data for");
        // A negative duration fails already at the duration call, before any dataset is built.
        assertThatThrownBy(() -> DataQuery.builder(LocalSpark.SESSION).byEntities().system(SYSTEM).startTime(NOW)
                .duration(Duration.ofSeconds(-1))).hasMessage("Query duration must be positive.");
    }
}
