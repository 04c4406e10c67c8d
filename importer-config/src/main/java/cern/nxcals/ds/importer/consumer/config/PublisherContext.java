/*
 * Builds the Spring beans that carry imported records to publishing: a bounded channel whose size
 * is reported as a gauge, a publisher chosen by profile that either only logs or buffers into the
 * configured system, and two fixed-size thread pools. The executor pool and the remaining-capacity
 * supplier share one bounded queue bean, so the supplier reports free room in the very queue that
 * pool fills. Most settings have defaults, but the system name has none and must be set.
 */
package cern.nxcals.ds.importer.consumer.config;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.api.ingestion.PublisherFactory;
import cern.nxcals.api.ingestion.Result;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.consumer.BatchRecordDataX;
import cern.nxcals.ds.importer.consumer.BlockingQueueChannel;
import cern.nxcals.ds.importer.consumer.Channel;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Slf4j
public class PublisherContext {
    /**
     * Metric name under which the channel queue's current element count is published.
     */
    private static final String CHANNEL_SIZE = "winccoa.consumer.channel.size";

    /**
     * Fixed capacity of the channel queue; an ArrayBlockingQueue cannot grow once created.
     */
    @Value("${nxcals.publisher.blocking.channel.size:50000}")
    private int blockingChannelSize;

    @Value("${nxcals.publisher.datasource.system}")
    private String nxcalsSystem;

    @Value("${nxcals.publisher.threads.count:10}")
    private int nxcalsExecutorNumberOfThreads;

    @Value("${nxcals.publisher.queue.size:100000}")
    private int nxcalsExecutorQueueSize;

    @Value("${nxcals.publisher.handler.threads.count:2}")
    private int nxcalsHandlerNumberOfThreads;
    /**
     * Both values are turned into millisecond Durations for the buffered publisher, so the
     * defaults give 5 s and 1 s.
     */
    @Value("${nxcals.publisher.buffer.time.millis:5000}")
    private int bufferTime;
    @Value("${nxcals.publisher.flushing.frequency.millis:1000}")
    private int flushingFrequency;

    @Bean
    public Channel<ImmutableData, BatchDataX, BatchRecordDataX> blockingBoundedQueueWithMetrics(MeterRegistry registry) {
        // gaugeCollectionSize registers the queue and returns that same queue, so the gauge
        // follows the queue the channel then uses.
        BlockingQueue<BatchRecordDataX> queue = registry.gaugeCollectionSize(CHANNEL_SIZE, Tags.empty(),
                new ArrayBlockingQueue<>(blockingChannelSize));
        return new BlockingQueueChannel(queue);
    }

    @Bean
    @Profile("local")
    public Publisher<ImmutableData> fakePublisher() {
        // Publishes nothing: every method only logs the data at trace level and returns the same
        // empty Result instance.
        return new Publisher<ImmutableData>() {
            private static final String LOG_MESSAGE = "Fake publication of {}";
            private final Result result = new Result() {
            };

            @Override
            public Result publish(ImmutableData data) {
                log.trace(LOG_MESSAGE, data);
                return result;
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData data) {
                log.trace(LOG_MESSAGE, data);
                return CompletableFuture.completedFuture(result);
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData data, Executor executor) {
                log.trace(LOG_MESSAGE, data);
                return CompletableFuture.completedFuture(result);
            }

            // Nothing is held, so there is nothing to release.
            public void close() throws IOException {

            }
        };
    }

    @Bean
    @Profile({ "nxcals-pro", "nxcals-testbed" })
    public Publisher<ImmutableData> nxcalsPublisher() {
        // Function.identity() hands each ImmutableData to the buffered publisher unchanged.
        return PublisherFactory.newInstance().createBufferedPublisher(nxcalsSystem, Function.identity(),
                Duration.ofMillis(bufferTime), Duration.ofMillis(flushingFrequency));
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsExecutor() {
        // Core and maximum size are equal, so the pool stays at the configured thread count. Once
        // every thread is busy and the bounded queue is full, the default policy rejects new tasks
        // with RejectedExecutionException. The call to nxcalsExecutorQueue() goes through the
        // Spring configuration proxy, so it returns the singleton queue bean.
        return new ThreadPoolExecutor(nxcalsExecutorNumberOfThreads, nxcalsExecutorNumberOfThreads, 2L,
                TimeUnit.MINUTES,
                nxcalsExecutorQueue(), Utils.createThreadFactory("nxcals-executor-%d"));
    }

    @Bean
    BlockingQueue nxcalsExecutorQueue() {
        return new ArrayBlockingQueue<>(nxcalsExecutorQueueSize);
    }

    @Bean
    public Supplier<Integer> nxcalsExecutorQueueRemainingSizeSupplier() {
        // Reports half the free slots of that same queue, using integer division. For example, a
        // capacity of 100000 with 30000 tasks waiting leaves 70000 free, so the supplier returns
        // 35000.
        return () -> nxcalsExecutorQueue().remainingCapacity() / 2;
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsHandler() {
        // The deque has no capacity bound, so submissions here are never rejected for lack of
        // room; the pool never grows past its core size, so that is the configured thread count.
        return new ThreadPoolExecutor(nxcalsHandlerNumberOfThreads, nxcalsHandlerNumberOfThreads, 2L, TimeUnit.MINUTES,
                new LinkedBlockingDeque<>(),
                Utils.createThreadFactory("nxcals-handler-%d"));
    }
}
