/*
 * Registers locally described hierarchy nodes, and links between variables and nodes, with the
 * remote hierarchy service. registerHierarchy finds the parent by path, builds the node, creates
 * it only if no node exists at its path, and then flags the LocalHierarchy as registered.
 * registerHierarchyVariable finds the target node and the variable, removes the variable from the
 * other nodes the DAO records for it, and then adds it to the target node's variable set. A parent
 * must be registered before its children, and a node before the variables placed in it, because
 * the lookups throw when a node is missing.
 */
package cern.nxcals.ds.importer.metadata.hierarchy;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.metadata.dao.HierarchyDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyVariableRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.UnregisteredHierarchyParentException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HierarchyRegistrationService {

    private static final Logger log = LoggerFactory.getLogger(HierarchyRegistrationService.class);

    private final SystemSpec systemSpec;
    private final HierarchyService hierarchyService;
    private final VariableService variableService;
    private final ConditionBuilder conditionBuilder;
    private final HierarchyDAO hierarchyDAO;

    public HierarchyRegistrationService(SystemSpec systemSpec, HierarchyService hierarchyService,
                                        VariableService variableService, ConditionBuilder conditionBuilder, HierarchyDAO hierarchyDAO) {
        this.systemSpec = systemSpec;
        this.hierarchyService = hierarchyService;
        this.variableService = variableService;
        this.conditionBuilder = conditionBuilder;
        this.hierarchyDAO = hierarchyDAO;
    }

    /**
     * The parent is looked up first. Only the path "/" may lack a parent; in that case parent
     * stays null and the node is built at root level.
     */
    public void registerHierarchy(LocalHierarchy hierarchy) {

        Hierarchy parent = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(hierarchy.getParentNodePath())).orElse(null);

        // For example, a parent path "/a" with no matching node throws, while "/" passes with
        // parent null.
        if (parent == null && !"/".equals(hierarchy.getParentNodePath())) {
            throw new UnregisteredHierarchyParentException(String.format("The hierarchy parent node was not found: %s", hierarchy.getParentNodePath()));
        }

        Hierarchy node = getHierarchyNode(parent, hierarchy);

        // The second lookup, on the built node's own path, makes a repeated call harmless: the
        // node is only marked registered and is not created again.
        Optional<Hierarchy> existing = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(node.getNodePath()));
        /*
         * If the hierarchy node already exists, Mark the hierarchy as registered and skip the hierarchy update.
         */
        if (existing.isPresent()) {
            hierarchy.setRegistered(true);
            log.info("The hierarchy node is already registered, skipping : {}", node.getNodePath());
            return;
        }

        hierarchyService.create(node);
        hierarchy.setRegistered(true);
        log.info("Registered hierarchy node: {}", node.getNodePath());
    }

    /**
     * Under "/" the builder gets no parent, so the node becomes a top-level node; otherwise the
     * looked-up parent is attached.
     */
    private Hierarchy getHierarchyNode(Hierarchy parent, LocalHierarchy hierarchy) {
        if ("/".equals(hierarchy.getParentNodePath())) {
            return Hierarchy.builder()
                    .name(hierarchy.getName())
                    .description(hierarchy.getDescription())
                    .systemSpec(systemSpec).build();
        } else {
            return Hierarchy.builder()
                    .name(hierarchy.getName())
                    .parent(parent)
                    .description(hierarchy.getDescription())
                    .systemSpec(systemSpec).build();
        }
    }

    /**
     * The node and the variable must both already exist remotely, or
     * HierarchyVariableRegistrationException is thrown before anything is changed.
     */
    public void registerHierarchyVariable(HierarchyVariable hierVar) {

        Hierarchy newHierarchyNode = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(hierVar.getNodePath())).orElse(null);

        if (newHierarchyNode == null) {
            throw new HierarchyVariableRegistrationException(String.format("The new hierarchy node was not found: %s", hierVar.getNodePath()));
        }

        Variable variableData = variableService.findOne(conditionBuilder.createVariableCondition(hierVar.getVariableName())).orElse(null);

        if (variableData == null) {
            throw new HierarchyVariableRegistrationException(String.format("The hierarchy variable was not found: %s->%s", hierVar.getNodePath(), hierVar.getVariableName()));
        }

        // The DAO is keyed by the local variable id, not by the variable found remotely.
        Collection<LocalHierarchy> oldHierarchies = this.hierarchyDAO.getHierarchiesForVariable(hierVar.getVariableId());

        for (LocalHierarchy oldHierarchy : oldHierarchies) {

            // The record whose id equals the target hierarchy id is skipped, so the variable is
            // never removed from the node it is about to be added to.
            if (!hierVar.getHierarchyId().equals(oldHierarchy.getId())) {
                Hierarchy oldHierarchyNode = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(oldHierarchy.getChildNodePath())).orElse(null);
                if (oldHierarchyNode != null) {
                    // setVariables replaces the node's whole set, so the current variables are
                    // copied into a mutable set and written back without this one. removed is
                    // false if the variable was not there, but the set is still written.
                    Set<Variable> hierarchyVariables = new HashSet<>(hierarchyService.getVariables(oldHierarchyNode.getId()));
                    boolean removed = hierarchyVariables.remove(variableData);
                    hierarchyService.setVariables(oldHierarchyNode.getId(), hierarchyVariables);
                    log.info("Unregistering variable {} from hierarchy {}, ok {}", hierVar.getVariableName(), oldHierarchy.getChildNodePath(), removed);
                }
            }
        }
        log.info("Registering variable {} in hierarchy {}", hierVar.getVariableName(), hierVar.getNodePath());

        // This is the same read-modify-write as above. The HashSet ignores a variable that is
        // already present, so re-running does not duplicate it.
        Set<Variable> hierarchyVariables = new HashSet<>(hierarchyService.getVariables(newHierarchyNode.getId()));
        hierarchyVariables.add(variableData);
        hierarchyService.setVariables(newHierarchyNode.getId(), hierarchyVariables);
        // The flag is set only after the write, so any exception above leaves it false.
        hierVar.setRegistered(true);
    }
}
