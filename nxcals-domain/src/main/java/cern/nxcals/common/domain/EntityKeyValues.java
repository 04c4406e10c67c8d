package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * The keys that select one entity (or, with wildcards, several) in a data query.
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = EntityKeyValues.Builder.class)
public class EntityKeyValues {
    /**
     * Never null once built. It is an empty list when no key was added.
     */
    @Singular
    List<EntityKeyValue> keyValues;

    @JsonIgnore
    public boolean isEmpty() {
        return keyValues.isEmpty();
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
