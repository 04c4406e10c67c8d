/*
 * Part of the metadata service stand-in written for this project: entity look-ups (with histories in a time
 * window), creation, find-or-create, updates and changelogs.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Set;

public class EntityEndpoints implements Router.Endpoint {
    private final MetadataStore store;

    public EntityEndpoints(MetadataStore store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.on("POST", Endpoints.ENTITIES_FIND_ALL, call -> store.findEntities(call.body()))
                .on("POST", Endpoints.ENTITIES_FIND_ALL_WITH_HISTORY, call -> store.findEntitiesWithHistory(
                        call.body(), call.longParam("startTime"), call.longParam("endTime")))
                .on("PUT", Endpoints.ENTITIES, this::findOrCreate)
                .on("PUT", Endpoints.ENTITY_EXTEND_FIRST_HISTORY, call -> store.extendFirstHistory(
                        call.longParam("entityId"), call.body(), call.longParam("from")))
                .on("PUT", Endpoints.ENTITY_UPDATE, call -> store.updateEntities(call.body(new TypeReference<Set<Entity>>() {
                })))
                .on("POST", Endpoints.ENTITY_CHANGELOGS_FIND_ALL, call -> store.findEntityChangelogs(call.body()));
    }

    /** The three calls on PUT /entities (two find-or-create, one create) differ by their query parameters. */
    private Entity findOrCreate(Router.Call call) throws IOException {
        long systemId = call.longParam("systemId");
        if (call.has("entityId")) {
            return store.findOrCreateEntity(systemId, call.longParam("entityId"), call.longParam("partitionId"),
                    call.body(), call.longParam("recordTimestamp"));
        }
        FindOrCreateEntityRequest request = call.body(FindOrCreateEntityRequest.class);
        if (!call.has("recordTimestamp")) {
            return store.createEntity(systemId, request.getEntityKeyValues(), request.getPartitionKeyValues(),
                    request.getSchema());
        }
        return store.findOrCreateEntity(systemId, request.getEntityKeyValues(), request.getPartitionKeyValues(),
                request.getSchema(), call.longParam("recordTimestamp"));
    }
}
