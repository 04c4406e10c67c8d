package cern.nxcals.ds.importer.common.model;

/**
 * State of a variable change (rename) in variable_changes.
 */
public enum VariableChangeStatus {
    /**
     * Declaration order fixes ordinal(); reordering changes any stored ordinals.
     */
    NEW,
    LOCKED,
    DONE,
    ERROR
}
