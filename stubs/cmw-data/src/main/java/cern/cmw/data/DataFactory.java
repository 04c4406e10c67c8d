/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * the factory of discrete functions.
 */
package cern.cmw.data;

public final class DataFactory {

    private DataFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The arrays are copied; they must have the same length.
     */
    public static DiscreteFunction createDiscreteFunction(double[] xArray, double[] yArray) {
        return new DiscreteFunction(xArray, yArray);
    }
}
