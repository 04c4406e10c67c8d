package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.function.Function;

/**
 * This class only builds the order of traversal for the different stages in the entity query process.
 */
public class StageSequenceDeviceProperty {
    //this allows for the traversal order to be defined only in 1-place, without the need to search all method calls
    public static Function<QueryData, SystemStage<TimeStartStage<EntityAliasStage<DeviceStage>>>> sequence() {
        // Stages are nested from last to first; they all share the QueryData passed to the
        // function. Order: system, start time, end time, aliases, device.
        return data -> new SystemStage<>(new TimeStartStage<>(new EntityAliasStage<>(new DeviceStage(data))));
    }

    private StageSequenceDeviceProperty() {
    }
}
