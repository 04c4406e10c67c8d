/*
 * Part of the metadata service stand-in written for this project: hierarchy nodes and the variables and entities
 * attached to them.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Set;

public class HierarchyEndpoints implements Router.Endpoint {
    private static final String VARIABLES = Endpoints.HIERARCHIES + "/(\\d+)" + Endpoints.VARIABLES;
    private static final String ENTITIES = Endpoints.HIERARCHIES + "/(\\d+)" + Endpoints.ENTITIES;

    private final MetadataStore store;

    public HierarchyEndpoints(MetadataStore store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.on("POST", Endpoints.HIERARCHIES_FIND_ALL, call -> store.findHierarchies(call.body()))
                .on("POST", Endpoints.HIERARCHIES, call -> store.createHierarchy(call.body(Hierarchy.class)))
                .on("PUT", Endpoints.HIERARCHIES, call -> store.updateHierarchy(call.body(Hierarchy.class)))
                .on("POST", VARIABLES, call -> store.getHierarchyVariables(call.pathId(1)))
                .on("PUT", VARIABLES, call -> store.setHierarchyVariables(call.pathId(1),
                        call.body(new TypeReference<Set<Variable>>() {
                        })))
                .on("POST", ENTITIES, call -> store.getHierarchyEntities(call.pathId(1)))
                .on("PUT", ENTITIES, call -> store.setHierarchyEntities(call.pathId(1),
                        call.body(new TypeReference<Set<Entity>>() {
                        })));
    }
}
