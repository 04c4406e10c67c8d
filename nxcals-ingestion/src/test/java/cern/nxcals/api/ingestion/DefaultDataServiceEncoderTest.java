/*
 * Checks DefaultDataServiceEncoder against TestData.SYSTEM: key order, time reading, refusal of
 * bad keys and the schema it builds. The last test then sends a record through KafkaDataSink into
 * a MockProducer and decodes the bytes with RecordCodec and the very schema the encoder produced,
 * so encoding and schema are checked together.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.data.DataFactory;
import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.avro.RecordCodec;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static cern.nxcals.api.ingestion.TestData.record;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DefaultDataServiceEncoderTest {
    private final DefaultDataServiceEncoder encoder = new DefaultDataServiceEncoder(TestData.SYSTEM);

    @Test
    void readsKeyValuesInDefinitionOrderAndTheTimestamp() {
        ImmutableData data = record("BPM.1", 42L).build();

        // containsExactly also checks order: device before property, as in the entity key
        // definition.
        assertThat(encoder.encodeEntityKeyValues(data).getKeyValues())
                .containsExactly(Map.entry("device", "BPM.1"), Map.entry("property", "Acquisition"));
        assertThat(encoder.encodePartitionKeyValues(data).getKeyValues()).containsExactly(Map.entry("class", "BPM"));
        assertThat(encoder.encodeTimeKeyValues(data)).isEqualTo(42L);
        // A record without a timestamp yields null rather than an exception.
        assertThat(encoder.encodeTimeKeyValues(record("BPM.1", null).build())).isNull();
    }

    @Test
    void refusesKeysThatAreMissingNullOrOfAnotherType() {
        // Three ways to break the string key device: missing, an explicit typed null, and an int;
        // each fails validate and the message names device.
        ImmutableData missing = ImmutableData.builder().add("property", "Acquisition").build();
        ImmutableData nullKey = ImmutableData.builder().add(ImmutableEntry.ofNull("device", EntryType.STRING))
                .add("property", "Acquisition").build();
        ImmutableData intKey = ImmutableData.builder().add("device", 7).add("property", "Acquisition").build();

        for (ImmutableData data : List.of(missing, nullKey, intKey)) {
            assertThatThrownBy(() -> encoder.encodeEntityKeyValues(data))
                    .isInstanceOf(IllegalRecordRuntimeException.class).hasMessageContaining("device");
        }
        // Time is not validated like the keys; getAs(INT64) on a string throws
        // IllegalArgumentException instead of IllegalRecordRuntimeException.
        assertThatThrownBy(() -> encoder.encodeTimeKeyValues(ImmutableData.builder().add("timestamp", "now").build()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void schemaHasSystemFieldsDefinedKeysAndNullableEntriesAndCarriesTheRecordThroughKafka() {
        // Adds the system entity id field, a 2x2 int multi-array, a discrete function, nested data
        // and a typed null, covering each kind of entry the schema must describe.
        ImmutableData data = record("BPM.1", 42L).add(SystemFields.NXC_ENTITY_ID.getValue(), 3L)
                .add(ImmutableEntry.of("samples", new int[] { 1, 2, 3, 4 }, new int[] { 2, 2 }))
                .add("function", DataFactory.createDiscreteFunction(new double[] { 1 }, new double[] { 2 }))
                .add("nested", ImmutableData.builder().add("small", (byte) 5).build())
                .add(ImmutableEntry.ofNull("nothing", EntryType.STRING)).build();
        String json = encoder.encodeRecordFieldDefinitions(data);
        Schema schema = new Schema.Parser().parse(json);

        // The test expects the five system fields first, then the record's fields sorted by name,
        // whatever their order in the record.
        assertThat(schema.getFields()).extracting(Schema.Field::name).containsExactly(
                "__nxcals_system_id__", "__nxcals_entity_id__", "__nxcals_partition_id__", "__nxcals_schema_id__",
                "__nxcals_timestamp__", "class", "device", "function", "nested", "nothing", "property", "samples",
                "timestamp", "value");
        // device is a defined key and keeps its non-null STRING schema; value is not defined, so
        // it becomes a nullable union.
        assertThat(schema.getField("device").schema().getType()).isEqualTo(Schema.Type.STRING);
        assertThat(schema.getField("value").schema().getType()).isEqualTo(Schema.Type.UNION);
        // Swapping two entries gives the same schema text, so the schema does not depend on entry
        // order.
        assertThat(encoder.encodeRecordFieldDefinitions(ImmutableData.builder().add(data.getEntries().get(3))
                .add(data.getEntries().get(0)).build())).isEqualTo(encoder.encodeRecordFieldDefinitions(
                ImmutableData.builder().add(data.getEntries().get(0)).add(data.getEntries().get(3)).build()));

        MockProducer<Long, byte[]> producer = new MockProducer<>(true, new LongSerializer(), new ByteArraySerializer());
        AtomicReference<Result> result = new AtomicReference<>();
        // The entity built from id 7 and the schema text carries the schema and partition ids
        // checked below.
        new KafkaDataSink(producer, "topic").send(new RecordData(TestData.entity(7, json), data, 42L),
                (sent, exception) -> result.set(sent));

        byte[] value = producer.history().get(0).value();
        GenericRecord read = RecordCodec.decode(value, schema);
        assertThat(result.get()).isNotNull();
        // KafkaDataSink uses the entity id as the Kafka key.
        assertThat(producer.history().get(0).key()).isEqualTo(7L);
        // RecordCodec puts the schema id at the front of the encoded bytes, where schemaIdOf reads
        // it back.
        assertThat(RecordCodec.schemaIdOf(value)).isEqualTo(70L);
        assertThat(read.get(Schemas.ENTITY_ID.getFieldName())).isEqualTo(7L);
        assertThat(read.get(Schemas.PARTITION_ID.getFieldName())).isEqualTo(107L);
        assertThat(read.get(Schemas.TIMESTAMP.getFieldName())).isEqualTo(42L);
        assertThat(read.get("device").toString()).isEqualTo("BPM.1");
        // The typed null entry decodes as a plain null.
        assertThat(read.get("nothing")).isNull();
        // The multi-array decodes as a record with flattened elements (1 to 4) and dimensions (2,
        // 2); the function keeps its y values in yArray.
        assertThat((List<Object>) ((GenericRecord) read.get("samples")).get("elements")).containsExactly(1, 2, 3, 4);
        assertThat((List<Object>) ((GenericRecord) read.get("samples")).get("dimensions")).containsExactly(2, 2);
        assertThat((List<Object>) ((GenericRecord) read.get("function")).get("yArray")).containsExactly(2.0);
        // The byte 5 comes back as the int 5.
        assertThat(((GenericRecord) read.get("nested")).get("small")).isEqualTo(5);
    }
}
