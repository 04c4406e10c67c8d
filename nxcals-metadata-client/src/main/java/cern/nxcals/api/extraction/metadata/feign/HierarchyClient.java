/*
 * Feign binding for hierarchies. It queries them by condition string, reads and replaces the
 * variables and entities attached to a hierarchy by id, and creates or updates hierarchies,
 * exchanging JSON with the metadata service.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface HierarchyClient extends FeignQuerySupport<Hierarchy> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /hierarchies/findAll")
    @Body("{condition}")
    Set<Hierarchy> findAll(@Param("condition") String condition);

    /**
     * Reads use POST with no body, and writes use PUT on the same path. The set passed to the
     * setter becomes the JSON body, and the service returns the updated hierarchy.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/variables", decodeSlash = false)
    Set<Variable> getVariables(@Param("id") long id);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies/{id}/variables", decodeSlash = false)
    Hierarchy setVariables(@Param("id") long id, Set<Variable> variables);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/entities", decodeSlash = false)
    Set<Entity> getEntities(@Param("id") long id);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies/{id}/entities", decodeSlash = false)
    Hierarchy setEntities(@Param("id") long id, Set<Entity> entities);

    /**
     * create and update share the /hierarchies path and differ only in POST versus PUT. In both,
     * the hierarchy is sent as the JSON body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies", decodeSlash = false)
    Hierarchy create(Hierarchy hierarchy);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies", decodeSlash = false)
    Hierarchy update(Hierarchy hierarchy);
}
