/*
 * Turns an entity name, variable name or node path into a query condition. The registration
 * service passes the variable and hierarchy conditions to findOne.
 */
package cern.nxcals.ds.importer.metadata.query;

import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

/**
 * Abstract the rules to build conditions.
 */
public interface ConditionBuilder {

    Condition<Entities> createEntityCondition(String entityName);

    Condition<Variables> createVariableCondition(String variableName);

    Condition<Hierarchies> createHierarchyCondition(String nodePath);


}
