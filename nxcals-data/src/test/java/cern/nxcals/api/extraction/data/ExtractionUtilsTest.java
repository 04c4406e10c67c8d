/*
 * Checks two ExtractionUtils helpers on plain Avro schemas: promoting several field schemas to one
 * common schema, and escaping field names so that the escape can be undone.
 */
package cern.nxcals.api.extraction.data;

import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;

import java.util.List;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;

import static cern.nxcals.api.extraction.data.ExtractionUtils.NULL_SCHEMA;
import static cern.nxcals.api.extraction.data.ExtractionUtils.getPromotedSchema;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ExtractionUtilsTest {
    private static final Schema INT = Schema.create(Schema.Type.INT);
    private static final Schema LONG = Schema.create(Schema.Type.LONG);
    private static final Schema DOUBLE = Schema.create(Schema.Type.DOUBLE);
    private static final Schema STRING = Schema.create(Schema.Type.STRING);

    /**
     * Builds the union of the null schema and the given one, the form a nullable field takes.
     */
    private static Schema nullable(Schema schema) {
        return Schema.createUnion(NULL_SCHEMA, schema);
    }

    @Test
    void promotesNumbersToTheWidestAndKeepsNullability() {
        assertThat(getPromotedSchema(List.of(INT, LONG))).isEqualTo(LONG);
        // Nullability of any input carries over: an optional int together with a double and a long
        // gives an optional double.
        assertThat(getPromotedSchema(List.of(nullable(INT), DOUBLE, LONG))).isEqualTo(nullable(DOUBLE));
        assertThat(getPromotedSchema(List.of(NULL_SCHEMA, STRING))).isEqualTo(nullable(STRING));
        assertThat(getPromotedSchema(List.of(NULL_SCHEMA))).isEqualTo(NULL_SCHEMA);
        // A string and an int cannot be promoted to one another, so this throws.
        assertThatThrownBy(() -> getPromotedSchema(List.of(nullable(STRING), INT)))
                .isInstanceOf(IncompatibleSchemaPromotionException.class);
    }

    @Test
    void sanitizesNamesReversibly() {
        assertThat(ExtractionUtils.sanitizeIfNeeded("a_1")).isEqualTo("a_1");
        // The leading digit and the dot are each replaced by an escape between double underscores,
        // and the next line shows desanitizing restores the name.
        assertThat(ExtractionUtils.sanitizeIfNeeded("1a.b")).isEqualTo("__u0031__a__u002e__b");
        assertThat(ExtractionUtils.desanitizeIfNeeded("__u0031__a__u002e__b")).isEqualTo("1a.b");
    }
}
