package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Instant;
import java.util.Collection;

/**
 * Keeps the published batches of each metadata until their stamps are stored.
 */
public interface PublicationStatusManager {
    /**
     * Each call adds a new entry, even for a batch that was added before.
     */
    void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch);

    /**
     * The status of the metadata's published batches that end by the given time.
     */
    PublicationStatus getPublicationStatus(Metadata metadata, Instant until);

    /**
     * Removes the very instances given, as taken from a status. Unknown metadata is ignored.
     */
    void removePublishedBatches(Metadata metadata, Collection<BatchInfo> processedBatches);

    void remove(Metadata metadata);
}
