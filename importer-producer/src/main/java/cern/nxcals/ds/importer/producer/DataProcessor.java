package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes batches; the future completes once every record of the batch has a publication result.
 */
public interface DataProcessor {
    /**
     * In the shown implementation the future never fails; errors, including an interrupted send,
     * are carried in the result's cause.
     */
    CompletableFuture<BatchPublicationResult> process(BatchDataX batch);
}
