/*
 * Passes every MetadataDAO call unchanged to VariableDAO or HierarchyDAO, so callers need one bean
 * while variable and hierarchy SQL stay in separate classes. It adds no logic, caching or checks
 * of its own, and results and exceptions come straight from the delegate. Write methods that carry
 * @Transactional here open the transaction boundary, and the delegate's statements run inside it.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetadataDAOImpl implements MetadataDAO {

    private final VariableDAO variableDAO;
    private final HierarchyDAO hierarchyDAO;

    /**
     * Constructor injection makes both delegates final and set before any call.
     */
    @Autowired
    public MetadataDAOImpl(VariableDAO variableDAO, HierarchyDAO hierarchyDAO) {
        this.variableDAO = variableDAO;
        this.hierarchyDAO = hierarchyDAO;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return variableDAO.getVariableChanges();
    }

    /**
     * Entry point for applying processed renames; the rename, status and group updates issued by
     * the delegate run within the transaction opened here.
     */
    @Override
    @Transactional
    public void updateVariableChanges(Collection<VariableUpdate> changes) {
        variableDAO.updateVariableChanges(changes);
    }

    @Override
    public List<LocalVariable> getVariablesToRegister() {
        return variableDAO.getVariablesToRegister();
    }

    @Override
    public List<LocalVariable> getRegisteredVariables() {
        return variableDAO.getRegisteredVariables();
    }

    /**
     * The delegate writes only variables whose status the caller set to REGISTERED_VARIABLE and
     * ignores the rest.
     */
    @Override
    @Transactional
    public void updateRegisteredVariables(Collection<LocalVariable> variables) {
        variableDAO.updateRegisteredVariables(variables);
    }

    @Override
    public Collection<LocalHierarchy> getHierarchiesToRegister() {
        return hierarchyDAO.getHierarchiesToRegister();
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return hierarchyDAO.getHierarchyVariablesToRegister();
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        hierarchyDAO.updateRegisteredHierarchyVariables(hierVars);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies) {
        hierarchyDAO.updateRegisteredHierarchies(hierarchies);
    }

    /**
     * Resets parent nodes by path for every element passed in, without the registered filter that
     * the other hierarchy updates apply.
     */
    @Override
    public void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchiesWithUnregisteredParent) {
        hierarchyDAO.setParentHierarchiesAsUnregistered(hierarchiesWithUnregisteredParent);
    }

    @Override
    public void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables) {
        variableDAO.updateRegisteredVariablesAsRegisteredEntities(variables);
    }
}
