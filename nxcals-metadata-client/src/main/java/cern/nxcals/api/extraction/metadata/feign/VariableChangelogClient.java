/*
 * Feign binding that returns variable changelog records matching a condition. The condition string
 * is posted as a plain-text body without change, and the JSON reply is decoded into a set.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.VariableChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface VariableChangelogClient extends FeignQuerySupport<VariableChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /variables/findAllChangelogs")
    @Body("{condition}")
    Set<VariableChangelog> findAll(@Param("condition") String condition);
}
