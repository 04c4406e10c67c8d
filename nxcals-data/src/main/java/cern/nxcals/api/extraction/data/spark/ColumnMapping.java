/*
 * Describes one output column (source field name, Avro schema, Spark type to cast to, and alias)
 * and renders it as a Spark Column. Equality considers only fieldName and alias, so two mappings
 * that differ only in type or schema are equal.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.extraction.data.ExtractionUtils;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

import org.apache.avro.Schema;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

@Value
@EqualsAndHashCode(of = { "fieldName", "alias" })
@Builder(builderClassName = "Builder", toBuilder = true)
public class ColumnMapping {

    String fieldName;
    @NonNull
    DataType dataType;
    @NonNull
    Schema fieldSchema;
    @NonNull
    String alias;

    public String getQualifiedName() {
        return ExtractionUtils.desanitizeIfNeeded(alias);
    }

    Column toColumn() {

        // A null or empty fieldName selects the column name "null".
        Column column = new Column(StringUtils.defaultIfEmpty(fieldName, "null"));

        // NullType columns are left uncast, while all others are cast to dataType before being
        // aliased by the desanitized alias.
        if (!DataTypes.NullType.equals(dataType)) {
            column = column.cast(dataType);
        }

        return column.alias(getQualifiedName());
    }

    // No alias is set here, so build() falls back to the field's name.
    public static ColumnMapping fromField(Schema.Field field) {
        return ColumnMapping.builder().fieldName(field.name()).fieldSchema(field.schema())
                .dataType(ExtractionUtils.getDataTypeFor(field.schema())).build();
    }

    public static class Builder {
        // the alias falls back to the field name when not set
        public ColumnMapping build() {
            // Since alias is @NonNull, a builder with neither an alias nor a fieldName fails when
            // the constructor runs.
            if (alias == null) {
                alias = fieldName;
            }
            return new ColumnMapping(fieldName, dataType, fieldSchema, alias);
        }
    }
}
