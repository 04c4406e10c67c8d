/*
 * Feign binding that returns changelog records for variable configurations matching a condition.
 * The condition string is posted as a plain-text body without change, and the JSON reply is
 * decoded into a set.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.VariableConfigChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface VariableConfigChangelogClient extends FeignQuerySupport<VariableConfigChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /variables/findAllConfigChangelogs")
    @Body("{condition}")
    Set<VariableConfigChangelog> findAll(@Param("condition") String condition);
}
