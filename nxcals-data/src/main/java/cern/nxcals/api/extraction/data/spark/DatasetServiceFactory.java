/*
 * Builds the extraction DatasetService by wiring HBase, HDFS and empty-dataset creators with
 * functions for the timestamp field, the system key fields and a finishing step. HDFS paths are
 * checked against one lazily obtained Hadoop FileSystem shared by all services made here. For
 * variable searches, the finishing step drops rows whose value is null, adds the variable name
 * looked up from entity id, timestamp and field name, then removes the field-name column.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.spark.MoreFunctions;
import cern.nxcals.common.utils.Lazy;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.avro.Schema;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

/**
 * Creates {@link DatasetService} instances backed by HBase and HDFS.
 */
@Slf4j
public final class DatasetServiceFactory {

    /**
     * Entity key fields come first, then partition key fields, then record version key fields; the
     * list keeps that order.
     */
    private static final Function<String, List<Schema.Field>> SYSTEM_KEY_DEFINITIONS_PROVIDER = systemName -> {
        List<Schema.Field> systemDefinitionFields = new ArrayList<>();
        systemDefinitionFields.addAll(ExtractionUtils.getEntityKeyFields(systemName));
        systemDefinitionFields.addAll(ExtractionUtils.getPartitionKeyFields(systemName));
        systemDefinitionFields.addAll(ExtractionUtils.getRecordVersionKeyFields(systemName));
        return systemDefinitionFields;
    };

    /**
     * Opened on the first existence check only, then reused by every service this factory creates.
     */
    private static Lazy<FileSystem> fileSystem = new Lazy<>(DatasetServiceFactory::getFileSystem);

    private DatasetServiceFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static DatasetService createDataAccessService(SparkSession sparkSession) {
        HBaseDatasetCreator hbase = new HBaseDatasetCreator(sparkSession);
        HdfsDatasetCreator hdfs = new HdfsDatasetCreator(sparkSession, DatasetServiceFactory::exists);
        EmptyDatasetCreator emptyDatasetCreator = new EmptyDatasetCreator(sparkSession);

        return new DatasetServiceImpl(hbase, hdfs, emptyDatasetCreator, ExtractionUtils::getTimestampField,
                SYSTEM_KEY_DEFINITIONS_PROVIDER, DatasetServiceFactory::finalizeDataset);
    }

    private static FileSystem getFileSystem() {
        try {
            // A default Hadoop Configuration selects whatever default filesystem the configuration
            // on the classpath names.
            return FileSystem.get(new Configuration());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot access hdfs filesystem", e);
        }
    }

    private static boolean exists(URI glob) {
        try {
            // The URI is treated as a glob pattern, so this is true when at least one path matches
            // it.
            return fileSystem.get().globStatus(new Path(glob)).length > 0;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot access hdfs file system to check for path " + glob, e);
        }
    }

    @VisibleForTesting
    static Dataset<Row> finalizeDataset(ResourcesAndQuery resourcesAndQuery, Dataset<Row> dataset) {
        // Only variable searches are rewritten; any other dataset is returned as given.
        if (resourcesAndQuery.isVariableSearch()) {
            return handleVariableDataset(resourcesAndQuery, dataset);
        }
        return dataset;
    }

    private static Dataset<Row> handleVariableDataset(ResourcesAndQuery resourcesAndQueryLeaf,
            Dataset<Row> dataset) {
        //We need mappings to know which variable name maps to which field name/index in the schema.
        Map<Object, Map<TimeWindow, Map<String, String>>> mappings = getMappings(
                resourcesAndQueryLeaf.getResources());
        // Null values are removed before the lookup column is added, so the lookup runs only on
        // kept rows.
        Dataset<Row> enhanced = stripNullValues(dataset)
                .withColumn(SystemFields.NXC_EXTR_VARIABLE_NAME.getValue(),
                        functions.udf(MoreFunctions.lookupWith(mappings), DataTypes.StringType)
                                .apply(dataset.col(SystemFields.NXC_EXTR_ENTITY_ID.getValue()),
                                        dataset.col(SystemFields.NXC_EXTR_TIMESTAMP.getValue()),
                                        dataset.col(SystemFields.NXC_EXTR_VARIABLE_FIELD_NAME.getValue())));
        // The field-name column is only needed as a lookup key and is dropped once the variable
        // name is set.
        return enhanced.drop(SystemFields.NXC_EXTR_VARIABLE_FIELD_NAME.getValue());
    }

    private static Dataset<Row> stripNullValues(Dataset<Row> dataset) {
        // The filter applies only when the value column exists; otherwise the dataset is
        // unchanged.
        return ArrayUtils.contains(dataset.columns(), SystemFields.NXC_EXTR_VALUE.getValue()) ?
               dataset.where(dataset.col(SystemFields.NXC_EXTR_VALUE.getValue()).isNotNull()) : dataset;
    }

    private static Map<Object, Map<TimeWindow, Map<String, String>>> getMappings(
            Collection<EntityResource> resources) {
        Map<Object, Map<TimeWindow, Map<String, String>>> mappings = new HashMap<>();
        // If two resources share entity id, time window and field name, the later one's variable
        // name replaces the earlier.
        resources.forEach(e ->
                mappings.computeIfAbsent(e.getEntityHistory().getEntity().getId(), k -> new HashMap<>())
                        .computeIfAbsent(e.getTimeWindow(), k -> new HashMap<>())
                        .put(getFieldNameFrom(e.getVariableConfig()), e.getVariableConfig().getVariableName()));
        return mappings;
    }

    private static String getFieldNameFrom(VariableConfig variableConfig) {
        // A missing field name becomes a null key, which HashMap accepts; a present one is
        // sanitized so it matches the dataset's field names.
        return variableConfig.getFieldName() != null ? ExtractionUtils.sanitizeIfNeeded(
                variableConfig.getFieldName()) : null;
    }
}
