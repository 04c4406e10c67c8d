/*
 * Drives a BufferedPublisher against a mocked entity service, a MockProducer and a mocked Clock
 * read from the now counter, so expiry is controlled by moving now instead of by waiting. The 10
 * ms flushing period lets the reader pick up expired records almost at once. The tests check that
 * only expired records are sent, that each entity group is resolved once for its earliest time,
 * and that close sends everything held while a failed lookup or a missing time fails only those
 * records.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import static cern.nxcals.api.ingestion.TestData.entity;
import static cern.nxcals.api.ingestion.TestData.record;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

class BufferedPublisherTest {
    /**
     * Fake current time in milliseconds; records published at 1000 stay held until it moves by the
     * 5 s buffer time.
     */
    private final AtomicLong now = new AtomicLong(1_000);
    private final InternalEntityService entities = mock(InternalEntityService.class);
    /**
     * With auto-completion each send completes at once, so the sink's callback runs inside send.
     */
    private final MockProducer<Long, byte[]> producer = new MockProducer<>(true, new LongSerializer(),
            new ByteArraySerializer());
    private final DefaultDataServiceEncoder encoder = new DefaultDataServiceEncoder(TestData.SYSTEM);
    /**
     * a30 and a10 share entity key A and fall in one group; a10 holds the group's earliest time.
     */
    private final ImmutableData a30 = record("A", 30L).build();
    private final ImmutableData a10 = record("A", 10L).build();
    private final ImmutableData b20 = record("B", 20L).build();
    private Publisher<ImmutableData> publisher;

    @BeforeEach
    void setUp() {
        Clock clock = mock(Clock.class);
        // millis reads now on each call, so later changes to now are seen by the writer.
        when(clock.millis()).thenAnswer(invocation -> now.get());
        PublisherHelper<ImmutableData> helper = PublisherHelper.<ImmutableData>builder().systemId(1)
                .converter(Function.identity()).entityService(entities).encoder(encoder)
                .dataSink(new KafkaDataSink(producer, "topic")).build();
        Buffer<BufferedPublisher.DelayedMessage> buffer = new Buffer<>();
        publisher = new BufferedPublisher<>(new BufferWriter<>(buffer, helper, Duration.ofSeconds(5), clock),
                new BufferReader(buffer, helper.getDataSink()), Duration.ofMillis(10));
        Entity entityA = entity(1, encoder.encodeRecordFieldDefinitions(a10));
        // Entity A is returned for A's keys whatever the partition, schema and time; each test
        // stubs B itself.
        when(entities.findOrCreateEntityFor(eq(1L), eq(keys(a10)), any(KeyValues.class), anyString(), anyLong()))
                .thenReturn(entityA);
    }

    @Test
    void sendsOnlyExpiredRecordsResolvingEachEntityOnceForItsEarliestRecord() throws Exception {
        Entity entityB = entity(2, encoder.encodeRecordFieldDefinitions(b20));
        when(entities.findOrCreateEntityFor(eq(1L), eq(keys(b20)), any(KeyValues.class), anyString(), anyLong()))
                .thenReturn(entityB);
        // Runnable::run makes each future complete directly on the reader's thread.
        CompletableFuture<?> all = CompletableFuture.allOf(publisher.publishAsync(a30, Runnable::run),
                publisher.publishAsync(a10, Runnable::run), publisher.publishAsync(b20, Runnable::run));

        // Several flush periods pass, but nothing has expired, so nothing is sent.
        Thread.sleep(100);
        assertThat(all).isNotDone();
        assertThat(producer.history()).isEmpty();

        // Moves the clock to 6000, past every record's buffer time.
        now.addAndGet(5_000);
        all.get(10, TimeUnit.SECONDS);
        // Kafka keys are entity ids: 1 for both A records, 2 for B.
        assertThat(producer.history()).extracting(record -> record.key()).containsExactlyInAnyOrder(1L, 1L, 2L);
        // A is resolved with time 10, the group's minimum, not 30; verifyNoMoreInteractions then
        // proves no second lookup.
        verify(entities).findOrCreateEntityFor(eq(1L), eq(keys(a10)), eq(encoder.encodePartitionKeyValues(a10)),
                eq(encoder.encodeRecordFieldDefinitions(a10)), eq(10L));
        verify(entities).findOrCreateEntityFor(eq(1L), eq(keys(b20)), any(KeyValues.class), anyString(), eq(20L));
        verifyNoMoreInteractions(entities);
        publisher.close();
    }

    @Test
    void closeSendsWhatIsHeldAndAFailureFailsOnlyItsOwnRecords() throws Exception {
        when(entities.findOrCreateEntityFor(eq(1L), eq(keys(b20)), any(KeyValues.class), anyString(), anyLong()))
                .thenThrow(new IllegalStateException("service down"));
        CompletableFuture<Result> a = publisher.publishAsync(a10, Runnable::run);
        CompletableFuture<Result> b = publisher.publishAsync(b20, Runnable::run);
        // A record with no timestamp, so the encoder gives no time.
        CompletableFuture<Result> noTime = publisher.publishAsync(record("A", null).build(), Runnable::run);

        // Closing before any expiry makes drainAll send the unexpired records too.
        publisher.close();

        assertThat(a.get(10, TimeUnit.SECONDS)).isNotNull();
        assertThat(b).failsWithin(Duration.ZERO).withThrowableOfType(Exception.class)
                .withRootCauseInstanceOf(IllegalStateException.class);
        assertThat(noTime).failsWithin(Duration.ZERO).withThrowableOfType(Exception.class)
                .withCauseInstanceOf(IllegalRecordRuntimeException.class);
        // Only a reaches the producer; b failed its lookup and noTime never had an entity.
        assertThat(producer.history()).hasSize(1);
        // Closing the publisher closes the sink, which closes the producer.
        assertThat(producer.closed()).isTrue();
    }

    private KeyValues keys(ImmutableData data) {
        // Uses the same encoder as the publisher, so the stubbed and verified key values are
        // equal.
        return encoder.encodeEntityKeyValues(data);
    }
}
