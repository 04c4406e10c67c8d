/*
 * Entity operations of the metadata client. Condition queries come from AbstractProvider as RSQL
 * text, and each other call is forwarded unchanged to the EntityClient Feign interface. That
 * interface orders its parameters differently from the methods here.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.extraction.metadata.feign.EntityClient;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import java.util.Set;

class EntityProvider extends AbstractProvider<Entity, Entities, EntityClient> implements InternalEntityService {
    EntityProvider(EntityClient client) {
        super(client);
    }

    @Override
    public Entity findOrCreateEntityFor(long systemId, long entityId, long partitionId, String schema,
            long recordTimestamp) {
        // The client takes the record timestamp before the schema, the reverse of this method's
        // parameter order.
        return client.findOrCreateEntityFor(systemId, entityId, partitionId, recordTimestamp, schema);
    }

    @Override
    public Entity findOrCreateEntityFor(long systemId, KeyValues entityKeyValues, KeyValues partitionKeyValues,
            String schema, long recordTimestamp) {
        // Key values are sent as plain maps inside a request body. A null entityKeyValues or
        // partitionKeyValues throws NullPointerException here, before any request is made.
        return client.findOrCreateEntityFor(systemId, recordTimestamp, FindOrCreateEntityRequest.builder()
                .entityKeyValues(entityKeyValues.getKeyValues()).partitionKeyValues(partitionKeyValues.getKeyValues())
                .schema(schema).build());
    }

    @Override
    public Entity extendEntityFirstHistoryDataFor(long entityId, String schema, long startTime) {
        // The client's order is again start time first, then schema.
        return client.extendEntityFirstHistoryDataFor(entityId, startTime, schema);
    }

    @Override
    public Set<Entity> updateEntities(Set<Entity> entities) {
        return client.updateEntities(entities);
    }
}
