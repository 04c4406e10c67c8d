package cern.nxcals.ds.importer.metadata.variable.exception;

/**
 * Thrown when a variable is to be renamed to a name that another variable already has.
 */
public class RenameVariableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so changeVariable callers need not declare or catch it.
     */
    public RenameVariableException(String msg) {
        super(msg);
    }
}
