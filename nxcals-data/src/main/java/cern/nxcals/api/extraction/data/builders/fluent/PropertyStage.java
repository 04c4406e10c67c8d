package cern.nxcals.api.extraction.data.builders.fluent;

import lombok.NonNull;

/**
 * Property Extraction stage. This stage exists to define properties to extract, e.g. 'Acquisition'.
 * A new property or the end of the extraction can be defined by calling ending this step.
 */
public class PropertyStage extends Stage<DeviceStageLoop> {

    PropertyStage(QueryData data) {
        super(data);
    }

    /**
     * Defines a specific property for the extraction
     * @param property the property name
     * @return The device stage, to return, to call other methods for this device
     */
    public DeviceStageLoop property(@NonNull String property) {
        // The property is a key of the same entity as the device, stored under the fixed
        // "property" key.
        data().addProperty(property, false);
        return new DeviceStageLoop(data());
    }

    /**
     * Defines a like statement for the property in the extraction
     * @param property the property name
     * @return The device stage, to return, to call other methods for this device
     */
    public DeviceStageLoop propertyLike(@NonNull String property) {
        // A like match on the property name within the current device entity.
        data().addProperty(property, true);
        return new DeviceStageLoop(data());
    }
}
