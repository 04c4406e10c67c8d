package cern.nxcals.api.ingestion;

import cern.nxcals.common.avro.RecordCodec;

import org.apache.avro.Schema;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * Sends each record to the Kafka topic in the form that RecordCodec defines; the callback hears of
 * it when the broker has taken it, or has refused it.
 */
@RequiredArgsConstructor
class KafkaDataSink implements DataSink<RecordData, DefaultCallback> {
    private final Producer<Long, byte[]> producer;
    private final String topic;
    private final Map<Long, Schema> schemas = new ConcurrentHashMap<>();

    @Override
    public void send(RecordData record, DefaultCallback callback) {
        // The first schema seen for an id is kept, so records sharing a schema id must share the
        // schema. The map grows with each new id.
        Schema schema = schemas.computeIfAbsent(record.getSchemaId(), id -> record.getSchemaData().getSchema());
        byte[] value = RecordCodec.encode(record.getSchemaId(), AvroRecords.recordOf(record, schema));
        // The entity id is the Kafka key, so Kafka's default partitioner sends all records of one
        // entity to the same partition.
        producer.send(new ProducerRecord<>(topic, record.getEntityId(), value), (metadata, exception) ->
                callback.onCompletion(exception != null ? null : new Sent(record.getEntityId(),
                        record.getTimestamp(), metadata.topic(), metadata.partition(), metadata.offset()), exception));
    }

    @Override
    public void close() {
        // KafkaProducer.close waits for the pending sends before releasing the producer.
        producer.close();
    }

    /**
     * A record stored in the topic.
     */
    @Value
    static class Sent implements Result {
        long entityId;
        long timestamp;
        String topic;
        int partition;
        long offset;
    }
}
