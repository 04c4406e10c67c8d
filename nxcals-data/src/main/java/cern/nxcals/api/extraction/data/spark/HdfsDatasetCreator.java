/*
 * Turns a set of HDFS locations into a Spark dataset. Locations failing the given existence check
 * are dropped, the rest are loaded as Avro, then filtered by the selection criteria and projected
 * to the criteria's columns.
 */
package cern.nxcals.api.extraction.data.spark;

import java.net.URI;
import java.util.Set;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reads the Avro files under the resource path globs that match any file, keeps the selected rows and projects
 * the criteria's columns.
 */
@Slf4j
public class HdfsDatasetCreator extends AbstractDatasetCreator<Set<URI>> {

    private final Predicate<URI> pathExists;

    public HdfsDatasetCreator(SparkSession sparkSession, Predicate<URI> pathExists) {
        super(sparkSession);
        this.pathExists = pathExists;
    }

    @Override
    Dataset<Row> createDataset(DatasetCriteria<Set<URI>> criteria) {
        String[] paths = criteria.getResources().stream().filter(pathExists).map(URI::toString)
                .toArray(String[]::new);
        // With no existing location, an empty frame with the projected columns is returned instead
        // of loading, so callers still see the expected columns.
        if (paths.length == 0) {
            log.debug("No files found under {}", criteria.getResources());
            return createEmptyDataFrame(criteria.getProjection());
        }
        Dataset<Row> files = getSparkSession().read().format("avro").load(paths);
        return criteria.getSelectionCriteria().select(files).selectExpr(getColumnsFrom(criteria.getProjection()));
    }
}
