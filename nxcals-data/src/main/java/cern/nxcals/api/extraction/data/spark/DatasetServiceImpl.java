/*
 * Builds a Spark dataset for a query from the entity resources that match it. The query window is
 * split into an updatable-HBase pass over the whole window and non-updatable HBase and HDFS passes
 * over clock-derived sub-windows. In each pass, resources are grouped by partition, schema and
 * clipped window, and each group becomes one or more criteria with a column projection. Each
 * creator turns its criteria list into a dataset, and the results are unioned and handed to the
 * finalizer. When no resources match or nothing is produced, a dataset with only the default and
 * common columns is created instead, so callers always get the system columns.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResource;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

@Slf4j
public class DatasetServiceImpl implements DatasetService {

    /**
     * Applied as a function to a list of HBase criteria; may run for both the updatable and the
     * non-updatable HBase pass.
     */
    private final DatasetCreator<HBaseResource> hBaseCreator;
    private final DatasetCreator<Set<URI>> hdfsCreator;
    /**
     * Receives a single projection-only criteria whenever no data source yields a dataset.
     */
    private final DatasetCreator<Void> emptyDataSetCreator;
    private final ColumnMapper columnMapper;
    /**
     * Maps a system name to its timestamp field; every projection gets this field, even when the
     * query did not ask for it.
     */
    private final Function<String, Schema.Field> stampFieldProvider;
    private final Function<String, List<Schema.Field>> systemDefinitionFieldsProvider;
    /**
     * Runs last on every result, including the empty fallback dataset.
     */
    private final BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer;
    /**
     * Only used to split the query window between HBase and HDFS.
     */
    private final Clock clock;

    /**
     * Creates a dataset matching given query.
     *
     * @param input resources matching a query and the query itself
     * @return dataset with requested fields
     */
    @Override
    public Dataset<Row> createDataset(ResourcesAndQuery input) {
        Objects.requireNonNull(input, "Query for resources cannot be null!");
        // The finalizer receives the original input as well, so it can adapt the collected dataset
        // to the query.
        return datasetFinalizer.apply(input, collectDatasetFrom(input));
    }

    private Dataset<Row> collectDatasetFrom(ResourcesAndQuery input) {
        // With no resources there is nothing to group, so mapping and data-source lookup are
        // skipped entirely.
        if (CollectionUtils.isEmpty(input.getResources())) {
            return createEmptyDataset(input);
        }
        List<ColumnMapping> columnMappings = columnMapper.apply(input);
        Collection<Dataset<Row>> sets = getDatasets(input, columnMappings);
        // Spark's union matches columns by position, so every partial dataset must have the same
        // column order; entitiesProjection sorts its mappings for this reason. With no partial
        // datasets, the empty dataset is returned instead.
        return sets.stream().reduce(Dataset::union).orElse(createEmptyDataset(input));
    }

    private Collection<Dataset<Row>> getDatasets(ResourcesAndQuery input,
            List<ColumnMapping> mappings) {

        // Splits the query window, using the clock, into optional HBase and HDFS sub-windows.
        DataSourceTimeWindow dsTimeWindows = DataSourceTimeWindow.getTimeWindows(input.getTimeWindow(), clock);

        // Up to three datasets can be added here; the list grows past its initial capacity as
        // needed.
        Collection<Dataset<Row>> sets = new ArrayList<>(2); //sets for data from HBase and HDFS
        //first add updateable options to criteria
        //then add non updatable to criteria
        Optional.ofNullable(input.getTimeWindow())
                .map(tw -> getCriteria(input, mappings, this::getHBaseResourcesFrom, input.getTimeWindow(), true))
                .filter(CollectionUtils::isNotEmpty)
                .map(hBaseCreator)
                .ifPresent(sets::add);

        // Non-updatable partitions are read from HBase only for the HBase part of the window.
        dsTimeWindows.getHbaseTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHBaseResourcesFrom, tw, false))
                .filter(CollectionUtils::isNotEmpty)
                .map(hBaseCreator)
                .ifPresent(sets::add);

        // The HDFS pass uses the same mappings but resolves resources to file paths instead of
        // tables.
        dsTimeWindows.getHdfsTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHdfsResourcesFrom, tw, false))
                .filter(CollectionUtils::isNotEmpty).map(hdfsCreator).ifPresent(sets::add);

        return sets;
    }

    private Dataset<Row> createEmptyDataset(ResourcesAndQuery input) {
        // For a variable search the empty dataset still exposes the value column as a string, so
        // its columns match those of a variable search that finds data.
        List<ColumnMapping> defaults = getDefaultMappings(input.isVariableSearch());
        List<ColumnMapping> columnMappings = enhanceWithCommonMappings(defaults, input.getQuery());
        return emptyDataSetCreator.apply(
                Collections.singletonList(DatasetCriteria.ofProjection(columnMappings)));
    }

    private List<ColumnMapping> getDefaultMappings(boolean isVariableSearch) {
        return isVariableSearch ?
                Collections.singletonList(ColumnMapping.builder()
                        .fieldName(SystemFields.NXC_EXTR_VALUE.getValue())
                        .fieldSchema(ExtractionUtils.STRING_SCHEMA)
                        .dataType(DataTypes.StringType)
                        .build()
                ) : Collections.emptyList();
    }

    /**
     * Returns null when no resource overlaps the window with the requested updatability; inside
     * Optional.map that null becomes an empty Optional, so the creator is not called.
     */
    private <T> List<DatasetCriteria<T>> getCriteria(ResourcesAndQuery input, List<ColumnMapping> mappings,
            Function<List<EntityResource>, Optional<T>> resourceMaker, TimeWindow tw, boolean isDataUpdatable) {
        Map<ResourcePartition, List<EntityResource>> entitiesByPartition =
                getResourcePartitions(input.getResources(), tw, isDataUpdatable);

        if (entitiesByPartition.isEmpty()) {
            return null;
        }

        return createCriteria(entitiesByPartition, input.getQuery(), resourceMaker, mappings);
    }

    private Optional<HBaseResource> getHBaseResourcesFrom(List<EntityResource> involvedResources) {
        if (CollectionUtils.isEmpty(involvedResources)) {
            log.debug("No entity resources matching query, will return empty HBase resource!");
            return Optional.empty();
        }

        // Each resource can name several tables; all of them are flattened into one set, paired
        // with the resource's schema and namespace.
        Set<HBaseResource> hBase = involvedResources
                .stream()
                .map(r -> r.getResource().getHbaseTableNames().stream()
                        .map(table -> new HBaseResource(table, r.getEntityHistory().getEntitySchema().getSchema(),
                                r.getResource().getHbaseNamespace()))
                        .collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // A group shares one partition and schema, so its tables must collapse to exactly one
        // resource; otherwise an IllegalArgumentException is thrown.
        Preconditions.checkArgument(hBase.size() == 1,
                "Internal error, found " + hBase.size() + " HBase tables for the same system, partition and schema");
        return Optional.of(Iterables.getOnlyElement(hBase));
    }

    private Optional<Set<URI>> getHdfsResourcesFrom(List<EntityResource> resources) {
        if (CollectionUtils.isEmpty(resources)) {
            return Optional.empty();
        }
        // Paths of all resources in the group are merged into one set, so a path listed by two
        // resources is read only once.
        Set<URI> hdfsResources = resources
                .stream()
                .flatMap(r -> r.getResource().getHdfsPaths().stream())
                .collect(Collectors.toSet());
        return Optional.of(hdfsResources);
    }

    private Map<ResourcePartition, List<EntityResource>> getResourcePartitions(Collection<EntityResource> resources,
            TimeWindow tw, boolean isDataUpdatable) {

        //filter not matching updatable time windows, then regroup by partition/schema
        return resources.stream()
                .filter(r -> r.getTimeWindow().intersects(tw) &&
                        r.getEntityHistory().getPartition().getProperties().isUpdatable() == isDataUpdatable)
                .collect(Collectors.groupingBy(
                        r -> new ResourcePartition(r, r.getTimeWindow().intersect(tw))));
    }

    private <T> List<DatasetCriteria<T>> createCriteria(
            Map<ResourcePartition, List<EntityResource>> entitiesByPartition,
            QueryData queryData, Function<List<EntityResource>, Optional<T>> resourceMaker,
            List<ColumnMapping> mappings) {
        List<DatasetCriteria<T>> ret = new ArrayList<>();
        for (Map.Entry<ResourcePartition, List<EntityResource>> entry : entitiesByPartition.entrySet()) {
            ResourcePartition partition = entry.getKey();
            List<EntityResource> entityResources = entry.getValue();

            // groupingBy never creates an empty list, so the first element always exists; the
            // group is assumed to belong to a single system.
            SystemSpec systemSpec = entityResources.get(0).getEntityHistory().getEntity().getSystemSpec();

            //for field bound variable search each mapping (i.e. column) gets its own criteria
            //with its own list of resources/tables
            ResourceProjection projection = createProjection(partition.getEntitySchema().getSchema(), entityResources,
                    queryData, mappings);
            // For a field-bound variable search, each column gets its own criteria, built only
            // from the resources whose schema has that field. If no resource has a given field,
            // the resource maker returns empty and that column adds no criteria.
            if (projection.isSingleFieldBoundVariableSearch()) {
                for (ColumnMapping singleFieldMapping : projection.getMappings()) {
                    List<EntityResource> matchingResources = filterByMapping(entityResources, singleFieldMapping);
                    resourceMaker.apply(matchingResources).map(resources -> criteriaOf(Collections.singletonList(singleFieldMapping),
                            createSelection(matchingResources, partition, systemSpec), resources, queryData))
                            .ifPresent(ret::add);
                }
            } else {
                // Otherwise the whole group shares one criteria; entitiesProjection has already
                // turned fields missing from the schema into unnamed columns.
                resourceMaker.apply(entityResources)
                        .map(resources -> criteriaOf(projection.getMappings(),
                                createSelection(entityResources, partition, systemSpec), resources, queryData))
                        .ifPresent(ret::add);
            }
        }
        return ret;
    }

    private List<EntityResource> filterByMapping(List<EntityResource> entityResources, ColumnMapping mapping) {
        return entityResources.stream().filter(e -> entitySchemaContainsField(e, mapping.getFieldName()))
                .collect(Collectors.toList());
    }

    private boolean entitySchemaContainsField(EntityResource entityResource, String fieldName) {
        // Avro's getField returns null for an unknown name, which is what marks a resource as
        // lacking the field.
        return entityResource.getEntityHistory().getEntitySchema().getSchema().getField(fieldName) != null;
    }

    private <T> DatasetCriteria<T> criteriaOf(List<ColumnMapping> mappings, SelectionCriteria selection, T resources,
            QueryData queryData) {
        // Common columns are appended per criteria, so every partial dataset carries entity id and
        // timestamp at the end.
        List<ColumnMapping> projection = enhanceWithCommonMappings(mappings, queryData);
        return new DatasetCriteria<>(projection, resources, selection);
    }

    private ResourceProjection createProjection(Schema schema, List<EntityResource> resources, QueryData queryData,
            List<ColumnMapping> globalMappings) {
        //variables can be field bound or not.
        //here we may need to split the criteria per single field mapping,
        //i.e. returned ResourceProjection will be bound to single field
        //if we find that mappings are field bound
        if (queryData.isVariableSearch()) {
            // A single resource with a configured field name makes the whole group field bound.
            boolean isFieldBound = resources.stream()
                    .anyMatch(r -> r.getVariableConfig().getFieldName() != null);
            if (isFieldBound) {
                return variablesProjection(resources, globalMappings);
            }
        }
        return entitiesProjection(schema, globalMappings, queryData);
    }

    private ResourceProjection variablesProjection(List<EntityResource> resources,
            List<ColumnMapping> globalMappings) {
        //union of fieldNames, possibly this should be intersection rather
        if (globalMappings.size() == 1) {
            // A lone mapping needs no filtering and is used as given.
            return new ResourceProjection(globalMappings, true);
        }

        // Example: mappings for fields a, b and c, with resources configured for a and c, keep
        // only a and c.
        Set<String> variableFields = resources.stream()
                .map(r -> r.getVariableConfig().getFieldName())
                .collect(Collectors.toSet());

        List<ColumnMapping> unionMappings = globalMappings.stream()
                .filter(m -> variableFields.contains(m.getFieldName()))
                .collect(Collectors.toList());

        return new ResourceProjection(unionMappings, true);
    }

    private ResourceProjection entitiesProjection(Schema schema,
            List<ColumnMapping> globalMappings, QueryData queryData) {

        List<ColumnMapping> partitionMappings = new ArrayList<>(globalMappings.size());
        Set<String> schemaFieldNames = schema.getFields().stream().map(Schema.Field::name).collect(Collectors.toSet());

        for (ColumnMapping mapping : globalMappings) {
            // Example: schema fields {a}, mappings a and b, no aliases: result is a plus a copy of
            // b with no field name. That copy keeps b's alias and type, so the column still exists
            // for this partition.
            if (schemaFieldNames.contains(mapping.getFieldName())) {
                partitionMappings.add(mapping);
            } else if (!queryData.getAliases().containsKey(mapping.getFieldName())) {
                //in case of alias mappings we don't really want to add all mappings as null fields
                //only the ones having definition
                partitionMappings.add(mapping.toBuilder().fieldName(null).build());
            }
        }
        // Runs before sorting, so the added alias columns take part in the column order.
        addMissingAliasesIfNeeded(globalMappings, partitionMappings, queryData);
        //order of columns is important
        partitionMappings.sort(Comparator.comparing(ColumnMapping::getQualifiedName));

        return new ResourceProjection(partitionMappings, false);
    }

    private void addMissingAliasesIfNeeded(List<ColumnMapping> globalMappings,
            List<ColumnMapping> partitionMappings, QueryData queryData) {
        // Without aliases, every global mapping was already kept or added as an unnamed column, so
        // the counts match.
        if (ExtractionUtils.isMapEmpty(queryData.getAliases())) {
            return;
        }

        //if any fields from query were not included in mappings, create empty one under given alias
        if (globalMappings.size() == partitionMappings.size()) {
            // Equal sizes mean no mapping was dropped, so each alias is already present.
            return;
        }

        for (Map.Entry<String, String> fieldAndAlias : queryData.getAliases().entrySet()) {
            // Each alias missing from this partition gets one unnamed column, so all partitions
            // expose the same aliased columns.
            if (partitionMappings.stream().noneMatch(
                    m -> m.getAlias().equals(fieldAndAlias.getValue()))) {
                // The copy must come from a global mapping with both this field and this alias,
                // otherwise an IllegalStateException is thrown.
                ColumnMapping exampleAlias = globalMappings.stream()
                        .filter(m -> m.getFieldName().equals(fieldAndAlias.getKey()) &&
                                m.getAlias().equals(fieldAndAlias.getValue()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "No alias definition found for " + fieldAndAlias));

                partitionMappings.add(exampleAlias.toBuilder().fieldName(null).build());
            }
        }
    }

    private List<ColumnMapping> enhanceWithCommonMappings(List<ColumnMapping> mappings, QueryData queryData) {
        // Works on a copy, so the caller's mapping list is left unchanged.
        List<ColumnMapping> ret = new ArrayList<>(mappings);
        if (queryData.isVariableSearch()) {
            String fieldName = null;
            // The variable-field-name column gets a field name only when exactly one mapping
            // exists: a quoted literal built from that mapping's field name. With zero or several
            // mappings it stays null.
            if (mappings.size() == 1) {
                ColumnMapping fieldMapping = mappings.get(0);
                fieldName = "'" + functions.lit(fieldMapping.getFieldName()) + "'";
            }
            ret.add(ColumnMapping.builder()
                    .fieldName(fieldName)
                    .fieldSchema(ExtractionUtils.STRING_SCHEMA)
                    .dataType(DataTypes.StringType)
                    .alias(SystemFields.NXC_EXTR_VARIABLE_FIELD_NAME.getValue())
                    .build()
            );
        }
        // The entity id is added for every query type.
        ret.add(ColumnMapping.builder()
                .fieldName(Schemas.ENTITY_ID.getFieldName())
                .alias(SystemFields.NXC_EXTR_ENTITY_ID.getValue())
                .fieldSchema(Schemas.ENTITY_ID.getSchema())
                .dataType(DataTypes.LongType)
                .build());
        //if not variable search we add system definition fields unless
        //those have been already added explicitly (as not null fields)
        if (!queryData.isVariableSearch()) {
            // System definition fields already present by name are skipped, so the query's own
            // mappings for them are kept.
            addSystemDefinitionFieldsMappingIfNeeded(ret, queryData.getSystem());
        }
        // Variable search gets its timestamp under a fixed alias; entity search keeps the field's
        // own name.
        addTimeFieldMappingWithAliasIfNeeded(ret, queryData.getSystem(), queryData.isVariableSearch());

        return ret;
    }

    private void addTimeFieldMappingWithAliasIfNeeded(List<ColumnMapping> mappings, String systemName, boolean withAlias) {
        //add nxcals system timestamp field if not added as column
        Schema.Field timeField = stampFieldProvider.apply(systemName);

        // A timestamp column the query already requested is reused rather than duplicated.
        if (mappings.stream().noneMatch(m -> timeField.name().equals(m.getFieldName()))) {
            mappings.add(ColumnMapping.fromField(timeField));
        }

        if (withAlias) {
            // Only the first mapping on the timestamp field is aliased; the loop returns right
            // after it.
            for (int i = 0; i < mappings.size(); i++) {
                ColumnMapping mapping = mappings.get(i);
                if (timeField.name().equals(mapping.getFieldName())) {
                    mappings.set(i, mapping.toBuilder()
                            .alias(SystemFields.NXC_EXTR_TIMESTAMP.getValue()).build());
                    return;
                }
            }
        }
    }

    private void addSystemDefinitionFieldsMappingIfNeeded(List<ColumnMapping> mappings, String system) {
        // Missing fields are appended in the provider's order, after the entity id.
        for (Schema.Field field : systemDefinitionFieldsProvider.apply(system)) {
            if (mappings.stream().noneMatch(m -> field.name().equals(m.getFieldName()))) {
                mappings.add(ColumnMapping.fromField(field));
            }
        }
    }

    private SelectionCriteria createSelection(List<EntityResource> resources,
            ResourcePartition partition, SystemSpec systemSpec) {
        // The window is the group's clipped window, not the full query window, so each criteria
        // reads only its overlap.
        return new SelectionCriteria(systemSpec,
                resources.stream().map(er -> er.getEntityHistory().getEntity().getId()).collect(Collectors.toSet()),
                partition.getWindow());
    }

    DatasetServiceImpl(DatasetCreator<HBaseResource> hBaseCreator,
            DatasetCreator<Set<URI>> hdfsCreator,
            DatasetCreator<Void> emptyDataSetCreator,
            Function<String, Schema.Field> stampFieldProvider,
            Function<String, List<Schema.Field>> systemDefinitionFieldsProvider,
            BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer) {
        // Uses the default column mapper and the system clock in the default zone.
        this(hBaseCreator, hdfsCreator, emptyDataSetCreator, ColumnMapper.DEFAULT_MAPPER, stampFieldProvider,
                systemDefinitionFieldsProvider, datasetFinalizer, Clock.systemDefaultZone());
    }

    public DatasetServiceImpl(DatasetCreator<HBaseResource> hBaseCreator,
            DatasetCreator<Set<URI>> hdfsCreator,
            DatasetCreator<Void> emptyDataSetCreator,
            ColumnMapper columnMapper,
            Function<String, Schema.Field> stampFieldProvider,
            Function<String, List<Schema.Field>> systemDefinitionFieldsProvider,
            BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer,
            Clock clock) {
        this.hBaseCreator = hBaseCreator;
        this.hdfsCreator = hdfsCreator;
        this.emptyDataSetCreator = emptyDataSetCreator;
        this.columnMapper = columnMapper;
        this.stampFieldProvider = stampFieldProvider;
        this.systemDefinitionFieldsProvider = systemDefinitionFieldsProvider;
        this.datasetFinalizer = datasetFinalizer;
        this.clock = clock;
    }

    //grouping criteria
    @Data
    private static class ResourcePartition {
        private final Partition partition;
        private final EntitySchema entitySchema;
        private final TimeWindow window;

        ResourcePartition(EntityResource resource, TimeWindow window) {
            this.partition = resource.getEntityHistory().getPartition();
            this.entitySchema = resource.getEntityHistory().getEntitySchema();
            this.window = window;
        }
    }

    @Data
    private static class ResourceProjection {
        private final List<ColumnMapping> mappings;
        private final boolean isSingleFieldBoundVariableSearch;

        public ResourceProjection(List<ColumnMapping> mappings, boolean isSingleFieldBoundVariableSearch) {
            this.mappings = mappings;
            this.isSingleFieldBoundVariableSearch = isSingleFieldBoundVariableSearch;
        }
    }
}
