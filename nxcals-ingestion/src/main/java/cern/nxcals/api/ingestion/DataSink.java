package cern.nxcals.api.ingestion;

/**
 * Where publishers send their records; the callback hears of each record's fate.
 */
interface DataSink<T, C> extends AutoCloseable {
    /**
     * A throw from send refuses only this record in BufferReader.
     */
    void send(T record, C callback);

    /**
     * Sends what is pending, then releases the sink.
     */
    @Override
    void close();
}
