/*
 * Feign binding that looks up entity schemas. The condition string is posted unchanged as plain
 * text to the schemas query endpoint, and the JSON reply is decoded into a set.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.EntitySchema;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface EntitySchemaClient extends FeignQuerySupport<EntitySchema> {
    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /schemas/findAll")
    @Body("{condition}")
    Set<EntitySchema> findAll(@Param("condition") String condition);
}
