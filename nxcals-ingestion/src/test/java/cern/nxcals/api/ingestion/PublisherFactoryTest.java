/*
 * Tests PublisherFactory end to end in one JVM: an in-process KDC issues Kerberos tokens, the
 * metadata server answers over HTTP on the port it reports, and every Kafka producer the factory
 * asks for is a MockProducer kept in PRODUCERS. Each test publishes through one publisher, closes
 * it, then uses assertDelivered to check that the newest producer was closed and holds exactly the
 * accepted records. Each record must decode with the schema the server stored for its entity.
 * Setup order matters: the service URL must be set before the factory builds its clients, because
 * createClient reads it at that moment.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.api.security.KerberosRelogin;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.avro.RecordCodec;
import cern.nxcals.stubs.kdc.StubKdc;
import cern.nxcals.stubs.metadata.MetadataServer;
import cern.nxcals.stubs.metadata.MetadataStore;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Both publishers of PublisherFactory against the metadata service stand-in (tokens from an in-process KDC),
 * each sending through a MockProducer.
 */
class PublisherFactoryTest {
    /**
     * Every producer the supplier creates, in creation order. A CopyOnWriteArrayList stays
     * consistent even if the supplier runs on a thread other than the test's. assertDelivered
     * reads only the last entry, so it relies on the publisher under test having created the most
     * recent producer.
     */
    private static final List<MockProducer<Long, byte[]>> PRODUCERS = new CopyOnWriteArrayList<>();
    private static StubKdc kdc;
    private static MetadataServer server;
    private static PublisherFactory factory;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        kdc = StubKdc.start(dir);
        server = new MetadataServer(new MetadataStore());
        // Set as a system property before the factory's services are created, because
        // InternalServiceClientFactory.createClient reads it at creation and throws
        // IllegalStateException when it is unset.
        System.setProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(),
                "http://localhost:" + server.start(0));
        // Started before any service call. KerberosLogin.of uses the default login when no
        // kerberos.principal is configured, and throws IllegalStateException if no default exists.
        new KerberosRelogin(kdc.getUserPrincipal(), kdc.getUserKeytab().toString(), true).start();
        factory = new PublisherFactory(InternalServiceClientFactory.createSystemSpecService(),
                InternalServiceClientFactory.createEntityService(), () -> {
                    // With autoComplete true, each send completes successfully at once, and the
                    // record is kept in history() for the assertions.
                    MockProducer<Long, byte[]> producer = new MockProducer<>(true, new LongSerializer(),
                            new ByteArraySerializer());
                    PRODUCERS.add(producer);
                    return producer;
                });
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so that later tests in the same JVM do not inherit this server's address.
        System.clearProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties());
        server.stop();
        kdc.close();
    }

    @Test
    void publisherDeliversRecordsOfTwoEntitiesAndFailsOnlyTheWrongOnes() throws Exception {
        // Function.identity() as the converter, so the ImmutableData records are published as they
        // are.
        try (Publisher<ImmutableData> publisher = factory.createPublisher("WINCCOA", Function.identity())) {
            // Two distinct variable names, so the records belong to two different entities;
            // isNotNull only checks that publish returned something.
            assertThat(publisher.publish(record("VAR.A", 1_000L).build())).isNotNull();
            assertThat(publisher.publish(record("VAR.B", 2_000L).build())).isNotNull();

            // Carries the same key fields plus 1,000 integer fields, field0 to field999.
            DataBuilder tooLarge = record("VAR.C", 3_000L);
            IntStream.range(0, 1_000).forEach(i -> tooLarge.add("field" + i, i));
            // The three rejects are a record without a timestamp, the padded record, and a record
            // that already carries the NXC_ENTITY_ID system field. Each must throw
            // IllegalRecordRuntimeException from publish itself, not through a returned result.
            for (ImmutableData wrong : List.of(record("VAR.C", null).build(), tooLarge.build(),
                    record("VAR.C", 3_000L).add(SystemFields.NXC_ENTITY_ID.getValue(), 1L).build())) {
                assertThatThrownBy(() -> publisher.publish(wrong)).isInstanceOf(IllegalRecordRuntimeException.class);
            }
        }
        // Runs after the try block so the publisher is already closed. It expects only the two
        // accepted records, in publish order.
        assertDelivered("VAR.A", "VAR.B");
    }

    @Test
    void bufferedPublisherDeliversRecordsOfTwoEntities() throws Exception {
        try (Publisher<ImmutableData> publisher = factory.createBufferedPublisher("WINCCOA", Function.identity(),
                Duration.ofMillis(50), Duration.ofMillis(20))) {
            // Waits up to 10 seconds for both futures together. A failed or timed-out send
            // surfaces as an exception from get and fails the test.
            CompletableFuture.allOf(publisher.publishAsync(record("VAR.D", 4_000L).build()),
                    publisher.publishAsync(record("VAR.E", 5_000L).build())).get(10, TimeUnit.SECONDS);
        }
        assertDelivered("VAR.D", "VAR.E");
    }

    /**
     * The last publisher's records, each read back from the topic with the schema that the stand-in keeps for its entity.
     */
    private static void assertDelivered(String... variables) {
        // The newest producer belongs to the publisher that the calling test has just closed.
        MockProducer<Long, byte[]> producer = PRODUCERS.get(PRODUCERS.size() - 1);
        assertThat(producer.closed()).isTrue();
        // history() keeps sends in order, so the variables must be given in send order; ("VAR.A",
        // "VAR.B") means two sends, with VAR.A first.
        assertThat(producer.history()).hasSize(variables.length);
        for (int i = 0; i < variables.length; i++) {
            byte[] value = producer.history().get(i).value();
            // The record's Long key is used as the id to look up the entity the server holds.
            Entity entity = server.getStore().getEntity(producer.history().get(i).key());
            // The value is decoded with that entity's first-history schema. The next checks
            // require the schema id embedded in the value to match the schema's id.
            GenericRecord record = RecordCodec.decode(value, entity.getFirstEntityHistory().getEntitySchema().getSchema());
            assertThat(entity.getEntityKeyValues()).containsEntry("variable_name", variables[i]);
            assertThat(entity.getFirstEntityHistory().getEntitySchema().getId()).isEqualTo(RecordCodec.schemaIdOf(value));
            assertThat(record.get("variable_name").toString()).isEqualTo(variables[i]);
            // The publisher must have filled NXC_ENTITY_ID with the same id that was used as the
            // key.
            assertThat(record.get(SystemFields.NXC_ENTITY_ID.getValue())).isEqualTo(entity.getId());
        }
    }

    private static DataBuilder record(String variable, Long timestamp) {
        DataBuilder builder = ImmutableData.builder().add("variable_name", variable).add("application_arcgroup", "GROUP")
                .add("value", 1.5);
        // With a null timestamp the field is left out entirely, giving a record with no time key.
        return timestamp != null ? builder.add("timestamp", timestamp) : builder;
    }
}
