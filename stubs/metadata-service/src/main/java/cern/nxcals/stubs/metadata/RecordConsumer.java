/*
 * Part of the metadata service stand-in written for this project: consumes the publishing topic (RecordCodec)
 * and writes each polled batch of records into the Storage, one file per system, partition and schema, queueing a
 * COMPACT job for each partition written. It runs only when the broker is set (kafka.bootstrap.servers; the topic
 * is kafka.topic).
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.avro.RecordCodec;
import cern.nxcals.common.utils.ConfigHolder;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordConsumer implements Router.Endpoint {
    private static final Logger log = LoggerFactory.getLogger(RecordConsumer.class);

    private final MetadataStore store;
    private final Storage storage;
    private final Map<Long, Schema> schemas = new ConcurrentHashMap<>();
    private KafkaConsumer<Long, byte[]> consumer;
    private Thread thread;

    public RecordConsumer(MetadataStore store, Storage storage) {
        this.store = store;
        this.storage = storage;
    }

    /** Starts consuming with the service (no routes). */
    @Override
    public void register(Router router) {
        String servers = ConfigHolder.getProperty(RecordCodec.BOOTSTRAP_SERVERS_KEY, null);
        if (servers == null) {
            log.info("{} is not set: published records are not stored", RecordCodec.BOOTSTRAP_SERVERS_KEY);
            return;
        }
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "metadata-service-stand-in");
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        consumer = new KafkaConsumer<>(properties, new LongDeserializer(), new ByteArrayDeserializer());
        consumer.subscribe(List.of(ConfigHolder.getProperty(RecordCodec.TOPIC_KEY, RecordCodec.TOPIC_DEFAULT)));
        thread = new Thread(this::consume, "record-consumer");
        thread.setDaemon(true);
        thread.start();
    }

    private void consume() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ConsumerRecords<Long, byte[]> polled = consumer.poll(Duration.ofMillis(500));
                if (!polled.isEmpty()) {
                    store(polled);
                    consumer.commitSync();
                }
            }
        } catch (WakeupException e) {
            log.debug("Record consumer stopped");
        } catch (RuntimeException e) {
            log.error("Record consumer failed", e);
        } finally {
            consumer.close();
        }
    }

    private void store(ConsumerRecords<Long, byte[]> polled) {
        Map<Long, List<byte[]>> bySchema = StreamSupport.stream(polled.spliterator(), false)
                .map(ConsumerRecord::value).collect(Collectors.groupingBy(RecordCodec::schemaIdOf));
        bySchema.forEach((schemaId, values) -> {
            Schema schema = schemas.computeIfAbsent(schemaId, this::schemaOf);
            values.stream().map(value -> RecordCodec.decode(value, schema))
                    .collect(Collectors.groupingBy(r -> List.of(r.get(Schemas.SYSTEM_ID.getFieldName()),
                            r.get(Schemas.PARTITION_ID.getFieldName()))))
                    .values().forEach(records -> write(schema, records));
        });
        log.debug("Stored {} records", polled.count());
    }

    /** Writes records of one system and partition into the storage and queues the partition's compaction. */
    public void write(Schema schema, List<GenericRecord> records) {
        storage.write(schema, records);
        store.queueCompaction((Long) records.get(0).get(Schemas.PARTITION_ID.getFieldName()));
    }

    private Schema schemaOf(long schemaId) {
        return store.getSchemas().stream().filter(s -> s.getId() == schemaId).findFirst().map(EntitySchema::getSchema)
                .orElseThrow(() -> new IllegalStateException("No schema with id " + schemaId));
    }

    @Override
    public void close() {
        if (thread != null) {
            consumer.wakeup();
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
