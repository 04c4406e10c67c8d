/*
 * Holds one entity as an immutable value that is built through its builder and read back by
 * Jackson through the same builder. The builder's id and recVersion setters are private, so public
 * builder callers cannot set them; id defaults to Long.MIN_VALUE, and toBuilder copies both from
 * an existing entity.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Builder(toBuilder = true, builderClassName = "Builder")
@JsonDeserialize(builder = Entity.Builder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Entity implements Identifiable {
    private final long id;

    /**
     * Equality and hashing use only these key values and the system spec, so entities with
     * different ids, partitions or histories still compare equal.
     */
    @NonNull
    @EqualsAndHashCode.Include
    private final Map<String, Object> entityKeyValues;

    @NonNull
    @EqualsAndHashCode.Include
    private final SystemSpec systemSpec;

    @NonNull
    private final Partition partition;

    private final SortedSet<EntityHistory> entityHistory;

    private final Instant lockedUntilStamp;

    private final long recVersion;

    /**
     * Returns an empty set when no history was given, otherwise a read-only view, so callers
     * cannot change the stored set.
     */
    public SortedSet<EntityHistory> getEntityHistory() {
        if (entityHistory == null) {
            return Collections.emptySortedSet();
        }
        return Collections.unmodifiableSortedSet(entityHistory);
    }

    //We store entity history sorted in reverse order - first start time is the last one
    @JsonIgnore
    public EntityHistory getFirstEntityHistory() {
        // EntityHistory sorts newest start time first, so last() is the oldest entry; this needs a
        // non-null, non-empty history.
        return entityHistory.last();
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private long id = Long.MIN_VALUE;
        private long recVersion;

        private Builder id(long id) {
            this.id = id;
            return this;
        }

        private Builder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        /**
         * Clears any lock stamp copied in through toBuilder, so the built entity has a null
         * lockedUntilStamp.
         */
        public Builder unlock() {
            lockedUntilStamp = null;
            return this;
        }
    }
}
