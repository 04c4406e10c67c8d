package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.List;

import lombok.NonNull;

/**
 * Variable extraction stage. This stage exists to define variables  to extract.
 * New variables are defined using the 'variable' methods.
 */
public class VariableStage extends Stage<VariableStageLoop> {

    VariableStage(QueryData data) {
        super(data);
    }

    /**
     * Defines a variable for the extraction
     * @param name the variable name
     * @return the variable loop stage, to return, to call other methods for this variable
     */
    public VariableStageLoop variable(@NonNull String name) {
        // Adding a name already present keeps its first like or exact setting.
        data().setVariableKey(name, false);
        return new VariableStageLoop(data());
    }

    /**
     * Defines a list of variables for the extraction
     * @param names the list of variable name
     * @return the variable loop stage, to return, to call other methods for the variable list
     */
    public VariableStageLoop variables(@NonNull List<String> names) {
        // Names are applied in list order; a null name fails mid-way and leaves earlier names
        // already added.
        names.forEach(name -> data().setVariableKey(name, false));
        return new VariableStageLoop(data());
    }

    /**
     * Defines a variable in a like statement for the extraction
     * @param name the variable name
     * @return the variable loop stage, to return, to call other methods for this like variable
     */
    public VariableStageLoop variableLike(@NonNull String name) {
        // Ignored for a name already defined as exact in this query.
        data().setVariableKey(name, true);
        return new VariableStageLoop(data());
    }

}
