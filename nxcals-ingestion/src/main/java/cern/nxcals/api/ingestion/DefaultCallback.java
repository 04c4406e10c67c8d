package cern.nxcals.api.ingestion;

/**
 * Told once about each record handed to a DataSink: its result, or the exception that refused it.
 */
@FunctionalInterface
interface DefaultCallback {
    /**
     * In KafkaDataSink, result is null exactly when exception is not.
     */
    void onCompletion(Result result, Exception exception);
}
