/*
 * Maps variable calls onto HTTP requests for Feign.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Variable;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Variables are queried by a plain-text condition; created and updated as JSON bodies.
 */
public interface VariableClient extends FeignQuerySupport<Variable> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /variables/findAll")
    @Body("{condition}")
    Set<Variable> findAll(@Param("condition") String condition);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /variables")
    Variable create(Variable variable);

    /**
     * Same body as create but sent as PUT, which lets the service tell an update from a creation.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /variables")
    Variable update(Variable variable);
}
