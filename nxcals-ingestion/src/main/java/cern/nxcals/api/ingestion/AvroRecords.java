/*
 * Turns a record's ImmutableData into an Avro schema and a GenericRecord that fits it. schemaOf
 * declares the system fields and then walks the entries, with typeOf choosing each field's type by
 * recursion. recordOf then walks that schema's fields and fills each from the entry of the same
 * name through valueOf and toAvro, so the data must have the shape the schema was made from.
 * nullable and nonNull add and strip the null unions around generated fields.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.data.DiscreteFunction;
import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static cern.cmw.datax.EntryType.*;

/**
 * The Avro form of records. A record's schema holds the system fields, then its entries by name: the
 * fields that the system's keys define keep their definitions, the others may be null and take the
 * entry's type. Byte and short values become ints; an array becomes a record of its elements and
 * dimensions, a discrete function a record of its x and y arrays, nested data a record of its
 * entries; these are the shapes that the extraction reads back.
 */
final class AvroRecords {
    private static final String NAMESPACE = "cern.nxcals";
    /**
     * Byte and short map to Avro int because Avro has no smaller integer; toAvro widens those
     * values to match.
     */
    private static final Map<EntryType<?>, Schema.Type> SCALARS = Map.of(BOOL, Schema.Type.BOOLEAN,
            INT8, Schema.Type.INT, INT16, Schema.Type.INT, INT32, Schema.Type.INT, INT64, Schema.Type.LONG,
            FLOAT, Schema.Type.FLOAT, DOUBLE, Schema.Type.DOUBLE, STRING, Schema.Type.STRING);
    /**
     * Gives each array type its element type, so typeOf can build the element schema by recursion.
     */
    private static final Map<EntryType<?>, EntryType<?>> ARRAYS = Map.of(BOOL_WRAPPER_ARRAY, BOOL,
            INT8_WRAPPER_ARRAY, INT8, INT16_WRAPPER_ARRAY, INT16, INT32_WRAPPER_ARRAY, INT32,
            INT64_WRAPPER_ARRAY, INT64, FLOAT_WRAPPER_ARRAY, FLOAT, DOUBLE_WRAPPER_ARRAY, DOUBLE,
            STRING_ARRAY, STRING, DISCRETE_FUNCTION_ARRAY, DISCRETE_FUNCTION);

    private AvroRecords() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static Schema schemaOf(ImmutableData data, Map<String, Schema> definedFields) {
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("data").namespace(NAMESPACE).fields();
        // System fields come first, in Schemas order, with no null branch, so a record cannot be
        // encoded until all of them are set.
        for (Schemas field : Schemas.values()) {
            fields.name(field.getFieldName()).type(field.getSchema()).noDefault();
        }
        return addFields(fields, data, NAMESPACE + ".data", definedFields);
    }

    /**
     * The record with the given schema (made by schemaOf) and the system fields of the record data.
     */
    static GenericRecord recordOf(RecordData recordData, Schema schema) {
        GenericRecord record = recordOf(recordData.getData(), schema);
        // Set after the data's entries are copied, so these values win over any entry of the same
        // name.
        record.put(Schemas.SYSTEM_ID.getFieldName(), recordData.getSystemId());
        record.put(Schemas.ENTITY_ID.getFieldName(), recordData.getEntityId());
        record.put(Schemas.PARTITION_ID.getFieldName(), recordData.getPartitionId());
        record.put(Schemas.SCHEMA_ID.getFieldName(), recordData.getSchemaId());
        record.put(Schemas.TIMESTAMP.getFieldName(), recordData.getTimestamp());
        return record;
    }

    /**
     * The entry's value in the Avro form of the given (field) schema.
     */
    static Object valueOf(ImmutableEntry entry, Schema schema) {
        Object value = entry.getAs(entry.getType());
        if (!(value instanceof Object[])) {
            return toAvro(value, schema);
        }
        // Both the field and its elements field may be null unions, so nonNull is applied to each
        // before the item type is taken.
        Schema array = nonNull(schema);
        Schema items = nonNull(array.getField("elements").schema()).getElementType();
        List<Object> elements = Arrays.stream((Object[]) value).map(element -> toAvro(element, items))
                .collect(Collectors.toList());
        // Fills elements and then dimensions by position, in the order typeOf declares them; dims
        // {2, 3} become the list [2, 3].
        return record(array, elements, Ints.asList(entry.getDims()));
    }

