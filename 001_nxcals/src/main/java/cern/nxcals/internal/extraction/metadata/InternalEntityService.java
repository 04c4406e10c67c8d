package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.extraction.metadata.EntityService;

public interface InternalEntityService extends EntityService {

    /**
     * This overload takes precomputed key hashes and key values as text.
     */
    Entity findOrCreateEntityFor(long systemSpecId, long entityKeysHash, long partitionKeyHash, String entityKeysValues, long partitionId);

    /**
     * This overload takes KeyValues objects and a schema JSON string.
     */
    Entity findOrCreateEntityFor(long systemSpecId, KeyValues entityKeysValues, KeyValues partitionKeyValues, String schemaJson, long partitionId);

    Entity extendEntityFirstHistoryDataFor(long entityId, String partitionKeyValues, long startTime);
}
