/*
 * Names the fields the service adds. The five double-underscored names go into stored records and
 * the five without underscores go into extracted datasets; isSystemField checks a name against all
 * ten in one set lookup.
 */
package cern.nxcals.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Field names the service adds to the stored records and to the extracted datasets.
 */
public enum SystemFields {
    NXC_SYSTEM_ID("__nxcals_system_id__"),
    NXC_ENTITY_ID("__nxcals_entity_id__"),
    NXC_PARTITION_ID("__nxcals_partition_id__"),
    NXC_SCHEMA_ID("__nxcals_schema_id__"),
    NXC_TIMESTAMP("__nxcals_timestamp__"),
    NXC_EXTR_ENTITY_ID("nxcals_entity_id"),
    NXC_EXTR_TIMESTAMP("nxcals_timestamp"),
    NXC_EXTR_VALUE("nxcals_value"),
    NXC_EXTR_VARIABLE_NAME("nxcals_variable_name"),
    NXC_EXTR_VARIABLE_FIELD_NAME("nxcals_variable_field_name");

    /**
     * values() can be called here because enum constants are initialized before the later static
     * fields. AvroRecords uses this set to keep such names out of a record's own fields.
     */
    private static final Set<String> VALUES = Arrays.stream(values()).map(SystemFields::getValue)
            .collect(Collectors.toSet());
    private final String value;

    SystemFields(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSystemField(String fieldName) {
        return VALUES.contains(fieldName);
    }
}
