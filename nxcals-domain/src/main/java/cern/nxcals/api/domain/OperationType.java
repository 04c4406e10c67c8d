package cern.nxcals.api.domain;

/**
 * The kind of change a changelog entry records.
 */
public enum OperationType {
    INSERT, UPDATE, DELETE
}
