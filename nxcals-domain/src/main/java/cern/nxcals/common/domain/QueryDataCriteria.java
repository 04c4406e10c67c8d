package cern.nxcals.common.domain;

import cern.nxcals.api.domain.TimeWindow;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * What a data query asks the service for: the system, variables (name to like flag) or entities,
 * and the time window.
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = QueryDataCriteria.Builder.class)
public class QueryDataCriteria {
    @NonNull
    String systemName;
    /**
     * Both variables and entities may be null. Only systemName and timeWindow are checked.
     */
    Map<String, Boolean> variables;
    List<EntityKeyValues> entities;
    @NonNull
    TimeWindow timeWindow;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
