package cern.nxcals.ds.importer.producer.listener;

import java.time.Instant;

/**
 * Hears the life cycle of a group's transfer.
 */
public interface DataProducerListener {
    /**
     * Called once, before the first run, with the time that run is scheduled for.
     */
    void onInitialProcessingScheduled(ProcessInfo processInfo, Instant at);

    void onProcessingStart(ProcessInfo processInfo);

    void onProcessingFinish(ProcessInfo processInfo);

    void onShutdown(ProcessInfo processInfo);
}
