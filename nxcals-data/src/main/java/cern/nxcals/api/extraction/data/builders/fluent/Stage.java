/*
 * Base of every fluent stage: holds the shared QueryData and, optionally, the stage to return
 * next.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import lombok.NonNull;

class Stage<N extends Stage> {

    private final N next;

    @NonNull
    private final QueryData data;

    Stage(@NonNull N next) {
        // Takes the data from the next stage, so a whole chain shares one instance.
        this(next, next.data());
    }

    Stage(QueryData data) {
        // Stages built this way have no next stage; next() returns null.
        this(null, data);
    }

    QueryData data() {
        return data;
    }

    N next() {
        return next;
    }

    private Stage(N next, @NonNull QueryData data) {
        this.next = next;
        this.data = data;
    }
}
