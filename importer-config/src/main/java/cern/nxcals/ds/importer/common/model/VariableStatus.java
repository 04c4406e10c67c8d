package cern.nxcals.ds.importer.common.model;

/**
 * Registration state of an archive variable (meta_variables.variable_status): NEW until its first data is
 * published (which creates its entity), then REGISTERED_ENTITY until its variable is registered.
 */
public enum VariableStatus {
    /**
     * Declared in registration order: NEW, then REGISTERED_ENTITY, then REGISTERED_VARIABLE.
     */
    NEW,
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
