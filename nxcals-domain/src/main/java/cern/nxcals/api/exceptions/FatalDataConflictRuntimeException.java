package cern.nxcals.api.exceptions;

/**
 * The service found the request in conflict with the data it holds.
 */
public class FatalDataConflictRuntimeException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public FatalDataConflictRuntimeException(String message) {
        super(message);
    }
}
