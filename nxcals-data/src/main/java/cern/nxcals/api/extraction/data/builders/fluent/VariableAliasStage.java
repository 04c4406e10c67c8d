package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * Variable alias stage. This stage exists to allow defining aliases for the variables.
 * Can also define new variables using the 'variable' methods.
 */
public class VariableAliasStage extends VariableStage {

    VariableAliasStage(QueryData data) {
        super(data);
    }

    /**
     * Defines a new alias, to be extracted as a new column in the result dataset
     * @param alias the custom column name
     * @param fields the list of field names for finding the value for each row. The selection uses the first field name existing in a given row.
     * @return the variable alias stage, to be used to define new variables or aliases
     */
    public VariableAliasStage fieldAliases(@NonNull String alias, @NonNull List<String> fields) {
        // Same semantics as the entity alias stage: each field maps to this alias and a later
        // alias for the same field replaces it.
        data().addAlias(alias, fields);
        return this;
    }

    /**
     * Defines a map of new aliases, to be extracted as new columns in the result dataset
     * @param aliasMap an alias map
     * @return the variable alias stage, to be used to define new variables or aliases
     */
    public VariableAliasStage fieldAliases(@NonNull Map<String, List<String>> aliasMap) {
        Objects.requireNonNull(aliasMap).forEach((alias, fields) -> data().addAlias(alias, fields));
        return this;
    }

}
