/*
 * A stand-in for an HBase Spark connector, written for this project: HBase cannot run here and no served
 * connector fits Spark 3.5. It serves the Spark data source "hbase": the table given by the options hbase.namespace
 * and hbase.table is the folder <hbase.rootdir>/<namespace>/<table> of Avro files (hbase.rootdir is read from the
 * session's Hadoop configuration, e.g. set as spark.hadoop.hbase.rootdir), its rows typed by the Avro record
 * schema given in the option "schema".
 */
package cern.nxcals.stubs.hbase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.Map;

public class HBaseTableSource implements RelationProvider, DataSourceRegister {

    @Override
    public String shortName() {
        return "hbase";
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        Configuration conf = sqlContext.sparkContext().hadoopConfiguration();
        String root = conf.get("hbase.rootdir");
        if (root == null) {
            throw new IllegalArgumentException("hbase.rootdir is not set in the Hadoop configuration");
        }
        Path table = new Path(new Path(root, option(parameters, "hbase.namespace")), option(parameters, "hbase.table"));
        return new Table(sqlContext, table, option(parameters, "schema"));
    }

    private static String option(Map<String, String> parameters, String name) {
        if (parameters.get(name).isEmpty()) {
            throw new IllegalArgumentException("Option " + name + " is missing");
        }
        return parameters.get(name).get();
    }

    private static class Table extends BaseRelation implements TableScan {
        private final SQLContext sqlContext;
        private final Path path;
        private final String avroSchema;
        private final StructType schema;

        Table(SQLContext sqlContext, Path path, String avroSchema) {
            this.sqlContext = sqlContext;
            this.path = path;
            this.avroSchema = avroSchema;
            this.schema = (StructType) SchemaConverters.toSqlType(new Schema.Parser().parse(avroSchema)).dataType();
        }

        @Override
        public SQLContext sqlContext() {
            return sqlContext;
        }

        @Override
        public StructType schema() {
            return schema;
        }

        /**
         * The table's rows; none for a table that holds no file yet.
         */
        @Override
        public RDD<Row> buildScan() {
            if (!hasFiles()) {
                return sqlContext.createDataFrame(List.of(), schema).rdd();
            }
            // Every scan reads every row and column of the Avro files. The hbase-spark connector
            // instead prunes columns and pushes filters down to HBase, which a plain TableScan
            // like this one cannot do.
            return sqlContext.read().format("avro").option("avroSchema", avroSchema).load(path.toString()).rdd();
        }

        private boolean hasFiles() {
            try {
                FileStatus[] files = path.getFileSystem(sqlContext.sparkContext().hadoopConfiguration())
                        .globStatus(new Path(path, "[!._]*"));
                return files != null && files.length > 0;
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list table " + path, e);
            }
        }
    }
}
