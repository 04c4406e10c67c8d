package cern.nxcals.common.domain;

import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Where the data of one entity history lies for a query's time window, with the variable config
 * that led to it (a variable query) or none (an entity query).
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = EntityResource.Builder.class)
public class EntityResource {
    @NonNull
    EntityHistory entityHistory;
    @NonNull
    Resource resource;
    @NonNull
    TimeWindow timeWindow;
    /**
     * Null for an entity query. The other fields throw NullPointerException at build when missing.
     */
    VariableConfig variableConfig;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
