/*
 * Decides which columns an extraction query produces, and with what schema, from the resolved
 * entity resources and the query. When every variable in a variable search names a field, the
 * result is one mapping per distinct field; all of them share one promoted schema and take the
 * NXC_EXTR_VALUE name as alias. Variable searches without field names, and entity searches, yield
 * one mapping per non-system field across the distinct entity schemas. The schemas seen for one
 * field, and for fields sharing an alias, must be promotable or compatible, otherwise the call
 * fails. The single enum constant holds no state.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;
import cern.nxcals.common.domain.EntityResource;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import static cern.nxcals.api.extraction.data.ExtractionUtils.NULL_SCHEMA;
import static cern.nxcals.api.extraction.data.ExtractionUtils.getPromotedSchema;
import static cern.nxcals.api.extraction.data.ExtractionUtils.isMapEmpty;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VALUE;
import static cern.nxcals.common.SystemFields.isSystemField;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang.StringUtils.defaultIfEmpty;

@Slf4j
enum ColumnMapper implements Function<ResourcesAndQuery, List<ColumnMapping>> {

    DEFAULT_MAPPER;

    @Override
    public List<ColumnMapping> apply(ResourcesAndQuery input) {
        if (input.isVariableSearch()) {
            return getVariableMappings(input);
        }

        return getEntityMappings(input);
    }

    /**
     * Example: variables bound to fields a, a and b give the keys Optional[a] and Optional[b],
     * while variables without a field name all fall under Optional.empty with NULL_SCHEMA. A mix
     * of both kinds is rejected by checkVariableFieldAssignments.
     */
    private List<ColumnMapping> getVariableMappings(ResourcesAndQuery input) {

        // 1. group variables by field names: Map<Optional<fieldName>, Set<Schema>>
        Map<Optional<String>, Set<Schema>> variableFieldSchemas = input.getResources().stream()
                .collect(groupingBy(this::optionalFieldName, mapping(this::getFieldSchema, toSet())));

        // 2. Fail if the resolved variables are not consistently bound to a field
        checkVariableFieldAssignments(variableFieldSchemas.keySet());

        // 3. If not field bound, return entity column mappings
        boolean isFieldBound = variableFieldSchemas.keySet().stream().allMatch(Optional::isPresent);

        // The schemas of all bound fields are promoted together into one schema, since every
        // resulting mapping has the same alias and therefore the same output column.
        if (isFieldBound) {
            //4. Group fields schemas such to be able to promote compatible schemas
            Map<String, Set<Schema>> fieldSchemas = variableFieldSchemas.entrySet().stream()
                    .filter(e -> e.getKey().isPresent()).collect(toMap(e -> e.getKey().get(), Map.Entry::getValue));

            Schema schema = getPromotedSchemaFor(NXC_EXTR_VALUE.getValue(),
                    fieldSchemas.values().stream().flatMap(Collection::stream).collect(toSet()));

            // A field whose only schema is NULL_SCHEMA, for example because the named field is
            // absent from every entity schema, gets a null field name. ColumnMapping.toColumn then
            // uses "null" as the column name.
            return fieldSchemas.entrySet().stream().map(e -> toColumnMapping(getFieldFrom(e), schema, NXC_EXTR_VALUE
                    .getValue())).collect(Collectors.toList());
        }

        return getEntityMappings(input);
    }

    private String getFieldFrom(Map.Entry<String, Set<Schema>> e) {
        Set<Schema> schemas = e.getValue();
        return (schemas.size() == 1 && schemas.contains(NULL_SCHEMA)) ? null : e.getKey();
    }

    private List<ColumnMapping> getEntityMappings(ResourcesAndQuery input) {

        // 1. Get schemas for all entities using Set to filter duplicates
        Set<Schema> schemas = input.getResources().stream()
                .map(r -> r.getEntityHistory().getEntitySchema().getSchema())
                .collect(Collectors.toSet());

        //2. Create fieldName -> fieldSchema list mapping, ignoring system fields
        Map<String, Set<Schema>> fieldSchemas = new HashMap<>();

        // System fields are skipped, and each other field collects every distinct field schema it
        // has across the entities, for promotion later.
        for (Schema schema : schemas) {
            for (Schema.Field field : schema.getFields()) {
                String fieldName = field.name();
                if (isSystemField(fieldName)) {
                    continue;
                }

                fieldSchemas.computeIfAbsent(fieldName, k -> new HashSet<>()).add(field.schema());
            }
        }

        //3. Check aliased field schemas to ensure they can be aliased
        QueryData query = input.getQuery();

        // Alias checks run before promotion, so aliased fields that are incompatible with each
        // other fail even when each field on its own is promotable.
        verifyAliasSchemas(query.getAliases(), fieldSchemas);

        //4. Check schemas to ensure they are promotable within each distinct field name and return mapping
        return createMapping(fieldSchemas, query);
    }

    private Optional<String> optionalFieldName(EntityResource r) {
        // Field names are sanitized here and in getFieldSchema, so the grouping keys and the
        // schema lookups use the same form.
        return Optional.ofNullable(r.getVariableConfig().getFieldName()).map(ExtractionUtils::sanitizeIfNeeded);
    }

    private List<ColumnMapping> createMapping(Map<String, Set<Schema>> fieldSchemas, QueryData query) {

        return fieldSchemas.entrySet().stream()
                .map(e -> toColumnMapping(e, query.getAliases()))
                .collect(Collectors.toList());
    }

    private ColumnMapping toColumnMapping(Entry<String, Set<Schema>> e, Map<String, String> aliases) {
        // The map keys are sanitized names, but the aliases are looked up by the desanitized name.
        // When no alias is found, the field name becomes the alias.
        return toColumnMapping(e.getKey(), getPromotedSchemaFor(e.getKey(), e.getValue()), aliases.get(ExtractionUtils.desanitizeIfNeeded(e.getKey())));
    }

    private ColumnMapping toColumnMapping(String fieldName, Schema schema, String fieldAlias) {
        // defaultIfEmpty also treats an empty alias as absent.
        String alias = defaultIfEmpty(fieldAlias, fieldName);

        return ColumnMapping.builder().fieldName(fieldName).fieldSchema(schema)
                .dataType(ExtractionUtils.getDataTypeFor(schema)).alias(alias).build();
    }

    private Schema getFieldSchema(EntityResource resource) {
        String fieldName = resource.getVariableConfig().getFieldName();

        // A variable without a field name maps to NULL_SCHEMA, which becomes the schema of the
        // Optional.empty group.
        if (StringUtils.isEmpty(fieldName)) {
            return NULL_SCHEMA;
        }

        fieldName = ExtractionUtils.sanitizeIfNeeded(fieldName);

        Schema entitySchema = resource.getEntityHistory().getEntitySchema().getSchema();

        Schema.Field field = entitySchema.getField(fieldName);
        // If the field doesn't exist in schema, variable needs to be assigned to null field
        if (field == null) {
            return NULL_SCHEMA;
        }

        return field.schema();
    }

    private void verifyAliasSchemas(Map<String, String> aliases, Map<String, Set<Schema>> fieldSchemas) {
        if (isMapEmpty(aliases)) {
            return;
        }

        //Map<aliasName, Set<fieldName>>
        Map<String, Set<String>> transposedAliases = aliases.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));

        // aliases maps field name to alias name. Example: {a->x, b->x, c->y} transposes to
        // {x:{a,b}, y:{c}}. Visiting a checks the schemas of a and b together, b is then skipped,
        // and c is checked alone, so each alias group is checked once.
        Set<String> processedAliasedFieldNames = new HashSet<>();

        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            String aliasName = entry.getValue();

            if (processedAliasedFieldNames.contains(entry.getKey())) {
                continue;
            }

            Set<String> aliasedFieldNames = transposedAliases.get(aliasName);

            if (!CollectionUtils.isEmpty(aliasedFieldNames)) {
                processedAliasedFieldNames.addAll(aliasedFieldNames);
                Set<Schema> aliasesSchemas = new HashSet<>();
                for (String aliasFieldName : aliasedFieldNames) {
                    // Aliased fields absent from every entity schema contribute nothing and are
                    // not an error. The schemas are keyed by the sanitized field name.
                    Set<Schema> aliasFieldSchemas = fieldSchemas.get(ExtractionUtils.sanitizeIfNeeded(aliasFieldName));
                    if (!CollectionUtils.isEmpty(aliasFieldSchemas)) {
                        aliasesSchemas.addAll(aliasFieldSchemas);
                    }
                }
                log.trace("Checking aliases compatibility for {} with schemas {}", aliasedFieldNames,
                        aliasesSchemas);
                // The returned schema is ignored; the call matters only for what it rejects.
                ExtractionUtils.checkSchemaCompatibilityAndGet(aliasesSchemas);
            }
        }
    }

    private void checkVariableFieldAssignments(Set<Optional<String>> variableFields) {

        // An empty set passes, since both conditions hold for no elements.
        Preconditions.checkArgument(
                variableFields.stream().allMatch(Optional::isPresent) || variableFields.stream()
                        .noneMatch(Optional::isPresent),
                "Cannot query variables pointing to single fields and entire entities");
    }

    private Schema getPromotedSchemaFor(String field, Set<Schema> schemas) {
        try {
            return getPromotedSchema(schemas);

        } catch (IncompatibleSchemaPromotionException ex) {
            // Rethrows with the desanitized field name, keeping the original exception as the
            // cause.
            throw new IncompatibleSchemaPromotionException(
                    "Non promotable field: " + ExtractionUtils.desanitizeIfNeeded(field), ex);
        }
    }
}
