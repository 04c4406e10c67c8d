/*
 * Feign binding that finds system specifications. The condition string is posted unchanged as
 * plain text to the systems query endpoint, and the JSON reply is decoded into a set.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.SystemSpec;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface SystemSpecClient extends FeignQuerySupport<SystemSpec> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /systems/findAll")
    @Body("{condition}")
    Set<SystemSpec> findAll(@Param("condition") String condition);
}
