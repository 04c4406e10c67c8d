package cern.nxcals.api.extraction.data;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;
import cern.nxcals.api.extraction.data.spark.ColumnMapping;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.common.utils.Lazy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Helpers of the extraction: system key fields, Avro to Spark types, schema promotion and field name sanitizing.
 */
public final class ExtractionUtils {

    public static final Schema NULL_SCHEMA = Schema.create(Schema.Type.NULL);
    public static final Schema STRING_SCHEMA = Schema.create(Schema.Type.STRING);

    /**
     * Numeric types in promotion order: a type promotes to any type after it.
     */
    private static final List<Schema.Type> NUMERIC_TYPES = List.of(Schema.Type.INT, Schema.Type.LONG,
            Schema.Type.FLOAT, Schema.Type.DOUBLE);
    /**
     * Matches what sanitizeIfNeeded writes: four lowercase hex digits between "__u" and "__".
     */
    private static final Pattern SANITIZED_CHAR = Pattern.compile("__u([0-9a-f]{4})__");

    private static final Lazy<SystemSpecService> SYSTEM_SPEC_SERVICE = new Lazy<>(
            ServiceClientFactory::createSystemSpecService);
    /**
     * Specs are fetched once per system name and kept. A failed lookup throws and is not cached,
     * so it is retried on the next call.
     */
    private static final Map<String, SystemSpec> SYSTEM_SPECS = new ConcurrentHashMap<>();

    private ExtractionUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static List<Schema.Field> getEntityKeyFields(String systemName) {
        return fieldsOf(getSystemSpec(systemName).getEntityKeyDefinitions());
    }

    public static List<Schema.Field> getPartitionKeyFields(String systemName) {
        return fieldsOf(getSystemSpec(systemName).getPartitionKeyDefinitions());
    }

    public static List<Schema.Field> getRecordVersionKeyFields(String systemName) {
        return fieldsOf(getSystemSpec(systemName).getRecordVersionKeyDefinitions());
    }

    /**
     * The system's time key: the first field of its time key definitions.
     */
    public static Schema.Field getTimestampField(String systemName) {
        // Throws IndexOutOfBoundsException when the system has no time key definitions.
        return fieldsOf(getSystemSpec(systemName).getTimeKeyDefinitions()).get(0);
    }

    public static DataType getDataTypeFor(Schema schema) {
        return SchemaConverters.toSqlType(schema).dataType();
    }

    public static StructType getStructSchemaFor(Collection<ColumnMapping> mappings) {
        // Every column is nullable, whatever the mapping's type.
        return new StructType(mappings.stream()
                .map(m -> new StructField(m.getQualifiedName(), m.getDataType(), true, Metadata.empty()))
                .toArray(StructField[]::new));
    }

    /**
     * The schema that all given schemas promote to; NULL_SCHEMA (a field that is absent) only makes it nullable.
     */
    public static Schema getPromotedSchema(Collection<Schema> schemas) {
        return checkSchemaCompatibilityAndGet(schemas);
    }

    /**
     * Fails unless the schemas are of one type (nullable or not) or all numeric; returns the widest of them,
     * nullable if any of them is.
     */
    public static Schema checkSchemaCompatibilityAndGet(Collection<Schema> schemas) {
        Schema promoted = null;
        boolean nullable = false;
        for (Schema schema : schemas) {
            // Nullability is taken from every schema, including NULL_SCHEMA itself.
            nullable |= schema.isNullable();
            Schema type = nonNull(schema);
            if (type != null) {
                // int, null and double give a nullable double. An empty collection, or only null
                // schemas, give NULL_SCHEMA.
                promoted = promoted == null ? type : promote(promoted, type);
            }
        }
        if (promoted == null) {
            return NULL_SCHEMA;
        }
        // The null branch goes first in the union.
        return nullable ? Schema.createUnion(NULL_SCHEMA, promoted) : promoted;
    }

    /**
     * A name fit for Avro and Spark SQL: each character other than ASCII letters, digits and '_' (and a leading
     * digit) becomes "__uXXXX__" with its hex code; desanitizeIfNeeded reverses it.
     */
    public static String sanitizeIfNeeded(String name) {
        StringBuilder sanitized = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Non-ASCII letters are encoded too: 'é' becomes "__u00e9__", and a leading '1'
            // becomes "__u0031__".
            boolean fits = c == '_' || (c < 128 && (Character.isLetter(c) || (i > 0 && Character.isDigit(c))));
            // A char is 16 bits, so four hex digits always suffice. A surrogate pair is encoded as
            // two sequences.
            sanitized.append(fits ? String.valueOf(c) : String.format("__u%04x__", (int) c));
        }
        return sanitized.toString();
    }

    public static String desanitizeIfNeeded(String name) {
        // Only lowercase sequences are turned back. A name that held "__u0041__" literally comes
        // back as "A".
        return SANITIZED_CHAR.matcher(name).replaceAll(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16)));
    }

    private static SystemSpec getSystemSpec(String systemName) {
        return SYSTEM_SPECS.computeIfAbsent(systemName, name -> SYSTEM_SPEC_SERVICE.get().findByName(name)
                .orElseThrow(() -> new IllegalArgumentException("No such system: " + name)));
    }

    private static List<Schema.Field> fieldsOf(String definitions) {
        // A system without such definitions has no fields rather than an error.
        return definitions == null ? Collections.emptyList() : new Schema.Parser().parse(definitions).getFields();
    }

    /**
     * The schema without its null branch; null for the null schema.
     */
    private static Schema nonNull(Schema schema) {
        if (schema.getType() == Schema.Type.NULL) {
            return null;
        }
        if (schema.getType() != Schema.Type.UNION) {
            return schema;
        }
        // Several non-null types stay a union, without the null branch.
        List<Schema> types = schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).toList();
        return types.size() == 1 ? types.get(0) : Schema.createUnion(types);
    }

    private static Schema promote(Schema left, Schema right) {
        // Schemas mapping to the same Spark type count as equal, and the first one seen is kept.
        if (getDataTypeFor(left).equals(getDataTypeFor(right))) {
            return left;
        }
        // The rank is the position in NUMERIC_TYPES, or -1 for a non-numeric type.
        int leftRank = NUMERIC_TYPES.indexOf(left.getType());
        int rightRank = NUMERIC_TYPES.indexOf(right.getType());
        if (leftRank < 0 || rightRank < 0) {
            throw new IncompatibleSchemaPromotionException("Cannot promote " + left + " and " + right);
        }
        // The wider type wins: int and float give float, long and double give double.
        return leftRank > rightRank ? left : right;
    }
}
