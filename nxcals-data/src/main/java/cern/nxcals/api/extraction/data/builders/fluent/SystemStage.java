package cern.nxcals.api.extraction.data.builders.fluent;

import lombok.NonNull;

/**
 * System extraction stage. This stage is always the first step of the entity query process.
 * This stage only exists to define the system for this extraction.
 */
public class SystemStage<N extends Stage> extends Stage<N> {

    SystemStage(N next) {
        super(next);
    }

    /**
     * Defines the system this extraction is for
     *
     * @param system the system
     * @return the start time step to continue the query
     */
    public N system(@NonNull String system) {
        // A second call would overwrite the system, but the returned stage offers no way back to
        // it.
        data().setSystem(system);
        return next();
    }

}
