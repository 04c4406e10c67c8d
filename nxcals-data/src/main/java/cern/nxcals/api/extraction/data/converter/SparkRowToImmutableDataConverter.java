/*
 * Turns a Spark Row into ImmutableData by walking the row's schema and adding one entry per field,
 * in schema order. Non-null scalars and arrays become plain entries. Structs are sorted by their
 * field names into multi-dimensional arrays (elements plus dimensions), discrete functions (xArray
 * plus yArray), or nested ImmutableData that is converted recursively. A null value still needs an
 * explicit entry type, and typeMap supplies it from the Spark type's label. typeMap is the class's
 * only state and is built once, using the same schema helpers that describe the recognised
 * structs.
 */
package cern.nxcals.api.extraction.data.converter;

import cern.cmw.data.DataFactory;
import cern.cmw.data.DiscreteFunction;
import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.collection.mutable.WrappedArray;

import static org.apache.spark.sql.types.DataTypes.BooleanType;
import static org.apache.spark.sql.types.DataTypes.ByteType;
import static org.apache.spark.sql.types.DataTypes.DoubleType;
import static org.apache.spark.sql.types.DataTypes.FloatType;
import static org.apache.spark.sql.types.DataTypes.IntegerType;
import static org.apache.spark.sql.types.DataTypes.LongType;
import static org.apache.spark.sql.types.DataTypes.ShortType;
import static org.apache.spark.sql.types.DataTypes.StringType;

/**
 * Utility class that converts a DAO Spark Row to ImmutableData
 */
public final class SparkRowToImmutableDataConverter {

    /**
     * Scalar keys are the Spark typeName, and struct keys are the StructType's mkString. A null
     * struct therefore matches only when its schema prints identically, including field names,
     * element types, nullability and field order. The map is read only for null values.
     */
    private static Map<String, EntryType<?>> typeMap = ImmutableMap.<String, EntryType<?>>builder()
            .put(BooleanType.typeName(), EntryType.BOOL)
            .put(ByteType.typeName(), EntryType.INT8)
            .put(ShortType.typeName(), EntryType.INT16)
            .put(IntegerType.typeName(), EntryType.INT32)
            .put(LongType.typeName(), EntryType.INT64)
            .put(FloatType.typeName(), EntryType.FLOAT)
            .put(DoubleType.typeName(), EntryType.DOUBLE)
            .put(StringType.typeName(), EntryType.STRING)
            .put(createArraySchema(BooleanType).mkString(), EntryType.BOOL_WRAPPER_ARRAY)
            .put(createArraySchema(ByteType).mkString(), EntryType.INT8_WRAPPER_ARRAY)
            .put(createArraySchema(ShortType).mkString(), EntryType.INT16_WRAPPER_ARRAY)
            .put(createArraySchema(IntegerType).mkString(), EntryType.INT32_WRAPPER_ARRAY)
            .put(createArraySchema(LongType).mkString(), EntryType.INT64_WRAPPER_ARRAY)
            .put(createArraySchema(FloatType).mkString(), EntryType.FLOAT_WRAPPER_ARRAY)
            .put(createArraySchema(DoubleType).mkString(), EntryType.DOUBLE_WRAPPER_ARRAY)
            .put(createArraySchema(StringType).mkString(), EntryType.STRING_ARRAY)
            .put(createDiscreteFunctionSchema().mkString(), EntryType.DISCRETE_FUNCTION)
            .build();

    /**
     * Constructs the DiscreteFunction type StructType schema object.
     *
     * @return the DiscreteFunction StructType schema
     */
    private static StructType createDiscreteFunctionSchema() {
        // The order xArray then yArray is part of the typeMap key, whereas isDiscreteArray checks
        // only that both names are present.
        StructField xArrayField = structField(DataTypes.createArrayType(DoubleType), "xArray");
        StructField yArrayField = structField(DataTypes.createArrayType(DoubleType), "yArray");

        return new StructType(new StructField[] { xArrayField, yArrayField });
    }

    /**
     * Constructs an Array StructType schema object.
     *
     * @param dataType the type of the data inside the Array
     * @return the Array StructType schema
     */
    private static StructType createArraySchema(DataType dataType) {

        // Elements come first and dimensions second, and the typeMap key depends on that order,
        // whereas isArray only checks that both names exist.
        StructField elementsField = structField(DataTypes.createArrayType(dataType), "elements");
        StructField dimensionsField = structField(DataTypes.createArrayType(IntegerType), "dimensions");

        return new StructType(new StructField[] { elementsField, dimensionsField });
    }

    /**
     * Every helper-built field is nullable, and because typeMap keys are printed schemas,
     * nullability is part of what a null struct must match.
     */
    private static StructField structField(DataType dataType, String name) {
        return new StructField(name, dataType, true, null);
    }

