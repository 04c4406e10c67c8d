package cern.nxcals.common.avro;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * How a published record travels through Kafka, written by the publishers and read back by the
 * service. The topic and the broker address are the settings below (read through ConfigHolder).
 * The message key is the entity id (Kafka's LongSerializer). The message value is the id of the
 * record's entity schema (8 bytes, big-endian) followed by the record in Avro binary encoding with
 * that schema, which holds the system fields of Schemas besides the record's own fields.
 */
public final class RecordCodec {
    public static final String BOOTSTRAP_SERVERS_KEY = "kafka.bootstrap.servers";
    public static final String BOOTSTRAP_SERVERS_DEFAULT = "localhost:9092";
    public static final String TOPIC_KEY = "kafka.topic";
    public static final String TOPIC_DEFAULT = "nxcals-records";

    private RecordCodec() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static byte[] encode(long schemaId, GenericRecord record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteBuffer is big-endian by default, which gives the 8-byte prefix that schemaIdOf
        // reads.
        out.writeBytes(ByteBuffer.allocate(Long.BYTES).putLong(schemaId).array());
        // The direct encoder does not buffer, so the bytes are already in out when toByteArray
        // runs and no flush is needed.
        BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
        try {
            new GenericDatumWriter<GenericRecord>(record.getSchema()).write(record, encoder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static long schemaIdOf(byte[] value) {
        // Reads only the first 8 bytes. A value shorter than that throws BufferUnderflowException.
        return ByteBuffer.wrap(value).getLong();
    }

    /**
     * Reads the record of a message value with the entity schema of the id that the value starts with.
     */
    public static GenericRecord decode(byte[] value, Schema schema) {
        try {
            // Skips the 8-byte prefix, so a 20-byte value decodes 12 bytes. Avro binary carries no
            // schema, so the schema passed here must match the one used to write the record.
            return new GenericDatumReader<GenericRecord>(schema).read(null,
                    DecoderFactory.get().binaryDecoder(value, Long.BYTES, value.length - Long.BYTES, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
