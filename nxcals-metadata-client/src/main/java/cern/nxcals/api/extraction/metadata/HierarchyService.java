/*
 * Hierarchy node operations: lookups by condition, node creation, and reading or setting the
 * variables attached to a node by its id.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;
import java.util.Set;

public interface HierarchyService {
    Optional<Hierarchy> findOne(Condition<Hierarchies> condition);

    Set<Hierarchy> findAll(Condition<Hierarchies> condition);

    Hierarchy create(Hierarchy hierarchy);

    Set<Variable> getVariables(long hierarchyId);

    void setVariables(long hierarchyId, Set<Variable> variables);
}
