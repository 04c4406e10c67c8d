/*
 * Part of the metadata service stand-in written for this project: the storage of the published records, a local
 * folder (setting metadata.storage.dir, default <tmpdir>/nxcals-storage) read by Spark through Hadoop's file:
 * system. Records of one system, partition and schema lie as Avro files in hdfs/<system>/<partition>/<schema>
 * (the HDFS part) and in hbase/nxcals/<system>_<partition>_<schema> (a table of the HBase stand-in, whose
 * hbase.rootdir is the hbase folder).
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.utils.ConfigHolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

public final class Storage {
    public static final String DIR_KEY = "metadata.storage.dir";
    static final String HBASE_NAMESPACE = "nxcals";

    private final Path root;

    private Storage(Path root) {
        this.root = root.toAbsolutePath();
    }

    /** The storage in the folder set under DIR_KEY. */
    public static Storage configured() {
        return new Storage(Path.of(ConfigHolder.getProperty(DIR_KEY,
                Path.of(System.getProperty("java.io.tmpdir"), "nxcals-storage").toString())));
    }

    /** The folder to set as hbase.rootdir for the HBase stand-in. */
    public Path getHbaseRoot() {
        return root.resolve("hbase");
    }

    /** Where the data of the history lies. */
    Resource resourceOf(EntityHistory history) {
        long system = history.getEntity().getSystemSpec().getId();
        long partition = history.getPartition().getId();
        long schema = history.getEntitySchema().getId();
        return Resource.builder().hbaseNamespace(HBASE_NAMESPACE).hbaseTableName(table(system, partition, schema))
                .hdfsPath(hdfsDir(system, partition, schema).resolve("*.avro").toUri()).build();
    }

    /**
     * Adds records (of one system, partition and schema, read from their system fields) as a new file to the HDFS
     * part and to the table.
     */
    public void write(Schema schema, List<GenericRecord> records) {
        GenericRecord first = records.get(0);
        long system = (Long) first.get(Schemas.SYSTEM_ID.getFieldName());
        long partition = (Long) first.get(Schemas.PARTITION_ID.getFieldName());
        long schemaId = (Long) first.get(Schemas.SCHEMA_ID.getFieldName());
        write(hdfsDir(system, partition, schemaId), schema, records);
        write(getHbaseRoot().resolve(HBASE_NAMESPACE).resolve(table(system, partition, schemaId)), schema, records);
    }

    private Path hdfsDir(long system, long partition, long schema) {
        return root.resolve("hdfs").resolve(system + "/" + partition + "/" + schema);
    }

    private static String table(long system, long partition, long schema) {
        return system + "_" + partition + "_" + schema;
    }

    /** Written under a hidden name, then renamed, so readers never see a partial file. */
    private static void write(Path dir, Schema schema, List<GenericRecord> records) {
        String name = UUID.randomUUID().toString();
        try {
            Files.createDirectories(dir);
            Path hidden = dir.resolve("." + name + ".tmp");
            try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
                writer.create(schema, hidden.toFile());
                for (GenericRecord record : records) {
                    writer.append(record);
                }
            }
            Files.move(hidden, dir.resolve(name + ".avro"), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write records into " + dir, e);
        }
    }
}
