package cern.nxcals.api.extraction.data.builders.fluent;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Variable extraction stage. This stage exist to allow calling the variable methods again for additional variables.
 * Can also build a dataset using the 'buildDataset' method.
 */
public class VariableStageLoop extends VariableStage {

    VariableStageLoop(QueryData data) {
        super(data);
    }

    public Dataset<Row> buildDataset() {
        // Variables need no closing step; the build still closes an empty entity, which adds
        // nothing.
        return data().buildDataset();
    }
}
