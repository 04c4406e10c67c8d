package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.extraction.metadata.EntityService;

public interface InternalEntityService extends EntityService {

    /**
     * This overload takes the ids of an existing entity and partition, the record's schema JSON and its timestamp.
     */
    Entity findOrCreateEntityFor(long systemId, long entityId, long partitionId, String schema, long recordTimestamp);

    /**
     * This overload takes the entity and partition KeyValues, the record's schema JSON and its timestamp.
     */
    Entity findOrCreateEntityFor(long systemId, KeyValues entityKeyValues, KeyValues partitionKeyValues, String schema, long recordTimestamp);

    Entity extendEntityFirstHistoryDataFor(long entityId, String schema, long startTime);
}
