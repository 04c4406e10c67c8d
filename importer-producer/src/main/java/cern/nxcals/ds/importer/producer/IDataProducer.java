package cern.nxcals.ds.importer.producer;

import java.time.Instant;

/**
 * Transfers the data of a group's variables, one run per call.
 */
public interface IDataProducer {
    /**
     * Runs one transfer cycle for the group and may return before its data is sent.
     */
    void collectAndProcess(int groupId);

    /**
     * Tells that the group's first run is scheduled at the given time.
     */
    void initialDataProcessingScheduled(int groupId, Instant at);

    void shutdown(int groupId);
}
