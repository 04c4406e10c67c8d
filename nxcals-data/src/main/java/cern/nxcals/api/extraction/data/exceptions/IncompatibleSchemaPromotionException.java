package cern.nxcals.api.extraction.data.exceptions;

/**
 * Thrown when the schemas of one field (or of fields shown in one column) cannot be promoted to a common schema.
 */
public class IncompatibleSchemaPromotionException extends RuntimeException {

    /**
     * Unchecked, so it can leave the stream lambdas in column mapping without being wrapped.
     */
    public IncompatibleSchemaPromotionException(String message) {
        super(message);
    }

    /**
     * The cause form is used when the failure is rethrown with the field name added.
     */
    public IncompatibleSchemaPromotionException(String message, Throwable cause) {
        super(message, cause);
    }
}
