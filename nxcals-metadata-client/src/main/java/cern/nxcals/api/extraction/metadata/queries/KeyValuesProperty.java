/*
 * Builds one equality condition on the keyValues field, after checking the keys against the
 * system's entity key schema.
 */
package cern.nxcals.api.extraction.metadata.queries;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

/**
 * The entity key values, compared as JSON text with the keys in name order. The keys must be the entity key
 * fields of the system.
 */
public final class KeyValuesProperty<T extends BaseBuilder<T>> {
    private final T builder;

    KeyValuesProperty(T builder) {
        this.builder = builder;
    }

    public Condition<T> eq(SystemSpec systemSpec, Map<String, Object> keyValues) {
        // The entity key definitions are parsed as an Avro schema and their field names collected.
        // The map must have exactly these names: for keys device and property, a map with only
        // device, or with an extra key, throws IllegalArgumentException.
        Set<String> keys = new Schema.Parser().parse(systemSpec.getEntityKeyDefinitions()).getFields().stream()
                .map(Schema.Field::name).collect(Collectors.toSet());
        if (!keys.equals(keyValues.keySet())) {
            throw new IllegalArgumentException("Entity key values " + keyValues.keySet() + " do not match the keys "
                    + keys + " of system " + systemSpec.getName());
        }
        try {
            // Sorted JSON gives one text for each set of key values whatever the map's order, so
            // {property, device} and {device, property} produce the same condition.
            return builder.compare("keyValues", ComparisonOperator.EQ,
                    GlobalObjectMapperProvider.toSortedJson(keyValues));
        } catch (JsonProcessingException e) {
            // A value Jackson cannot write becomes an IllegalArgumentException, which keeps the
            // checked exception out of eq's signature.
            throw new IllegalArgumentException("Cannot write entity key values " + keyValues, e);
        }
    }
}
