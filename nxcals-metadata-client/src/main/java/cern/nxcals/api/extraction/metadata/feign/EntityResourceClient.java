package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import feign.Headers;
import feign.RequestLine;

import java.util.Set;

/**
 * Where the data asked for by the criteria (sent as the JSON body) lies.
 */
public interface EntityResourceClient {

    /**
     * One request per call. The criteria travel as a JSON body, so they are not limited by URL
     * length.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /resources")
    Set<EntityResource> findBy(QueryDataCriteria criteria);
}
