package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * A system of the service: its name and the Avro record definitions (JSON) of its entity, partition,
 * time and record version keys.
 */
@Value
@Builder(builderClassName = "Builder")
@EqualsAndHashCode(of = "name")
@JsonDeserialize(builder = SystemSpec.Builder.class)
public class SystemSpec implements Identifiable {
    /**
     * Ignored by equals and hashCode, which use only name, so specs with different ids or
     * definitions but one name compare equal.
     */
    long id;
    @NonNull
    String name;
    @NonNull
    String entityKeyDefinitions;
    @NonNull
    String partitionKeyDefinitions;
    @NonNull
    String timeKeyDefinitions;
    /**
     * The only definition that may be null.
     */
    String recordVersionKeyDefinitions;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * An id left unset stays Long.MIN_VALUE, so hasId is false.
         */
        private long id = Long.MIN_VALUE;
    }
}
