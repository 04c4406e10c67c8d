package cern.nxcals.api.domain;

/**
 * An object stored under a numeric id. Long.MIN_VALUE marks an id that was never assigned.
 */
public interface Identifiable {
    long getId();

    /**
     * Only Long.MIN_VALUE counts as unassigned, so 0 and negative ids count as assigned.
     */
    default boolean hasId() {
        return getId() != Long.MIN_VALUE;
    }
}
