/*
 * Publishes two records synchronously with a plain publisher, then two more with a buffered one,
 * collecting every future first and only then waiting on each.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.utils.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A short use of the publishers (README.md tells how to run it): publishes records of two variables of the
 * WINCCOA system with each publisher and prints each Result.
 */
public final class Example {
    private static final List<String> VARIABLES = List.of("EXAMPLE:VOLTAGE", "EXAMPLE:CURRENT");

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        PublisherFactory factory = PublisherFactory.newInstance();
        // Leaving the block closes the publisher, which closes its own Kafka producer.
        try (Publisher<ImmutableData> publisher = factory.createPublisher("WINCCOA", Function.identity())) {
            for (String variable : VARIABLES) {
                System.out.println("Published " + publisher.publish(record(variable, 1.5)));
            }
        }
        // Each record is held about 500 ms and goes out at the first 100 ms flush after that;
        // closing sends whatever is still held.
        try (Publisher<ImmutableData> buffered = factory.createBufferedPublisher("WINCCOA", Function.identity(),
                Duration.ofMillis(500), Duration.ofMillis(100))) {
            List<CompletableFuture<Result>> results = VARIABLES.stream()
                    .map(variable -> buffered.publishAsync(record(variable, 3.5))).collect(Collectors.toList());
            // get blocks until the flush completes the future; a refused record throws
            // ExecutionException here.
            for (CompletableFuture<Result> result : results) {
                System.out.println("Published (buffered) " + result.get());
            }
        }
    }

    private static ImmutableData record(String variable, double value) {
        // The timestamp is nanoseconds since the epoch, the long form the encoder reads as time.
        return ImmutableData.builder().add("variable_name", variable).add("application_arcgroup", "EXAMPLE")
                .add("timestamp", TimeUtils.getNanosFromInstant(Instant.now())).add("value", value).build();
    }
}
