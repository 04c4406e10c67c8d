package cern.nxcals.api.extraction.data.spark;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The central point of data access.
 */
public interface DatasetService {
    /**
     * Builds the Spark dataset for the given resources and query.
     */
    Dataset<Row> createDataset(ResourcesAndQuery resourcesAndQuery);
}
