package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Comparator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

//Describes that in time window defined by validity particular entity matched the schema and was stored in particular partition
@Getter
@Builder(toBuilder = true, builderClassName = "Builder")
@JsonDeserialize(builder = EntityHistory.Builder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
public class EntityHistory implements Comparable<EntityHistory>, Identifiable {
    /**
     * The id is left out of equality, so two histories with the same schema, partition, validity
     * and entity are equal.
     */
    @EqualsAndHashCode.Exclude
    private final long id;

    @NonNull
    private final EntitySchema entitySchema;

    @NonNull
    private final Partition partition;

    @NonNull
    private final TimeWindow validity;

    @NonNull
    private final Entity entity;

    /**
     * Orders by descending start time, so a start of 200 sorts before 100; histories with the same
     * start compare as 0 and collapse in a sorted set.
     */
    @Override
    public int compareTo(EntityHistory o) {
        //Sort is so that the newest entity history is the first one
        return Comparator.<Long>reverseOrder().compare(validity.getStartTimeNanos(), o.validity.getStartTimeNanos());
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * Long.MIN_VALUE marks an unassigned id, and only the builder itself can set it.
         */
        private long id = Long.MIN_VALUE;

        private Builder id(long id) {
            this.id = id;
            return this;
        }
    }
}
