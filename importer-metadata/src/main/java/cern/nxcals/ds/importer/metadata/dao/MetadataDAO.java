/*
 * Single entry point through which the importer reads pending variable changes, variables and
 * hierarchies, and writes back their new states. Read methods return rows awaiting work, and write
 * methods take the same objects back after processing.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface MetadataDAO {

    Collection<VariableChange> getVariableChanges();

    @Transactional
    void updateVariableChanges(Collection<VariableUpdate> changes);

    /**
     * getVariablesToRegister returns REGISTERED_ENTITY variables and updateRegisteredVariables
     * moves them to REGISTERED_VARIABLE. Hierarchy-variable links are returned only for variables
     * already in that state, so variables must be updated first.
     */
    List<LocalVariable> getVariablesToRegister();

    @Transactional
    void updateRegisteredVariables(Collection<LocalVariable> variables);

    Collection<LocalHierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    @Transactional
    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars);

    @Transactional
    void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies);

    @Transactional
    void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchiesWithUnregisteredParent);

    List<LocalVariable> getRegisteredVariables();

    @Transactional
    void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables);
}
