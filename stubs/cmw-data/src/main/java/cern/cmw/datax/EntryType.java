/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * the type of an entry's value, named by the Java class the entry holds. Arrays are held as
 * arrays of the wrapper classes (primitive arrays are boxed when an entry is made).
 */
package cern.cmw.datax;

import cern.cmw.data.DiscreteFunction;

import java.util.List;

public final class EntryType<T> {
    public static final EntryType<Boolean> BOOL = new EntryType<>("BOOL", Boolean.class);
    public static final EntryType<Byte> INT8 = new EntryType<>("INT8", Byte.class);
    public static final EntryType<Short> INT16 = new EntryType<>("INT16", Short.class);
    public static final EntryType<Integer> INT32 = new EntryType<>("INT32", Integer.class);
    public static final EntryType<Long> INT64 = new EntryType<>("INT64", Long.class);
    public static final EntryType<Float> FLOAT = new EntryType<>("FLOAT", Float.class);
    public static final EntryType<Double> DOUBLE = new EntryType<>("DOUBLE", Double.class);
    public static final EntryType<String> STRING = new EntryType<>("STRING", String.class);
    public static final EntryType<Boolean[]> BOOL_WRAPPER_ARRAY =
            new EntryType<>("BOOL_WRAPPER_ARRAY", Boolean[].class);
    public static final EntryType<Byte[]> INT8_WRAPPER_ARRAY = new EntryType<>("INT8_WRAPPER_ARRAY", Byte[].class);
    public static final EntryType<Short[]> INT16_WRAPPER_ARRAY =
            new EntryType<>("INT16_WRAPPER_ARRAY", Short[].class);
    public static final EntryType<Integer[]> INT32_WRAPPER_ARRAY =
            new EntryType<>("INT32_WRAPPER_ARRAY", Integer[].class);
    public static final EntryType<Long[]> INT64_WRAPPER_ARRAY = new EntryType<>("INT64_WRAPPER_ARRAY", Long[].class);
    public static final EntryType<Float[]> FLOAT_WRAPPER_ARRAY =
            new EntryType<>("FLOAT_WRAPPER_ARRAY", Float[].class);
    public static final EntryType<Double[]> DOUBLE_WRAPPER_ARRAY =
            new EntryType<>("DOUBLE_WRAPPER_ARRAY", Double[].class);
    public static final EntryType<String[]> STRING_ARRAY = new EntryType<>("STRING_ARRAY", String[].class);
    public static final EntryType<DiscreteFunction> DISCRETE_FUNCTION =
            new EntryType<>("DISCRETE_FUNCTION", DiscreteFunction.class);
    public static final EntryType<DiscreteFunction[]> DISCRETE_FUNCTION_ARRAY =
            new EntryType<>("DISCRETE_FUNCTION_ARRAY", DiscreteFunction[].class);
    public static final EntryType<ImmutableData> DATA = new EntryType<>("DATA", ImmutableData.class);

    private static final List<EntryType<?>> ALL = List.of(BOOL, INT8, INT16, INT32, INT64, FLOAT, DOUBLE, STRING,
            BOOL_WRAPPER_ARRAY, INT8_WRAPPER_ARRAY, INT16_WRAPPER_ARRAY, INT32_WRAPPER_ARRAY, INT64_WRAPPER_ARRAY,
            FLOAT_WRAPPER_ARRAY, DOUBLE_WRAPPER_ARRAY, STRING_ARRAY, DISCRETE_FUNCTION, DISCRETE_FUNCTION_ARRAY,
            DATA);

    private final String name;
    private final Class<T> valueClass;

    private EntryType(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /**
     * The type whose value class is exactly the given one; fails for any other class.
     */
    static EntryType<?> forValueClass(Class<?> valueClass) {
        return ALL.stream().filter(type -> type.valueClass == valueClass).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entry type for values of " + valueClass.getName()));
    }

    Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public String toString() {
        return name;
    }
}
