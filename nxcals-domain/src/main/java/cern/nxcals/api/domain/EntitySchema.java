/*
 * Holds one Avro record schema as JSON text along with its id; equality and hashing use only the
 * JSON, and Jackson builds instances through the Lombok builder.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import org.apache.avro.Schema;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * An Avro record schema (JSON) that entity data was written with.
 */
@Value
@Builder(builderClassName = "Builder")
@EqualsAndHashCode(of = "schemaJson")
@JsonDeserialize(builder = EntitySchema.Builder.class)
public class EntitySchema implements Identifiable {
    long id;
    @NonNull
    String schemaJson;

    @JsonIgnore
    public Schema getSchema() {
        // Parses the JSON anew on each call; the parsed form is left out of JSON output.
        return new Schema.Parser().parse(schemaJson);
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * Long.MIN_VALUE is the id whenever none is set.
         */
        private long id = Long.MIN_VALUE;
    }
}
