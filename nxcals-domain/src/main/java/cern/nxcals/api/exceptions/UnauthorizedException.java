package cern.nxcals.api.exceptions;

/**
 * The service refused the caller's credentials.
 */
public class UnauthorizedException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public UnauthorizedException(String message) {
        super(message);
    }
}
