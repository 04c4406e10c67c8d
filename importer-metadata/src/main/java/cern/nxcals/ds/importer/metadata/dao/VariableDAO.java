/*
 * Contract for reading pending variable renames and variables by registration status, and for
 * writing back processed renames and status changes to REGISTERED_VARIABLE or REGISTERED_ENTITY.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;
import java.util.List;

public interface VariableDAO {

    Collection<VariableChange> getVariableChanges();

    void updateVariableChanges(Collection<VariableUpdate> updates);

    List<LocalVariable> getVariablesToRegister();

    void updateRegisteredVariables(Collection<LocalVariable> variables);

    List<LocalVariable> getRegisteredVariables();

    void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables);
}
