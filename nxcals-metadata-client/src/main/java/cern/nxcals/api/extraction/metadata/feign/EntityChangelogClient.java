/*
 * Feign binding that returns entity changelog records matching a condition. The condition string
 * is posted as a plain-text body without change, and the JSON reply is decoded into a set.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.EntityChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface EntityChangelogClient extends FeignQuerySupport<EntityChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /entities/findAllChangelogs")
    @Body("{condition}")
    Set<EntityChangelog> findAll(@Param("condition") String condition);
}
