package cern.nxcals.api.extraction.data.builders.fluent;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Entity extraction stage. This stage exist to allow calling the key value methods again for additional fields.
 * Can also define a new entity using the 'entity' method or build a dataset using the 'buildDataset' method.
 *
 */
public class KeyValueStageLoop extends KeyValueStage {

    KeyValueStageLoop(QueryData data) {
        super(data);
    }

    /**
     * Signals that a new entity and its variables are going to be defined. This will close the previous entity.
     *
     * @return the key value stage, to be used to define new variables
     */
    public KeyValueStage entity() {
        // Closes the current entity so the key values that follow start a new one.
        data().closeEntity();
        return new KeyValueStage(data());
    }

    /**
     * Creates the dataset with the data
     *
     * @return the dataset
     */
    public Dataset<Row> buildDataset() {
        // The ongoing entity is closed during the build, so it is included without calling entity
        // first.
        return data().buildDataset();
    }

}
