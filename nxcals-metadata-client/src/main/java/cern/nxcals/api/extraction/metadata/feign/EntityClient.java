/*
 * Feign binding for reading and writing entities on the metadata service. Queries post a raw
 * condition string as plain text, and create and update calls exchange JSON. The builder from
 * FeignBuilderProvider adds error mapping, so a 400 becomes IllegalArgumentException and a 409
 * becomes FatalDataConflictRuntimeException.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface EntityClient extends FeignQuerySupport<Entity> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine(value = "POST /entities/findAll")
    @Body("{condition}")
    Set<Entity> findAll(@Param("condition") String condition);

    /**
     * Sends the same condition body as findAll, but to findAllWithHistory, with startTime and
     * endTime added as query parameters to bound the history window.
     */
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /entities/findAllWithHistory?startTime={startTime}&endTime={endTime}")
    @Body("{condition}")
    Set<Entity> findAll(@Param("condition") String condition, @Param("startTime") long startTime, @Param("endTime") long endTime);


    /**
     * The request object is the only parameter without an annotation, so Feign encodes it as the
     * JSON body. systemId and recordTimestamp travel in the query string.
     */
    @RequestLine("PUT /entities?systemId={systemId}&recordTimestamp={recordTimestamp}")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Entity findOrCreateEntityFor(@Param("systemId") long systemId, @Param("recordTimestamp") long recordTimestamp,
            FindOrCreateEntityRequest findOrCreateEntityRequest);


    /**
     * No Content-Type header is declared here, so the schema string goes out as raw body text from
     * the template.
     */
    @RequestLine("PUT /entities/extendFirstHistoryData?entityId={entityId}&from={from}")
    @Headers({"Accept: application/json"})
    @Body("{schema}")
    Entity extendEntityFirstHistoryDataFor(@Param("entityId") long entityId, @Param("from") long from,
            @Param("schema") String schema);


    /**
     * Uses the same PUT /entities path as the overload above. This one identifies the entity by
     * ids in the query and sends the schema as raw text instead of a JSON request object.
     */
    @Headers({"Accept: application/json"})
    @RequestLine("PUT /entities?systemId={systemId}&entityId={entityId}&partitionId={partitionId}&recordTimestamp={recordTimestamp}")
    //TODO: breaking the rule here: create separate object for this parameter set.
    @Body("{schema}")
    Entity findOrCreateEntityFor(@Param("systemId") long systemId, @Param("entityId") long entityId,
                                 @Param("partitionId") long partitionId, @Param("recordTimestamp") long recordTimestamp,
                                 @Param("schema") String schema);

    /**
     * The whole set is sent as one JSON body, and the entities returned by the service come back
     * as a set.
     */
    @RequestLine("PUT /entities/update")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Set<Entity> updateEntities(Set<Entity> entities);

    /**
     * Same endpoint as findOrCreateEntityFor, but without recordTimestamp in the query, so only
     * systemId and the JSON request reach the service.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("PUT /entities?systemId={systemId}")
    Entity createEntity(@Param("systemId") long systemId,
                        FindOrCreateEntityRequest findOrCreateEntityRequest);
 }
