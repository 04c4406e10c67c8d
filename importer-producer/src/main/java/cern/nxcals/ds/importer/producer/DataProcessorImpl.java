/*
 * Publishes a batch by sending it through the channel, which returns one future per record, and
 * folds those futures into one future of the batch result. The result carries no error when every
 * record succeeds. Otherwise it names the variable of the first failed record, in batch order. An
 * interrupt while sending ends the batch at once with that exception.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.VariablePublicationException;
import cern.nxcals.ds.importer.consumer.BatchRecordDataX;
import cern.nxcals.ds.importer.consumer.Channel;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Hands the batch's records to the channel; the result names the variable of the first record that failed.
 */
@Component
public class DataProcessorImpl implements DataProcessor {
    private final Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel;

    public DataProcessorImpl(Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel) {
        this.channel = channel;
    }

    @Override
    public CompletableFuture<BatchPublicationResult> process(BatchDataX batch) {
        List<CompletableFuture<ImmutableData>> records;
        try {
            records = channel.send(batch);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return CompletableFuture.completedFuture(new BatchPublicationResult(batch.getId(), e));
        }
        // allOf completes only once every record future has finished, failed or not, so
        // firstFailureOf scans only completed futures.
        return CompletableFuture.allOf(records.toArray(new CompletableFuture[0]))
                .handle((ok, error) -> new BatchPublicationResult(batch.getId(),
                        error == null ? null : firstFailureOf(batch, records)));
    }

    private static VariablePublicationException firstFailureOf(BatchDataX batch,
            List<CompletableFuture<ImmutableData>> records) {
        Iterator<ImmutableData> data = batch.getData().iterator();
        // Pairs each future with the datum at the same position in batch.getData().
        for (CompletableFuture<ImmutableData> record : records) {
            ImmutableData recordData = data.next();
            if (record.isCompletedExceptionally()) {
                // handle turns the failure into a plain value, so join returns the cause instead
                // of throwing.
                Throwable cause = record.handle((r, e) -> e).join();
                String variable = recordData.getEntry(DefaultBatchConverter.VARIABLE_NAME).getAs(EntryType.STRING);
                return new VariablePublicationException(variable, cause);
            }
        }
        throw new IllegalStateException("No failed record in batch " + batch.getId());
    }
}
