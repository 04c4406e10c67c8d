package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * One key of an entity query; with wildcard the value is a like pattern (% and _).
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = EntityKeyValue.Builder.class)
public class EntityKeyValue {
    @NonNull
    String key;
    @NonNull
    Object value;
    /**
     * False unless set, so the value is then matched as is.
     */
    boolean wildcard;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
