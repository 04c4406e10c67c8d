package cern.nxcals.api.domain;

/**
 * The type of value a variable is declared to hold.
 */
public enum VariableDeclaredType {
    NUMERIC, TEXT, VECTOR_NUMERIC, VECTOR_STRING, MATRIX_NUMERIC, FUNDAMENTAL
}
