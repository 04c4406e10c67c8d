package cern.nxcals.api.extraction.data.builders.fluent;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Device extraction stage.
 * Can define a new entity using the 'entity' method or build a dataset using the 'buildDataset' method.
 */
public class DeviceStageLoop extends Stage<DeviceStageLoop> {

    DeviceStageLoop(QueryData data) {
        super(data);
    }

    /**
     * Signals that a new entity and its variables are going to be defined. This will close the previous entity. 
     * @return the device entity stage, to be used to define new variables
     */
    public DeviceStage entity() {
        // Closing before starting the next stage is what separates entities: every key added since
        // the last close becomes one entity, and an empty one is dropped rather than stored.
        data().closeEntity();
        return new DeviceStage(data());
    }
    /**
     * Creates the dataset with the data
     * @return the dataset
     */
    public Dataset<Row> buildDataset() {
        // Goes through QueryData.buildDataset, which closes the ongoing entity, so the last entity
        // needs no explicit close.
        return data().buildDataset();
    }
}
