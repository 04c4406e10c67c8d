/*
 * Public entity operations. In EntityProvider, findOne returns empty when nothing matches and
 * throws IllegalStateException when several entities match.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;
import java.util.Set;

public interface EntityService {
    Optional<Entity> findOne(Condition<Entities> condition);

    Set<Entity> findAll(Condition<Entities> condition);

    Set<Entity> updateEntities(Set<Entity> entities);
}
