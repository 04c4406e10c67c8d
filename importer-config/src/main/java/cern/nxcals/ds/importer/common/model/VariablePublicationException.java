package cern.nxcals.ds.importer.common.model;

import lombok.Getter;

/**
 * A record of the variable could not be published.
 */
@Getter
public class VariablePublicationException extends RuntimeException {
    private final String variableName;

    public VariablePublicationException(String variableName, Throwable cause) {
        // The message holds the variable name and the cause's text; the cause also stays attached
        // for the stack trace.
        super("Cannot publish data of variable " + variableName + ": " + cause, cause);
        this.variableName = variableName;
    }
}
