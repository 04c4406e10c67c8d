package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;

import java.util.concurrent.CompletableFuture;

import lombok.Value;

/**
 * One record in the channel, with the future that tells its publication to the batch's sender.
 */
@Value
public class BatchRecordDataX {
    long batchId;
    ImmutableData data;
    /**
     * Initialized here, so Lombok leaves it out of the constructor, which takes only batchId and
     * data.
     */
    CompletableFuture<ImmutableData> result = new CompletableFuture<>();

    /**
     * Completes the record's future: published when error is null, failed otherwise.
     */
    public void done(Throwable error) {
        if (error == null) {
            result.complete(data);
        } else {
            result.completeExceptionally(error);
        }
    }
}
