package cern.nxcals.api.extraction.data.builders.fluent;

/**
 * Entity extraction stage. This stage exists to start defining entities.
 * 
 */
public class EntityStage<N extends Stage> extends Stage<N> {

    EntityStage(N next) {
        super(next);
    }

    /**
     * Signals that an entity and its variables are going to be defined.
     * 
     * @return the next stage, to be used to define new variables
     */
    public N entity() {
        // Returns the stage chained at construction without touching the shared QueryData, so this
        // call has no effect on the query itself.
        return next();
    }
}
