package cern.nxcals.ds.importer.metadata.variable.exception;

/**
 * Thrown when a variable cannot be registered, such as when its entity is missing.
 */
public class VariableRegistrationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so registerVariable callers need not declare or catch it.
     */
    public VariableRegistrationException(String msg) {
        super(msg);
    }
}
