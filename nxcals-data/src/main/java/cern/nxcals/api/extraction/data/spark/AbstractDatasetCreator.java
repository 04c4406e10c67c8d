/*
 * Builds one Spark Dataset from a list of criteria: the subclass's createDataset is called for
 * each criterion and the results are unioned in list order. A null or empty list yields an empty
 * DataFrame with no columns. Subclasses reach the SparkSession given at construction through
 * getSparkSession.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.extraction.data.ExtractionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * This abstract class adds the main logic to create the datasets. It provides utility methods for implementations.
 * <p>
 * If there are no criteria specified then an empty Dataset with no columns will be created.
 */
@Slf4j
@RequiredArgsConstructor
abstract class AbstractDatasetCreator<T> implements DatasetCreator<T> {

    private final SparkSession sparkSession;

    @Override
    public Dataset<Row> apply(List<DatasetCriteria<T>> criteria) {

        if (CollectionUtils.isEmpty(criteria)) {
            log.info("Received null or empty criteria, will create dataset with no columns!");
            return createEmptyDataFrame(Collections.emptyList());
        }

        log.debug("Getting data set for {}", criteria);

        Dataset<Row> result = null;
        for (DatasetCriteria<T> crit : criteria) {
            Dataset<Row> ds = createDataset(crit);
            // union matches columns by position, so each per-criterion dataset needs the same
            // column order. The first non-null dataset seeds the result.
            result = result != null ? result.union(ds) : ds;
        }

        // result is still null here only if every createDataset call returned null; the empty
        // frame then takes its columns from the first criterion's projection.
        return result != null ? result : createEmptyDataFrame(criteria.iterator().next().getProjection());
    }

    Dataset<Row> createEmptyDataFrame(Collection<ColumnMapping> mappings) {
        return getSparkSession().createDataFrame(Collections.emptyList(), ExtractionUtils.getStructSchemaFor(mappings));
    }

    abstract Dataset<Row> createDataset(DatasetCriteria<T> crit);

    SparkSession getSparkSession() {
        return sparkSession;
    }

    String[] getColumnsFrom(Collection<ColumnMapping> projection) {
        // Each mapping becomes its cast and aliased column, which is then rendered with
        // Column.toString.
        return projection.stream().map(ColumnMapping::toColumn).map(Column::toString)
                .toArray(String[]::new);
    }
}
