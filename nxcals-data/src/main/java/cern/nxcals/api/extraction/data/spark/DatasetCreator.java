package cern.nxcals.api.extraction.data.spark;

import java.util.List;
import java.util.function.Function;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Interface defining the methods which are necessary to create the Spark datasets from the input resources and
 * select criteria.
 */
@FunctionalInterface
public interface DatasetCreator<T> extends Function<List<DatasetCriteria<T>>, Dataset<Row>> {

}
