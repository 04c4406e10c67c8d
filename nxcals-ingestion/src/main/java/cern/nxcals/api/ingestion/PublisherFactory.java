package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.common.avro.RecordCodec;
import cern.nxcals.common.utils.ConfigHolder;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creates publishers of the records of one system. The system and the entities come from the
 * metadata service (see InternalServiceClientFactory for its settings); each publisher sends through
 * its own Kafka producer to the broker and topic set under RecordCodec's keys, and closes it when it
 * is closed.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class PublisherFactory {
    private final SystemSpecService systemSpecService;
    private final InternalEntityService entityService;
    /**
     * Called once per publisher, so no two publishers share a producer.
     */
    private final Supplier<Producer<Long, byte[]>> producers;

    public static PublisherFactory newInstance() {
        return new PublisherFactory(InternalServiceClientFactory.createSystemSpecService(),
                InternalServiceClientFactory.createEntityService(), PublisherFactory::createProducer);
    }

    /**
     * A publisher that sends each record on its own, as soon as it is given.
     */
    public <V> Publisher<V> createPublisher(@NonNull String system, @NonNull Function<V, ImmutableData> converter) {
        return new PublisherImpl<>(helperFor(system, converter));
    }

    /**
     * A publisher that holds each record for bufferTime and sends the records held every
     * flushingPeriod, resolving each entity once per flush.
     */
    public <V> Publisher<V> createBufferedPublisher(@NonNull String system, @NonNull Function<V, ImmutableData> converter,
            @NonNull Duration bufferTime, @NonNull Duration flushingPeriod) {
        PublisherHelper<V> helper = helperFor(system, converter);
        Buffer<BufferedPublisher.DelayedMessage> buffer = new Buffer<>();
        // Writer and reader share one buffer and the helper's sink, so closing the reader closes
        // the publisher's producer.
        return new BufferedPublisher<>(new BufferWriter<>(buffer, helper, bufferTime, Clock.systemUTC()),
                new BufferReader(buffer, helper.getDataSink()), flushingPeriod);
    }

    private <V> PublisherHelper<V> helperFor(String system, Function<V, ImmutableData> converter) {
        // The system is looked up once, when the publisher is made; an unknown name throws here.
        SystemSpec systemSpec = systemSpecService.findByName(system)
                .orElseThrow(() -> new IllegalArgumentException("No system named " + system));
        // Each publisher gets its own encoder and sink. The topic property is read each time a
        // publisher is made.
        return PublisherHelper.<V>builder().systemId(systemSpec.getId()).converter(converter)
                .entityService(entityService).encoder(new DefaultDataServiceEncoder(systemSpec))
                .dataSink(new KafkaDataSink(producers.get(),
                        ConfigHolder.getProperty(RecordCodec.TOPIC_KEY, RecordCodec.TOPIC_DEFAULT)))
                .build();
    }

    private static Producer<Long, byte[]> createProducer() {
        // Only the bootstrap servers are set, so every other producer setting keeps Kafka's
        // default. Keys are entity ids and values are RecordCodec bytes.
        return new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
                ConfigHolder.getProperty(RecordCodec.BOOTSTRAP_SERVERS_KEY, RecordCodec.BOOTSTRAP_SERVERS_DEFAULT)),
                new LongSerializer(), new ByteArraySerializer());
    }
}