    private static Schema addFields(SchemaBuilder.FieldAssembler<Schema> fields, ImmutableData data, String path,
            Map<String, Schema> definedFields) {
        // Entries named as system fields are skipped because schemaOf has already declared them.
        // Sorting by name gives data with the same entries in another order the same schema. A
        // key-defined field keeps its given schema, with no null branch added.
        data.getEntries().stream().filter(entry -> !SystemFields.isSystemField(entry.getName()))
                .sorted(Comparator.comparing(ImmutableEntry::getName))
                .forEach(entry -> fields.name(entry.getName()).type(definedFields.containsKey(entry.getName())
                        ? definedFields.get(entry.getName())
                        : nullable(typeOf(entry.getType(), entry.getAs(entry.getType()), path, entry.getName())))
                        .noDefault());
        return fields.endRecord();
    }

    /**
     * A nested record is named by its path in the record, so no two of them share a name.
     */
    private static Schema typeOf(EntryType<?> type, Object value, String path, String name) {
        // Scalars need no value, which lets the array branch call this with null.
        if (SCALARS.containsKey(type)) {
            return Schema.create(SCALARS.get(type));
        }
        if (type == DISCRETE_FUNCTION) {
            Schema doubles = nullable(Schema.createArray(nullable(Schema.create(Schema.Type.DOUBLE))));
            return SchemaBuilder.record("discrete_function").namespace(NAMESPACE).fields()
                    .name("xArray").type(doubles).noDefault().name("yArray").type(doubles).noDefault().endRecord();
        }
        if (ARRAYS.containsKey(type)) {
            Schema elements = typeOf(ARRAYS.get(type), null, path, name);
            // Elements come from a null value, which every element type in ARRAYS allows, since
            // each is a scalar or a discrete function.
            return SchemaBuilder.record(type.toString().toLowerCase()).namespace(NAMESPACE).fields()
                    .name("elements").type(nullable(Schema.createArray(nullable(elements)))).noDefault()
                    .name("dimensions").type(nullable(Schema.createArray(nullable(Schema.create(Schema.Type.INT)))))
                    .noDefault().endRecord();
        }
        // Any other type is taken as nested data, whose fields come only from its value.
        if (value == null) {
            throw new IllegalRecordRuntimeException("Entry " + name + " holds null nested data, whose fields are unknown");
        }
        // Field x of the top record becomes cern.nxcals.data.x, and its children use that as their
        // path. Key definitions apply only at the top, so every nested field is nullable.
        return addFields(SchemaBuilder.record(name).namespace(path).fields(), (ImmutableData) value, path + "." + name,
                Map.of());
    }

    private static GenericRecord recordOf(ImmutableData data, Schema schema) {
        GenericRecord record = new GenericData.Record(schema);
        for (Schema.Field field : schema.getFields()) {
            // A field with no entry, such as a system field, stays null here.
            ImmutableEntry entry = data.getEntry(field.name());
            if (entry != null) {
                record.put(field.pos(), valueOf(entry, field.schema()));
            }
        }
        return record;
    }

    private static Object toAvro(Object value, Schema schema) {
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).intValue();
        }
        // Record values need the record branch of a nullable field, so nonNull strips the null
        // first.
        if (value instanceof ImmutableData) {
            return recordOf((ImmutableData) value, nonNull(schema));
        }
        if (value instanceof DiscreteFunction) {
            DiscreteFunction function = (DiscreteFunction) value;
            return record(nonNull(schema), Doubles.asList(function.getXArray()), Doubles.asList(function.getYArray()));
        }
        // Any other value goes in unchanged, so its Java type must already fit the field.
        return value;
    }

    /**
     * Values go in by position, so they must follow the schema's field order.
     */
    private static GenericRecord record(Schema schema, Object... values) {
        GenericRecord record = new GenericData.Record(schema);
        for (int i = 0; i < values.length; i++) {
            record.put(i, values[i]);
        }
        return record;
    }

    private static Schema nullable(Schema schema) {
        return Schema.createUnion(List.of(Schema.create(Schema.Type.NULL), schema));
    }

    private static Schema nonNull(Schema schema) {
        // A schema that is not a union is returned as is, and so is a union with no non-null
        // branch.
        return schema.getType() != Schema.Type.UNION ? schema : schema.getTypes().stream()
                .filter(type -> type.getType() != Schema.Type.NULL).findFirst().orElse(schema);
    }
}
