/*
 * Checks how ColumnMapper.DEFAULT_MAPPER turns the entity resources of a query into column
 * mappings, each made of field name, column alias and Spark type. Resources are built around bare
 * record schemas with infinite validity, and the query's aliases or variables decide the columns.
 * The tests cover merging fields under one alias, promoting variable fields into one value column,
 * and the errors when types cannot be merged or when variables mix single fields with whole
 * entities.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;
import cern.nxcals.common.domain.EntityResource;

import java.util.List;
import java.util.Map;

import org.apache.avro.SchemaBuilder;
import org.apache.spark.sql.types.DataTypes;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

class ColumnMapperTest {
    private static final SystemSpec SYSTEM = SystemSpec.builder().name("s").entityKeyDefinitions("{}")
            .partitionKeyDefinitions("{}").timeKeyDefinitions("{}").build();
    private static final String INT_A = SchemaBuilder.record("r").fields().requiredInt("a").requiredString("x")
            .endRecord().toString();
    private static final String LONG_B = SchemaBuilder.record("r").fields().optionalLong("b").endRecord().toString();

    private static EntityResource resource(String schema) {
        return builder(schema).build();
    }

    /**
     * The variable config's field name binds the resource to that field; a null name binds it to
     * the whole entity, as the last check shows.
     */
    private static EntityResource resource(String schema, String variableField) {
        return builder(schema).variableConfig(VariableConfig.builder().fieldName(variableField).build()).build();
    }

    private static EntityResource.Builder builder(String schema) {
        Partition partition = Partition.builder().keyValues(Map.of()).systemSpec(SYSTEM).build();
        Entity entity = Entity.builder().entityKeyValues(Map.of("e", schema)).systemSpec(SYSTEM).partition(partition)
                .build();
        return EntityResource.builder().entityHistory(EntityHistory.builder().entity(entity).partition(partition)
                        .entitySchema(EntitySchema.builder().schemaJson(schema).build())
                        .validity(TimeWindow.infinite()).build())
                .resource(Resource.builder().build()).timeWindow(TimeWindow.infinite());
    }

    private static List<ColumnMapping> map(QueryData query, EntityResource... resources) {
        return ColumnMapper.DEFAULT_MAPPER.apply(new ResourcesAndQuery(List.of(resources), query));
    }

    @Test
    void mapsAliasedFieldsToTheAliasAndRejectsIncompatibleOnes() {
        // A null session is enough here, since mapping uses only the query's aliases and
        // variables.
        QueryData query = new QueryData(null);
        query.getAliases().putAll(Map.of("a", "ab", "b", "ab"));

        // The int a and the optional long b both map to the alias ab, each keeping its own type,
        // while x has no alias and maps to itself.
        assertThat(map(query, resource(INT_A), resource(LONG_B)))
                .extracting(ColumnMapping::getFieldName, ColumnMapping::getAlias, ColumnMapping::getDataType)
                .containsExactlyInAnyOrder(tuple("a", "ab", DataTypes.IntegerType), tuple("b", "ab", DataTypes.LongType),
                        tuple("x", "x", DataTypes.StringType));

        // Adding the string x to ab makes the alias hold an int, a long and a string, which cannot
        // be promoted to one type.
        query.getAliases().put("x", "ab");
        assertThatThrownBy(() -> map(query, resource(INT_A), resource(LONG_B)))
                .isInstanceOf(IncompatibleSchemaPromotionException.class);
    }

    @Test
    void mapsFieldBoundVariablesToOnePromotedValueColumn() {
        QueryData query = new QueryData(null);
        query.getVariables().put("v", false);

        // Each bound field maps to nxcals_value with the type promoted across all resources, so
        // int a and long b both give long. A field missing from its schema still yields a mapping,
        // with a null field name but the same alias and type.
        assertThat(map(query, resource(INT_A, "a"), resource(LONG_B, "b"), resource(LONG_B, "missing")))
                .extracting(ColumnMapping::getFieldName, ColumnMapping::getAlias, ColumnMapping::getDataType)
                .containsExactlyInAnyOrder(tuple("a", "nxcals_value", DataTypes.LongType),
                        tuple("b", "nxcals_value", DataTypes.LongType), tuple(null, "nxcals_value", DataTypes.LongType));
        // A variable bound to a field cannot be mixed with one bound to a whole entity, given by
        // the null field name.
        assertThatThrownBy(() -> map(query, resource(INT_A, "a"), resource(LONG_B, null)))
                .hasMessage("Cannot query variables pointing to single fields and entire entities");
    }
}
