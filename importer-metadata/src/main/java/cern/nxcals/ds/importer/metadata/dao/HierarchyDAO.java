/*
 * Contract for reading hierarchy nodes and node-variable links that still await registration,
 * writing back the ones that got registered, listing the registered hierarchies of one variable,
 * and resetting parent nodes to unregistered.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.util.Collection;

public interface HierarchyDAO {

    Collection<LocalHierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars);

    void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies);

    Collection<LocalHierarchy> getHierarchiesForVariable(long variableId);

    void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchiesWithUnregisteredParent);
}
