/*
 * Checks how SparkRowToImmutableDataConverter maps Spark rows to ImmutableData, taking each row
 * from a one-row SQL select on the shared local session. Structs of elements and dimensions become
 * typed arrays, structs of xArray and yArray become discrete functions, and other non-null structs
 * nest as data. Nulls keep their column's type, while a null struct of no known shape or an array
 * struct with null elements is rejected.
 */
package cern.nxcals.api.extraction.data.converter;

import cern.cmw.data.DiscreteFunction;
import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.extraction.data.LocalSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SparkRowToImmutableDataConverterTest {

    /**
     * Prefixes select to the given expressions and returns the single row, whose field names are
     * the expression aliases.
     */
    private static Row row(String select) {
        return LocalSpark.SESSION.sql("select " + select).collectAsList().get(0);
    }

    @Test
    void convertsScalarsArraysFunctionsAndNestedStructs() {
        ImmutableData data = SparkRowToImmutableDataConverter.convert(row("cast(1 as tinyint) b, 2L l, 'x' s, "
                + "named_struct('elements', array(1.0d, 2.0d, 3.0d, 4.0d), 'dimensions', array(2, 2)) arr, "
                + "named_struct('xArray', array(1.0d), 'yArray', array(2.0d)) fn, "
                + "named_struct('elements', array(named_struct('xArray', array(3.0d), 'yArray', array(4.0d))), "
                + "'dimensions', array(1)) fns, named_struct('inner', named_struct('i', 5)) nested"));

        // tinyint maps to INT8 and the 2L literal to a long read as INT64.
        assertThat(data.getEntry("b").getAs(EntryType.INT8)).isEqualTo((byte) 1);
        assertThat(data.getEntry("l").getAs(EntryType.INT64)).isEqualTo(2L);
        assertThat(data.getEntry("s").getAs(EntryType.STRING)).isEqualTo("x");
        // The elements come back flat and in order, with the 2 by 2 shape kept apart as
        // dimensions.
        assertThat(data.getEntry("arr").getAs(EntryType.DOUBLE_WRAPPER_ARRAY)).containsExactly(1.0, 2.0, 3.0, 4.0);
        assertThat(data.getEntry("arr").getDims()).containsExactly(2, 2);
        DiscreteFunction fn = data.getEntry("fn").getAs(EntryType.DISCRETE_FUNCTION);
        assertThat(fn.getXArray()).containsExactly(1.0);
        assertThat(fn.getYArray()).containsExactly(2.0);
        // An array of function structs held in elements becomes an array of discrete functions.
        assertThat(data.getEntry("fns").getAs(EntryType.DISCRETE_FUNCTION_ARRAY)[0].getYArray()).containsExactly(4.0);
        ImmutableData inner = data.getEntry("nested").getAs(EntryType.DATA).getEntry("inner").getAs(EntryType.DATA);
        assertThat(inner.getEntry("i").getAs(EntryType.INT32)).isEqualTo(5);
    }

    @Test
    void typesNullsByTheirDeclaredTypeAndRejectsUnknownStructs() {
        ImmutableData data = SparkRowToImmutableDataConverter.convert(row("cast(null as double) d, "
                + "cast(null as struct<elements:array<int>, dimensions:array<int>>) arr"));

        // A typed null keeps its column's type: the null double is a DOUBLE entry with a null
        // value, and the null struct of int arrays is an INT32 wrapper array.
        assertThat(data.getEntry("d").getType()).isEqualTo(EntryType.DOUBLE);
        assertThat(data.getEntry("d").getAs(EntryType.DOUBLE)).isNull();
        assertThat(data.getEntry("arr").getType()).isEqualTo(EntryType.INT32_WRAPPER_ARRAY);
        // A null struct of no known shape cannot be given a type, so conversion fails.
        assertThatThrownBy(() -> SparkRowToImmutableDataConverter.convert(row("cast(null as struct<a:int>) x")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("Error mapping Spark Type");
        // Null elements are rejected even when dimensions are given.
        assertThatThrownBy(() -> SparkRowToImmutableDataConverter.convert(
                row("named_struct('elements', cast(null as array<int>), 'dimensions', array(0)) x")))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Illegal Array: null elements");
    }
}
