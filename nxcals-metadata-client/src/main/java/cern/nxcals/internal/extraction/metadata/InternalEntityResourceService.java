/*
 * Looks up entity resources matching a QueryDataCriteria, returning them as a collection.
 */
package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import java.util.Collection;

public interface InternalEntityResourceService {

    Collection<EntityResource> findBy( QueryDataCriteria criteria);
}
