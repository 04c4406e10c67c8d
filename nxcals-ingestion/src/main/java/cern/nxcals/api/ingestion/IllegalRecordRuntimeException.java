package cern.nxcals.api.ingestion;

/**
 * A record that cannot be published as it is; it fails only its own publication.
 */
public class IllegalRecordRuntimeException extends RuntimeException {
    /**
     * Thrown while reading keys or building a schema; it fails that record's publication.
     */
    public IllegalRecordRuntimeException(String message) {
        super(message);
    }
}
