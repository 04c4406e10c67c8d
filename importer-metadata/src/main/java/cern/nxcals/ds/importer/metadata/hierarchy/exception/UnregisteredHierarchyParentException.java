/*
 * Unchecked exception thrown when a hierarchy's parent node path is not found remotely, so the
 * child node cannot be created.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.exception;

public class UnregisteredHierarchyParentException extends RuntimeException {

    private static final long serialVersionUID = -401585455951210418L;

    public UnregisteredHierarchyParentException(String msg) {
        super(msg);
    }

    public UnregisteredHierarchyParentException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
