package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.function.Function;

/**
 * This class only builds the order of traversal for the different stages in the entity query process.
 */
public class StageSequenceEntities {
    //this allows for the traversal order to be defined only in 1-place, without the need to search all method calls
    public static Function<QueryData, SystemStage<TimeStartStage<EntityAliasStage<KeyValueStage>>>> sequence() {
        // Same order as the device sequence but ending in generic key values instead of device and
        // property.
        return data -> new SystemStage<>(new TimeStartStage<>(new EntityAliasStage<>(new KeyValueStage(data))));
    }

    private StageSequenceEntities() {
    }
}
