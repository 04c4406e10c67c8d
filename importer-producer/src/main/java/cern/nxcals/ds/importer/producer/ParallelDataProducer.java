/*
 * Spring component that reads each window through BatchDAO, using the metadata's stamp as
 * currently recorded by the producer, and otherwise keeps the shared processing of its parent.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ParallelDataProducer extends DataProducer {
    /**
     * Spring wiring: executors are chosen by qualifier and the clock is the system default one.
     */
    @Autowired
    public ParallelDataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, ProducerStats producerStats,
            PublicationStatusManager statusManager) {

        super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener,
                Clock.systemDefaultZone(), producerStats, statusManager);
    }

    /**
     * Lets tests inject a fixed or controllable clock.
     */
    @VisibleForTesting
    ParallelDataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, Clock clock,
            ProducerStats producerStats, PublicationStatusManager statusManager) {
        super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, clock, producerStats,
                statusManager);
    }

    @Override
    protected BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        Metadata checkedAt;
        try (AutoCloseableLock lock = getLockFor(md)) {
            checkedAt = md.checkedAt(metadataStamps.get(md));
        }
        return batchDAO.getBatchFor(checkedAt, from, to);
    }
}
