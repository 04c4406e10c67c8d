/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * one named, typed and immutable value of an ImmutableData. A value is a scalar (Boolean, Byte,
 * Short, Integer, Long, Float, Double, String), a nested ImmutableData, a DiscreteFunction, or an
 * array of these (except ImmutableData) with its dimensions; it may also be null, with a given type.
 */
package cern.cmw.datax;

import cern.cmw.data.DiscreteFunction;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;

public final class ImmutableEntry {
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(boolean.class, Boolean.class, byte.class,
            Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class, float.class,
            Float.class, double.class, Double.class);

    private final String name;
    private final EntryType<?> type;
    private final Object value;
    private final int[] dims;

    private ImmutableEntry(String name, EntryType<?> type, Object value, int[] dims) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.dims = dims;
    }

    /**
     * The type follows the value's class. An array is copied (a primitive one into its wrapper
     * array, an Object[] into an array of its elements' one class) and gets one dimension, its
     * length.
     */
    public static ImmutableEntry of(@NonNull String name, @NonNull Object value) {
        Object stored = copyOf(value);
        int[] dims = stored.getClass().isArray() ? new int[] { Array.getLength(stored) } : null;
        return new ImmutableEntry(name, EntryType.forValueClass(stored.getClass()), stored, dims);
    }

    /**
     * A multi-dimensional array given flat: the product of the dimensions must be its length.
     */
    public static ImmutableEntry of(@NonNull String name, @NonNull Object elements, @NonNull int[] dims) {
        if (!elements.getClass().isArray()) {
            throw new IllegalArgumentException("Entry " + name + ": dimensions given for a value that is no array");
        }
        Object stored = copyOf(elements);
        long size = 1;
        for (int dim : dims) {
            if (dim < 0) {
                throw new IllegalArgumentException("Entry " + name + ": negative dimension in " + Arrays.toString(dims));
            }
            size *= dim;
        }
        if (size != Array.getLength(stored)) {
            throw new IllegalArgumentException("Entry " + name + ": dimensions " + Arrays.toString(dims)
                    + " do not fit " + Array.getLength(stored) + " elements");
        }
        return new ImmutableEntry(name, EntryType.forValueClass(stored.getClass()), stored, dims.clone());
    }

    public static ImmutableEntry ofNull(@NonNull String name, @NonNull EntryType<?> type) {
        return new ImmutableEntry(name, type, null, null);
    }

    public String getName() {
        return name;
    }

    public EntryType<?> getType() {
        return type;
    }

    /**
     * The value (a copy for arrays), or null for a null entry; fails if the entry has another type.
     */
    public <T> T getAs(@NonNull EntryType<T> requested) {
        if (requested != type) {
            throw new IllegalArgumentException("Entry " + name + " is of type " + type + ", not " + requested);
        }
        Object result = value != null && value.getClass().isArray() ? ((Object[]) value).clone() : value;
        return requested.getValueClass().cast(result);
    }

    /**
     * The dimensions of an array value (a copy), null for a scalar or null value.
     */
    public int[] getDims() {
        return dims == null ? null : dims.clone();
    }

    private static Object copyOf(Object value) {
        Class<?> valueClass = value.getClass();
        if (!valueClass.isArray()) {
            return value;
        }
        Class<?> component = valueClass.getComponentType();
        int length = Array.getLength(value);
        if (component.isPrimitive()) {
            component = WRAPPERS.get(component);
            if (component == null) {
                throw new IllegalArgumentException("No entry type for values of " + valueClass.getName());
            }
        } else if (component == Object.class) {
            component = elementClassOf((Object[]) value);
        }
        Object copy = Array.newInstance(component, length);
        for (int i = 0; i < length; i++) {
            Array.set(copy, i, Array.get(value, i));
        }
        return copy;
    }

    /**
     * The one class of the non-null elements of an Object[]; it cannot be told for an array of
     * nulls only.
     */
    private static Class<?> elementClassOf(Object[] values) {
        Class<?> found = null;
        for (Object element : values) {
            if (element == null) {
                continue;
            }
            if (found != null && found != element.getClass()) {
                throw new IllegalArgumentException("An array holds both " + found.getName() + " and "
                        + element.getClass().getName() + " values");
            }
            found = element.getClass();
        }
        if (found == null) {
            throw new IllegalArgumentException("The element type of an Object[] of " + values.length
                    + " null or no elements cannot be told");
        }
        return found;
    }

    /**
     * Arrays show at most maxElements elements each.
     */
    String toString(int maxElements) {
        String text = name + "=" + format(value, maxElements);
        return dims != null && dims.length > 1 ? text + " dims=" + Arrays.toString(dims) : text;
    }

    private static String format(Object value, int maxElements) {
        if (value instanceof ImmutableData) {
            return ((ImmutableData) value).toString(maxElements);
        }
        if (value instanceof DiscreteFunction) {
            DiscreteFunction function = (DiscreteFunction) value;
            return "DiscreteFunction(x=" + format(function.getXArray(), maxElements) + ", y="
                    + format(function.getYArray(), maxElements) + ")";
        }
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        int length = Array.getLength(value);
        String shown = IntStream.range(0, Math.min(length, maxElements))
                .mapToObj(i -> format(Array.get(value, i), maxElements)).collect(Collectors.joining(", "));
        return "[" + shown + (length > maxElements ? ", ... (" + length + " elements)]" : "]");
    }

    @Override
    public String toString() {
        return toString(Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImmutableEntry)) {
            return false;
        }
        ImmutableEntry entry = (ImmutableEntry) other;
        return name.equals(entry.name) && type == entry.type && Objects.deepEquals(value, entry.value)
                && Arrays.equals(dims, entry.dims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, Arrays.deepHashCode(new Object[] { value }), Arrays.hashCode(dims));
    }
}
