package cern.nxcals.api.extraction.data.spark;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 *  Special handler for empty dataset. NOTE that this merely creates columns required by the caller, not strictly
 *  matching those present in query schema.
 */
@Slf4j
public class EmptyDatasetCreator extends AbstractDatasetCreator<Void> {

    public EmptyDatasetCreator(SparkSession sparkSession) {
        super(sparkSession);
    }

    @Override
    Dataset<Row> createDataset(DatasetCriteria<Void> criteria) {
        Objects.requireNonNull(criteria, "Dataset criteria cannot be null!");

        List<ColumnMapping> mappings = criteria.getProjection();

        // A null projection is replaced with an empty list, so createEmptyDataFrame always
        // receives a non-null list and returns a dataset with no columns.
        if (CollectionUtils.isEmpty(mappings)) {
            log.debug("Received criteria with no column mappings. Will create dataset with no columns!");
            mappings = Collections.emptyList();
        }

        return createEmptyDataFrame(mappings);
    }
}
