package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Body of a find-or-create call: the entity and partition key values and the record's schema (JSON).
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = FindOrCreateEntityRequest.Builder.class)
public class FindOrCreateEntityRequest {
    @NonNull
    Map<String, Object> entityKeyValues;
    @NonNull
    Map<String, Object> partitionKeyValues;
    /**
     * May be null. Both key maps are required.
     */
    String schema;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