    /**
     * Constructs an ImmutableData instance containing data from the input Row.
     *
     * @param source the input row
     * @return the associated ImmutableData instance
     */
    public static ImmutableData convert(@NonNull Row source) {

        DataBuilder builder = ImmutableData.builder();

        // Each field yields exactly one entry, null ones included, so the result has one entry per
        // column of the row.
        Arrays.stream(source.schema().fields())
                .map(field -> convert(field.name(), source.getAs(field.name()), field.dataType()))
                .forEach(builder::add);

        return builder.build();
    }

    /**
     * A null value carries only a type, resolved by toEntryType, which throws for any type whose
     * label is not a key, such as a nested struct that prints differently from every key. A Row
     * goes through struct classification, and any other value is stored as is, with a WrappedArray
     * replaced by its backing array.
     */
    private static ImmutableEntry convert(@NonNull String name, Object value, @NonNull DataType type) {
        if (value == null) {
            return ImmutableEntry.ofNull(name, toEntryType(type));
        }

        if (value instanceof Row) {
            return convert(name, (Row) value);
        }

        return ImmutableEntry.of(name, unwrapIfArray(value));
    }

    @SuppressWarnings({ "DefaultAnnotationParam" })
    private static EntryType<?> toEntryType(DataType type) {

        // Structs are labelled by mkString and other types by typeName, the same two forms used to
        // build the map keys.
        String typeLabel = typeLabel(type);
        // An unmapped label raises IllegalArgumentException naming the label.
        if (!typeMap.containsKey(typeLabel)) {
            throw new IllegalArgumentException("Error mapping Spark Type: " + typeLabel);
        }

        return typeMap.get(typeLabel);
    }

    private static String typeLabel(DataType type) {
        return type instanceof StructType ? ((StructType) type).mkString() : type.typeName();
    }

    private static ImmutableEntry convert(@NonNull String name, @NonNull Row row) {

        // The array check runs before the discrete-function check, so a struct carrying all four
        // names becomes an array entry. A struct with neither pair recurses through convert(Row)
        // and becomes nested ImmutableData.
        if (isArray(row)) {
            return ImmutableEntry.of(name, toArrayElements(row), toArrayDimensions(row));
        }

        if (isDiscreteArray(row)) {
            return ImmutableEntry.of(name, toDiscreteFunction(row));
        }

        return ImmutableEntry.of(name, convert(row));
    }

    private static boolean isArray(Row row) {
        String[] fieldNames = row.schema().fieldNames();
        // Only field names are checked, not their types.
        return ArrayUtils.contains(fieldNames, "elements") && ArrayUtils.contains(fieldNames, "dimensions");
    }

    private static boolean isDiscreteArray(Row row) {
        String[] fieldNames = row.schema().fieldNames();
        return ArrayUtils.contains(fieldNames, "xArray") && ArrayUtils.contains(fieldNames, "yArray");
    }

    private static Object toArrayElements(Row value) {

        Object elements = unwrapIfArray(value.getAs("elements"));

        // A Row[] means the elements are structs, which are read as discrete functions, giving a
        // DiscreteFunction[] paired with the same dimensions. Example: three {xArray, yArray} rows
        // with dimensions [3] yield three functions.
        if (elements instanceof Row[]) {
            return toDiscreteFunctionArray((Row[]) elements);
        }

        return elements;
    }

    private static int[] toArrayDimensions(Row value) {
        // toPrimitive(Object) turns a boxed Integer[] into int[]. A null dimensions field raises
        // IllegalArgumentException in unwrapIfArray before that point.
        return (int[]) ArrayUtils.toPrimitive((Object) unwrapIfArray(value.getAs("dimensions")));
    }

    private static DiscreteFunction toDiscreteFunction(Row value) {
        // Spark hands back boxed Double arrays once unwrapped; they are unboxed like the dimensions.
        double[] xArray = (double[]) ArrayUtils.toPrimitive((Object) unwrapIfArray(value.getAs("xArray")));
        double[] yArray = (double[]) ArrayUtils.toPrimitive((Object) unwrapIfArray(value.getAs("yArray")));

        return DataFactory.createDiscreteFunction(xArray, yArray);
    }

    private static DiscreteFunction[] toDiscreteFunctionArray(Row[] value) {
        // Each element row is converted on its own, and the original order is kept.
        return Arrays.stream(value).map(SparkRowToImmutableDataConverter::toDiscreteFunction)
                .toArray(DiscreteFunction[]::new);
    }

    @SuppressWarnings({ "unchecked" })
    private static <T> T unwrapIfArray(Object val) {

        // convert never passes null here because it handles null first. A null elements,
        // dimensions, xArray or yArray field, however, ends the whole conversion with this
        // exception.
        if (val == null) {
            throw new IllegalArgumentException("Illegal Array: null elements");
        }

        // Spark returns arrays as WrappedArray, and array() exposes the underlying Java array; any
        // other value passes through unchanged.
        return val instanceof WrappedArray ? (T) ((WrappedArray) val).array() : (T) val;
    }

    private SparkRowToImmutableDataConverter() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
