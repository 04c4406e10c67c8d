/*
 * Records one change to an entity as old and new pairs of key values, partition id, system id and
 * lock stamp, with the creation time and operation type. Lombok @Data supplies getters, equals and
 * hashCode over every field, including id. Setters exist for every field except the final id.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

/**
 * Change log entry of an Entity.
 */
@Builder(toBuilder = true, builderClassName = "Builder")
@Data
@JsonDeserialize(builder = EntityChangelog.Builder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class EntityChangelog implements Identifiable {

    private final long id;
    @Setter
    private long entityId;
    @Setter
    private Map<String, Object> oldKeyValues;
    @Setter
    private Map<String, Object> newKeyValues;
    @Setter
    private Long oldPartitionId;
    @Setter
    private Long newPartitionId;
    @Setter
    private Long oldSystemId;
    @Setter
    private Long newSystemId;
    @Setter
    private Instant newLockedUntilStamp;
    @Setter
    private Instant oldLockedUntilStamp;
    @Setter
    private Instant createTimeUtc;
    @Setter
    private OperationType opType;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * Stays Long.MIN_VALUE unless set through the private setter or copied by toBuilder.
         */
        private long id = Long.MIN_VALUE;

        private Builder id(long id) {
            this.id = id;
            return this;
        }
    }

}
