package cern.nxcals.api.extraction.data.builders.fluent;

import lombok.NonNull;

/**
 * Device extraction stage. This stage exists to define the device of an entity, followed by its property.
 */
public class DeviceStage extends Stage<PropertyStage> {

    /**
     * Package-private so the stage is only reached through the fluent chain, which passes one
     * shared QueryData along.
     */
    DeviceStage(QueryData data) {
        super(data);
    }

    /**
     * Defines a specific device for the extraction
     * @param device the device name
     * @return the property stage, to define the property of this device
     */
    public PropertyStage device(@NonNull String device) {
        // The exact and like forms store the same device key and differ only in the wildcard flag.
        data().addDevice(device, false);
        // The property stage wraps the same QueryData, so the property lands on the same entity as
        // this device.
        return new PropertyStage(data());
    }

    /**
     * Defines a like statement for the device in the extraction
     * @param device the device name pattern
     * @return the property stage, to define the property of this device
     */
    public PropertyStage deviceLike(@NonNull String device) {
        data().addDevice(device, true);
        return new PropertyStage(data());
    }
}
