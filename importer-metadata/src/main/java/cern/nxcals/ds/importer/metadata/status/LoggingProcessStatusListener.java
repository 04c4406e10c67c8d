/*
 * Logs the start and end of each metadata registration cycle, with a running cycle number and the
 * cycle's duration in milliseconds, and logs the total count at shutdown. The three callbacks
 * share the count and the start instant and are synchronized on the listener.
 */
package cern.nxcals.ds.importer.metadata.status;

import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Logs each cycle with its number and duration; cycles run one at a time on the metadata
 * executor.
 */
@Slf4j
@Component
public class LoggingProcessStatusListener implements ProcessStatusListener {

    private final Clock clock = Clock.systemUTC();
    private long cycles;
    private Instant start;

    @Override
    public synchronized void onProcessingStart() {
        // Taken before the count rises, and onProcessingFinish measures from it, so a start must
        // come before each finish.
        start = clock.instant();
        cycles++;
        log.info("Metadata registration cycle {} started", cycles);
    }

    @Override
    public synchronized void onProcessingFinish() {
        log.info("Metadata registration cycle {} finished in {} ms", cycles,
                Duration.between(start, clock.instant()).toMillis());
    }

    @Override
    public synchronized void onShutdown() {
        log.info("Metadata registration stopped after {} cycles", cycles);
    }
}
