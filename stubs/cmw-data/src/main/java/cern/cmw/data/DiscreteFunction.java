/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * a discrete function, the points (x[i], y[i]), made by DataFactory.createDiscreteFunction.
 */
package cern.cmw.data;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class DiscreteFunction {
    private final double[] xArray;
    private final double[] yArray;

    DiscreteFunction(@NonNull double[] xArray, @NonNull double[] yArray) {
        if (xArray.length != yArray.length) {
            throw new IllegalArgumentException("A discrete function needs as many x as y values, got "
                    + xArray.length + " and " + yArray.length);
        }
        this.xArray = xArray.clone();
        this.yArray = yArray.clone();
    }

    public double[] getXArray() {
        return xArray.clone();
    }

    public double[] getYArray() {
        return yArray.clone();
    }
}
