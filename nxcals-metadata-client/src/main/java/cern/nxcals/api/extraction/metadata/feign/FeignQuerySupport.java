package cern.nxcals.api.extraction.metadata.feign;

import java.util.Set;

/**
 * Query capabilities for NXCALS metadata domain objects
 *
 */
public interface FeignQuerySupport<S> {
    /**
     * Executes the query.
     *
     * @param queryString the querystring.
     * @return a {@link Set} containing the entities that are matching the query or an empty {@link Set} if
     * no matches were found
     */
    Set<S> findAll(String queryString);
}
