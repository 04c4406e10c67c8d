package cern.nxcals.ds.importer.metadata.hierarchy.exception;

/**
 * Thrown when a variable cannot be put under its hierarchy node, because either is missing.
 */
public class HierarchyVariableRegistrationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it; the message is its only detail.
     */
    public HierarchyVariableRegistrationException(String msg) {
        super(msg);
    }
}
