package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.domain.EntityResource;

import java.util.Collection;

import lombok.Value;

/**
 * The entity resources that the metadata service found for a query, with the query itself.
 */
@Value
public class ResourcesAndQuery {
    Collection<EntityResource> resources;
    QueryData query;

    /**
     * Both accessors read the query each time, so they follow any change to it.
     */
    public boolean isVariableSearch() {
        return query.isVariableSearch();
    }

    public TimeWindow getTimeWindow() {
        return query.getTimeWindow();
    }
}
