package cern.nxcals.api.extraction.data.spark;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reads an HBase table through the Spark data source named "hbase", given the table's namespace, name and record
 * schema (Avro JSON); keeps the selected rows and projects the criteria's columns.
 */
public class HBaseDatasetCreator extends AbstractDatasetCreator<HBaseResource> {

    public HBaseDatasetCreator(SparkSession sparkSession) {
        super(sparkSession);
    }

    @Override
    Dataset<Row> createDataset(DatasetCriteria<HBaseResource> criteria) {
        HBaseResource table = criteria.getResources();
        // The table's Avro schema is passed as its JSON text through the "schema" option.
        Dataset<Row> rows = getSparkSession().read().format("hbase")
                .option("hbase.namespace", table.getNamespace())
                .option("hbase.table", table.getTableName())
                .option("schema", table.getSchema().toString())
                .load();
        // Rows are selected before projecting. The selection reads the entity id and timestamp
        // columns, which the projection may drop.
        return criteria.getSelectionCriteria().select(rows).selectExpr(getColumnsFrom(criteria.getProjection()));
    }
}
