/*
 * Hierarchy operations. findOne and findAll come from AbstractProvider, while create, getVariables
 * and setVariables each pass straight to the HierarchyClient Feign interface with no checks here.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.feign.HierarchyClient;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.internal.extraction.metadata.InternalHierarchyService;

import java.util.Set;

class HierarchyProvider extends AbstractProvider<Hierarchy, Hierarchies, HierarchyClient>
        implements InternalHierarchyService {
    HierarchyProvider(HierarchyClient client) {
        super(client);
    }

    @Override
    public Hierarchy create(Hierarchy hierarchy) {
        return client.create(hierarchy);
    }

    @Override
    public Set<Variable> getVariables(long hierarchyId) {
        return client.getVariables(hierarchyId);
    }

    @Override
    public void setVariables(long hierarchyId, Set<Variable> variables) {
        // Returns nothing, so a failure shows only as an exception thrown by the client.
        client.setVariables(hierarchyId, variables);
    }
}
