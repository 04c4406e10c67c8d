package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.function.Function;

/**
 * This class only builds the order of traversal for the different stages in the variable query process.
 */
public class StageSequenceVariables {
    //this allows for the traversal order to be defined only in 1-place, without the need to search all method calls
    public static Function<QueryData, SystemStage<TimeStartStage<VariableAliasStage>>>  sequence() {
        // No entity stage here: after the time window the variable alias stage both takes aliases
        // and starts variables.
        return data -> new SystemStage<>(new TimeStartStage<>(new VariableAliasStage(data)));
    }

    private StageSequenceVariables() {
    }
}
