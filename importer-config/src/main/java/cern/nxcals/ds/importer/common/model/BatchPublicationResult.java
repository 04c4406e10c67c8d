package cern.nxcals.ds.importer.common.model;

import lombok.Value;

/**
 * The outcome of publishing a batch: the cause is null when every record was published.
 */
@Value
public class BatchPublicationResult {
    long batchId;
    /**
     * Null on success; callers tell success from failure by this field alone.
     */
    Throwable cause;
}
